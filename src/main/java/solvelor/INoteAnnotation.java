package solvelor;

/** A text note attached to annotatable entities. */
public interface INoteAnnotation extends IAnnotation {
}

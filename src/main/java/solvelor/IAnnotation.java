package solvelor;

/**
 * An interface for annotations attached to annotatable entities.
 */
public interface IAnnotation extends ITaggableEntityBase {

	public IAnnotatableEntityBase[] getAnnotated();

	public String getText();
}

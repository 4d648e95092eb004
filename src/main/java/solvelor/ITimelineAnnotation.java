package solvelor;

/**
 * An annotation placed on a timeline.
 */
public interface ITimelineAnnotation extends IAnnotation {
}

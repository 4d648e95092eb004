/*
 * Declares the annotation side of an entity: the tags of annotation groups, annotations as arrays
 * or iterables with or without a tag filter, note and timeline variants, and My variants of most
 * queries. It also covers adding notes and removing annotations, either by tag or one at a time.
 * It extends the tagging interface, so every annotatable entity can also be tagged.
 */
package solvelor;

import java.util.Set;

/**
 * An interface for entities that can carry annotations (notes).
 */
public interface IAnnotatableEntityBase extends ITaggableEntityBase {

	public Set<String> getAnnotationGroupTagSet();

	public String[] getAnnotationGroupTags();

	public Set<String> getMyAnnotationGroupTagSet();

	public String[] getMyAnnotationGroupTags();

	public IAnnotation[] getAnnotations();

	public Iterable<IAnnotation> getAnnotationsIterable();

	public Iterable<IAnnotation> getMyAnnotationsIterable();

	public Iterable<IAnnotation> getAnnotationsIterable(String tag);

	public Iterable<IAnnotation> getMyAnnotationsIterable(String tag);

	/**
	 * The note and timeline forms narrow the results to INoteAnnotation or ITimelineAnnotation,
	 * and each one comes as both an iterable and an array.
	 */
	public Iterable<INoteAnnotation> getNoteAnnotationsIterable(String tag);

	public INoteAnnotation[] getNoteAnnotations(String tag);

	public Iterable<INoteAnnotation> getMyNoteAnnotationsIterable(String tag);

	public INoteAnnotation[] getMyNoteAnnotations(String tag);

	public Iterable<ITimelineAnnotation> getTimelineAnnotationsIterable(String tag);

	public ITimelineAnnotation[] getTimelineAnnotations(String tag);

	public Iterable<ITimelineAnnotation> getMyTimelineAnnotationsIterable(String tag);

	public ITimelineAnnotation[] getMyTimelineAnnotations(String tag);

	public IAnnotation[] getMyAnnotations();

	public IAnnotation[] getAnnotations(String tag);

	public IAnnotation[] getMyAnnotations(String tag);

	/**
	 * There are three ways to add a note: from text alone, from text with a tag, or from an
	 * existing Note. Each way returns the resulting annotation.
	 */
	public INoteAnnotation addNote(String text);

	public INoteAnnotation addNote(String text, String tag);

	public INoteAnnotation addNote(Note note);

	/**
	 * Removes every annotation under a tag, whereas removeAnnotation below takes a single
	 * annotation.
	 */
	public void removeAnnotations(String tag);

	public void removeAnnotation(IAnnotation annotation);
}

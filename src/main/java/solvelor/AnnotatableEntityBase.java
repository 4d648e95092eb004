/*
 * Gives persistent entities annotations that are recorded per user: each User holds a map from
 * entity to its set of Annotation objects, and this class reads those maps to answer queries and
 * edits the current user's map to add or remove. The plain queries union the sets of every user in
 * the context, while the "My" variants read only the current authenticated user's set, and the tag
 * variants keep annotations whose tag strings contain the given tag. Reads run inside
 * transactionWrapped and build fresh HashSets, so the array and Iterable methods work on a
 * snapshot taken at call time. Adding and removing go through AssociationSetManager with callbacks
 * that also update the annotation's own annotated relationship.
 */
package solvelor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.Session;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

class AnnotatableEntityBase extends TaggableEntityBase implements IAnnotatableEntityBase
{
    /**
     * Persistent side of the many-to-many pairing declared below; Annotation declares the matching
     * "annotated" field that names this one as its inverse.
     */
    protected ToManyRelationship annotations;
    
    protected AnnotatableEntityBase() {}
    
    protected AnnotatableEntityBase(Session s) { super(s); }
    
    protected AnnotatableEntityBase(ooObj scope, User owner) {
        super(scope, owner);
    }
    
    /**
     * Declares the relationship on field "annotations" to solvelor.Annotation with "annotated" as
     * its inverse, mirroring annotated_Relationship in Annotation; the field names here match that
     * declaration.
     */
    private static ManyToMany annotations_Relationship() {
        return new ManyToMany("annotations", "solvelor.Annotation", "annotated",
                (byte) 3, (byte) 2, false, false,
                (byte) 0);
    }
    
    /**
     * Calls fetch() before handing out the field, as the other persistent getters in these classes
     * do.
     */
    protected ToManyRelationship getAnnotations_Relationship() {
        fetch();
        return annotations;
    }

	/**
	 * Flattens the tags of every annotation from all users into one set of strings, so a tag
	 * shared by several annotations appears once; for annotations tagged {a, b} and {b, c} the
	 * result is {a, b, c}.
	 */
	@Override
	public Set<String> getAnnotationGroupTagSet() {
		return Sets.newHashSet( Iterables.concat(Iterables.transform(getAnnotationsIterable(), new Function<IAnnotation, Iterable<String>>() {
			@Override
			public Iterable<String> apply(IAnnotation annotation) {
				return Iterables.transform(annotation.getTagSet(), new Function<KeywordTag, String>() {
					@Override
					public String apply(KeywordTag keyword) {
						return keyword.getTag();
					}} );
			}
		})));
	}

	/**
	 * Copies the tag set into an array whose order comes from the HashSet and carries no meaning.
	 */
	@Override
	public String[] getAnnotationGroupTags() {
		return new ArrayList<>(getAnnotationGroupTagSet()).toArray(new String[0]);
	}

	/**
	 * Same flattening as getAnnotationGroupTagSet, but restricted to the current authenticated
	 * user's annotations on this entity.
	 */
	@Override
	public Set<String> getMyAnnotationGroupTagSet() {
		return Sets.newHashSet( Iterables.concat(Iterables.transform(getMyAnnotationsIterable(), new Function<IAnnotation, Iterable<String>>() {
			@Override
			public Iterable<String> apply(IAnnotation annotation) {
				return Iterables.transform(annotation.getTagSet(), new Function<KeywordTag, String>() {
					@Override
					public String apply(KeywordTag keyword) {
						return keyword.getTag();
					}} );
			}
		})));
	}

	@Override
	public String[] getMyAnnotationGroupTags() {
		return new ArrayList<>(getMyAnnotationGroupTagSet()).toArray(new String[0]);
	}

	/**
	 * The array's runtime type is Annotation[], which holds because the sets are filled only from
	 * Set<Annotation> values in the users' maps.
	 */
	@Override
	public IAnnotation[] getAnnotations() {
		return getAnnotationSet().toArray(new Annotation[0]);
	}
	@Override
	public Iterable<IAnnotation> getAnnotationsIterable() {
		return getAnnotationSet();
	}
	@Override
	public Iterable<IAnnotation> getMyAnnotationsIterable() {
		return getMyAnnotationSet();
	}
	@Override
	public Iterable<IAnnotation> getAnnotationsIterable(String tag) {
		return getAnnotationSetWithTag(tag);
	}
	@Override
	public Iterable<IAnnotation> getMyAnnotationsIterable(String tag) {
		return getMyAnnotationSetWithTag(tag);
	}
	/**
	 * Lazy Guava view: the tag query runs once now, but the instanceof filter and the cast run as
	 * the caller iterates, so only INoteAnnotation instances come out.
	 */
	@Override
	public Iterable<INoteAnnotation> getNoteAnnotationsIterable(String tag) {
		return Iterables.transform(Iterables.filter(getAnnotationsIterable(tag),
				new Predicate<IAnnotation>() {
					@Override
					public boolean apply(IAnnotation annotation) {
						return INoteAnnotation.class.isInstance(annotation);
					}}), new Function<IAnnotation, INoteAnnotation>() {
			@Override
			public INoteAnnotation apply(IAnnotation annotation) {
				return (INoteAnnotation) annotation;
			}});
	}
	/**
	 * Copying into a list runs the lazy filter to completion before the array is built.
	 */
	@Override
	public INoteAnnotation[] getNoteAnnotations(String tag) {
		return Lists.newArrayList(getNoteAnnotationsIterable(tag)).toArray(new INoteAnnotation[0]);
	}
	/**
	 * Current user only; otherwise the same filter-and-cast as getNoteAnnotationsIterable.
	 */
	@Override
	public Iterable<INoteAnnotation> getMyNoteAnnotationsIterable(String tag) {
		return Iterables.transform(Iterables.filter(getMyAnnotationsIterable(tag),
				new Predicate<IAnnotation>() {
					@Override
					public boolean apply(IAnnotation annotation) {
						return INoteAnnotation.class.isInstance(annotation);
					}}), new Function<IAnnotation, INoteAnnotation>() {
			@Override
			public INoteAnnotation apply(IAnnotation annotation) {
				return (INoteAnnotation) annotation;
			}});
	}
	@Override
	public INoteAnnotation[] getMyNoteAnnotations(String tag) {
		return Lists.newArrayList(getMyNoteAnnotationsIterable(tag)).toArray(new INoteAnnotation[0]);
	}
	/**
	 * Same pattern as the note variant, keeping only ITimelineAnnotation instances.
	 */
	@Override
	public Iterable<ITimelineAnnotation> getTimelineAnnotationsIterable(String tag) {
		return Iterables.transform(Iterables.filter(getAnnotationsIterable(tag), new Predicate<IAnnotation>() {
				@Override
				public boolean apply(IAnnotation annotation) {
					return ITimelineAnnotation.class.isInstance(annotation);
				}}), new Function<IAnnotation, ITimelineAnnotation>() {
			@Override
			public ITimelineAnnotation apply(IAnnotation annotation) {
				return (ITimelineAnnotation) annotation;
			}});
	}
	@Override
	public ITimelineAnnotation[] getTimelineAnnotations(String tag) {
		return Lists.newArrayList(getTimelineAnnotationsIterable(tag)).toArray(new ITimelineAnnotation[0]);
	}
	@Override
	public Iterable<ITimelineAnnotation> getMyTimelineAnnotationsIterable(String tag) {
		return Iterables.transform(Iterables.filter(getMyAnnotationsIterable(tag), new Predicate<IAnnotation>() {
			@Override
			public boolean apply(IAnnotation annotation) {
				return ITimelineAnnotation.class.isInstance(annotation);
			}}), new Function<IAnnotation, ITimelineAnnotation>() {
			@Override
			public ITimelineAnnotation apply(IAnnotation annotation) {
				return (ITimelineAnnotation) annotation;
			}});
	}
	@Override
	public ITimelineAnnotation[] getMyTimelineAnnotations(String tag) {
		return Lists.newArrayList(getMyTimelineAnnotationsIterable(tag)).toArray(new ITimelineAnnotation[0]);
	}
	@Override
	public IAnnotation[] getMyAnnotations() {
		return getMyAnnotationSet().toArray(new Annotation[0]);
	}
	@Override
	public IAnnotation[] getAnnotations(String tag) {
		return getAnnotationSetWithTag(tag).toArray(new Annotation[0]);
	}
	@Override
	public IAnnotation[] getMyAnnotations(String tag) {
		return getMyAnnotationSetWithTag(tag).toArray(new Annotation[0]);
	}
   
    /**
     * Walks every user known to the context and adds that user's annotation set for this entity
     * when the map has an entry; the same annotation held by several users collapses in the
     * HashSet. With no users or no entries the result is an empty set, never null.
     */
    Set<IAnnotation> getAnnotationSet() {
		return transactionWrapped(new Callable<Set<IAnnotation>>()
		{
			@Override
			public Set<IAnnotation> call() throws Exception
			{
				Set<IAnnotation> result = new HashSet<IAnnotation>();
				Iterator<User> userIter = getContext().getUsersIterator();
				while (userIter.hasNext())
				{
					Map<AnnotatableEntityBase, Set<Annotation>> agMap =
							userIter.next().getAnnotationsAssociationMap();
					if (agMap.containsKey(AnnotatableEntityBase.this)) result
							.addAll(agMap.get(AnnotatableEntityBase.this));
				}
				return result;
			}
		});
    }
    
    /**
     * Like getAnnotationSet, but keeps an annotation only if its tag strings contain tag; a tag
     * that no annotation carries yields an empty set.
     */
    protected Set<IAnnotation> getAnnotationSetWithTag(final String tag) {
		return transactionWrapped(new Callable<Set<IAnnotation>>()
		{
			@Override
			public Set<IAnnotation> call() throws Exception
			{
				Set<IAnnotation> result = new HashSet<IAnnotation>();
				Iterator<User> userIter = getContext().getUsersIterator();

				while (userIter.hasNext())
				{
					Map<AnnotatableEntityBase, Set<Annotation>> agMap =
							userIter.next().getAnnotationsAssociationMap();
					if (agMap.containsKey(AnnotatableEntityBase.this))
					{
						Set<Annotation> annotations = agMap.get(AnnotatableEntityBase.this);
						for (Annotation annotation : annotations)
						{
							// The tag is matched against the annotation's tag strings, not against
							// KeywordTag objects.
							if (annotation.getTagStringSet(annotation.getTagSet()).contains(tag))
							{
								result.add(annotation);
							}
						}
					}
				}
				return result;
			}
		});
    }
    
    /**
     * Reads only the current authenticated user's map; an entity that user never annotated has no
     * entry, so the null check returns an empty set instead of failing in addAll.
     */
    Set<IAnnotation> getMyAnnotationSet() {
		return transactionWrapped(new Callable<Set<IAnnotation>>()
		{
			@Override
			public Set<IAnnotation> call() throws Exception
			{
				Set<IAnnotation> result = new HashSet<IAnnotation>();

				Set userAnnotations =
						getContext().currentAuthenticatedUser().getAnnotationsAssociationMap()
								.get(AnnotatableEntityBase.this);
				if (userAnnotations != null) result.addAll(getContext().currentAuthenticatedUser()
						.getAnnotationsAssociationMap().get(AnnotatableEntityBase.this));

				return result;
			}
		});
    }
    
    /**
     * Current-user counterpart of getAnnotationSetWithTag, with the same null guard for a missing
     * map entry.
     */
    Set<IAnnotation> getMyAnnotationSetWithTag(final String tag) {
		return transactionWrapped(new Callable<Set<IAnnotation>>()
		{
			@Override
			public Set<IAnnotation> call() throws Exception
			{
				Set<IAnnotation> result = new HashSet<IAnnotation>();

				Set<Annotation> annotations =
						getContext().currentAuthenticatedUser().getAnnotationsAssociationMap()
								.get(AnnotatableEntityBase.this);
				if (annotations != null)
				{
					for (Annotation annotation : annotations)
					{
						if (annotation.getTagStringSet(annotation.getTagSet()).contains(tag))
						{
							result.add(annotation);
						}
					}
				}
				return result;
			}
		});
    }
	/**
	 * Delegates with a null tag, which the Annotation constructor treats as no tag at all.
	 */
	@Override
	public INoteAnnotation addNote(String text) {
		return addNote(text,null);
	}

	/**
	 * Creates the Note in its own transaction, upgraded to read-write, placed in the current
	 * user's annotations container and owned by that user; linking it to this entity happens
	 * afterwards in a separate transaction through addNote(Note).
	 */
	@Override
	public INoteAnnotation addNote(String text, String tag) {
		final Note note = transactionWrapped(new Callable<Note>() {
			@Override
			public Note call() throws Exception {
				getContext().upgradeToReadWrite();
				return new Note(getContext().currentAuthenticatedUser().getAnnotationsContainer(),
						getContext().currentAuthenticatedUser(),text,tag);
			}});
		return addNote(note);
	}
	@Override
	public INoteAnnotation addNote(final Note note) {
		return (INoteAnnotation) addBaseAnnotation(note);
	}
	/**
	 * Upgrades to read-write, then hands AssociationSetManager this entity, the current user's map
	 * and two callbacks that link or unlink this entity on the annotation's annotated
	 * relationship, and adds the annotation. The annotation is entered only in the current user's
	 * map, so another user's getMyAnnotations does not list it while getAnnotations does.
	 */
	IAnnotation addBaseAnnotation(final Annotation annotation) {
		return transactionWrapped(new Callable<Annotation>() {
			@Override
			public Annotation call() throws Exception {
				getContext().upgradeToReadWrite();
				Map<AnnotatableEntityBase, Set<Annotation>> agMap = getContext().
						currentAuthenticatedUser().getAnnotationsAssociationMap();
				new AssociationSetManager<AnnotatableEntityBase, Annotation>(AnnotatableEntityBase.this,
						agMap, new Action<AnnotatableEntityBase>() {
							@Override
							public void operate(AnnotatableEntityBase in) {
								annotation.addAnnotated(in);
							}}, new Action<AnnotatableEntityBase>() {
								@Override
								public void operate(AnnotatableEntityBase in) {
									annotation.removeAnnotated(in);
								}}).add(annotation);
				return annotation;
			}});
	}
    /**
     * Removes only the current user's annotations that carry tag. Each removal checks write
     * permission and runs in its own write transaction, so a SolvelorException on one annotation
     * leaves earlier ones already removed. The cast is sound because the set comes from
     * Set<Annotation> values.
     */
    @Override
    public void removeAnnotations(String tag) {
    	for(IAnnotation annotation : getMyAnnotationSetWithTag(tag)) {
    		removeAnnotation((Annotation) annotation);
    	}
    }	
    /**
     * The write check runs before any transaction opens, so an unauthorised call throws without
     * touching the store. The removal uses the same AssociationSetManager setup as
     * addBaseAnnotation and works on the current user's map.
     */
    @Override
    public void removeAnnotation(final IAnnotation annotation) {
		if (!userCanWrite(getContext().currentAuthenticatedUser(),annotation))
			throw new SolvelorException("User can't write to this object");
		writeTransactionWrapped(new Runnable() {
			@Override
			public void run() {
				Map<AnnotatableEntityBase, Set<Annotation>> agMap = getContext().
						currentAuthenticatedUser().getAnnotationsAssociationMap();
				new AssociationSetManager<AnnotatableEntityBase, Annotation>(AnnotatableEntityBase.this,
						agMap, new Action<AnnotatableEntityBase>() {
							@Override
							public void operate(AnnotatableEntityBase in) {
								((Annotation)annotation).addAnnotated(in);
							}}, new Action<AnnotatableEntityBase>() {
								@Override
								public void operate(AnnotatableEntityBase in) {
									((Annotation)annotation).removeAnnotated(in);
								}}).remove(annotation);
				
			}});

    }

	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * Visits inherited links first, then pushes every annotation from all users so the visitor
	 * reaches them.
	 */
	@Override
	protected void accept(SolvelorVisitor visitor, boolean followAllLinks) {
		super.accept(visitor,followAllLinks);
		for(IAnnotation annotation: getAnnotationSet()) {
			visitor.push((ooObj) annotation);
		}
	}
	/**
	 * Adds all users' annotations as the "annotations" attribute on top of the inherited
	 * serialization.
	 */
	@Override
	public SerializedObject tohdf5() {
		SerializedObject serialized = super.tohdf5();
		serialized.addAttribute(getAnnotations(), "annotations");
		return serialized;
	}
}

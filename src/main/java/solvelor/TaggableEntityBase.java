/*
 * Keyword tags are not stored on the entity itself. Each User holds a keywords association map
 * from entity to its set of KeywordTag, and this class reads those maps, keyed by the entity
 * itself, to find its tags. getTagSet merges the tags from every user's map, while getMyTagSet
 * reads only the current authenticated user's map. addTag and removeTag change that user's map in
 * a write transaction through an AssociationSetManager, and both are given actions that call
 * addTagged or removeTagged on the tag. The string views, toString, accept and tohdf5 are all
 * built from these two sets.
 */
package solvelor;

import com.objy.db.app.ManyToMany;
import com.objy.db.app.Session;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

class TaggableEntityBase extends EntityBase implements ITaggableEntityBase {

	protected ToManyRelationship keywords;

	protected TaggableEntityBase () {}

	protected TaggableEntityBase (Session s) { super(s); }

	public TaggableEntityBase(ooObj scope, User owner) {
		super(scope, owner);
	}

	@SuppressWarnings("unused")
	private static ManyToMany keywords_Relationship() {
		// Declares the keywords field as a many-to-many link to solvelor.KeywordTag whose inverse
		// is named tagged.
		return new ManyToMany("keywords", "solvelor.KeywordTag", "tagged", (byte) 3, (byte) 2, false, false, (byte) 0);
	}


	private ToManyRelationship getKeywordsRelationship() {
		// fetch() runs before the field is returned, as the other persistent getters here do.
		this.fetch();
		return keywords;
	}

	@Override
	public KeywordTag[] getKeywordTags() {
		return getTagSet().toArray(new KeywordTag[0]);
	}

	@Override
    public KeywordTag[] getMyKeywordTags() {
		return getMyTagSet().toArray(new KeywordTag[0]);
	}

	@Override
	public String[] getTags() {
		// A tag text held by several users appears once, because getTagStringSet builds a set:
		// user A with "eye" and user B with "eye" and "rod" give ["eye", "rod"].
		final String[] result = getTagStringSet(getTagSet()).toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	@Override
    public String[] getMyTags() {
		final String[] result = getTagStringSet(getMyTagSet()).toArray(new String[0]);
		Arrays.sort(result);
		return result;
	}

	@Override
    public Set<KeywordTag> getTagSet() {
		return transactionWrapped(new Callable<Set<KeywordTag>>() {
			@Override
			public Set<KeywordTag> call() throws Exception {
				final Set<KeywordTag> result = new HashSet<KeywordTag>();
				// Every user is visited, so the cost grows with the user count.
				// getKeywordsAssociationMap creates a user's database and map container when they
				// are missing, so this read can also write.
				final Iterator<User> userIter = getContext().getUsersIterator();
				while (userIter.hasNext()) {
					final User u = userIter.next();
					final Map<TaggableEntityBase, Set<KeywordTag>> kwMap = u.getKeywordsAssociationMap();

					// get is only called for entities the map holds, so a user who never tagged
					// this entity adds nothing.
					if (kwMap.containsKey(TaggableEntityBase.this))
						result.addAll(kwMap.get(TaggableEntityBase.this));
				}
				return result;
			}
		});
	}

	/**
	 * Returns a set of strings from a set of KeywordTags
	 * @param tagSet The KeywordTag set
	 * @return The string set
	 */
	protected Set<String> getTagStringSet(Set<KeywordTag> tagSet)
	{
		// Duplicate texts collapse and order is lost; callers that need order sort the result.
		final Set<String> result = new HashSet<String>();
		for (final KeywordTag kw : tagSet)
		{
			result.add(kw.getTag());
		}
		return result;
	}

	protected Set<KeywordTag> getMyTagSet() {
		return transactionWrapped(new Callable<Set<KeywordTag>>() {
			@Override
			public Set<KeywordTag> call() throws Exception {
				// Only the current authenticated user's map is read, so other users' tags never
				// appear here.
				final Map<TaggableEntityBase, Set<KeywordTag>> kwMap = getContext().currentAuthenticatedUser().getKeywordsAssociationMap();
				final Set<KeywordTag> result = new HashSet<KeywordTag>();

				// The tags are copied into a new HashSet, so removeTag(String) can iterate over a
				// set that its own removals do not touch.
				if (kwMap.containsKey(TaggableEntityBase.this)) {
					result.addAll(kwMap.get(TaggableEntityBase.this));
					return result;
				}
				else {
					return new HashSet<KeywordTag>();
				}
			}
		});

	}

	@Override
    public KeywordTag addTag(final String tag) {
		return writeTransactionWrapped(new Callable<KeywordTag>() {
			@Override
			public KeywordTag call() throws Exception {
				// The tag is obtained for the text and the current user, and that KeywordTag is
				// both filed under this entity and returned.
				final KeywordTag kw = KeywordTag.keywordTagWithTag(tag, getContext().currentAuthenticatedUser());
				final Map<TaggableEntityBase, Set<KeywordTag>> kwMap = getContext().currentAuthenticatedUser().getKeywordsAssociationMap();
				// The manager is given this entity, the current user's map and two actions: one
				// calls kw.addTagged and the other calls kw.removeTagged on the entity.
				final AssociationSetManager<KeywordTag, TaggableEntityBase> aa = new AssociationSetManager<KeywordTag, TaggableEntityBase>(TaggableEntityBase.this, kwMap,
				        new Action<TaggableEntityBase>() {
					        @Override
					        public void operate(TaggableEntityBase in) {
						        kw.addTagged(in);
					        }
				        }, new Action<TaggableEntityBase>() {
					        @Override
					        public void operate(TaggableEntityBase in) {
						        kw.removeTagged(in);
					        }
				        } );
				aa.add(kw);
				return kw;
			}
		});
    }

	@Override
	public void removeTag(String tag) {
		// Removes every one of the current user's tags whose text equals tag, compared
		// case-sensitively. A null tag matches nothing. Each match calls removeTag(KeywordTag),
		// which reads getMyTagSet again.
		for (final KeywordTag t : getMyTagSet())
		{
			if (t.getTag().equals(tag))
				removeTag(t);
		}
	}

	@Override
	public void removeTag(final KeywordTag tag)
	{
		// A tag the current user has not put on this entity is ignored without error, so this
		// method cannot remove another user's tag.
		if (!getMyTagSet().contains(tag))
			return;

		// The membership check runs in its own read before this write transaction begins.
		writeTransactionWrapped(new Runnable() {
			@Override
			public void run() {
				final Map<TaggableEntityBase, Set<KeywordTag>> kwMap = getContext().currentAuthenticatedUser().getKeywordsAssociationMap();
				final AssociationSetManager<KeywordTag, TaggableEntityBase> aa = new AssociationSetManager<KeywordTag, TaggableEntityBase>(TaggableEntityBase.this, kwMap,
				        new Action<TaggableEntityBase>() {
					        @Override
					        public void operate(TaggableEntityBase in) {
						        tag.addTagged(in);
					        }
				        }, new Action<TaggableEntityBase>() {
					        @Override
					        public void operate(TaggableEntityBase in) {
						        tag.removeTagged(in);
					        }
				        } );
				aa.remove(tag);
			}
		});
	}

	@Override
    public String toString() {
	   String s = super.toString();
	   final Set<KeywordTag> keywordSet = getTagSet();
	   if (keywordSet.isEmpty())
	      return s;

	   // Tags from different users with the same text are printed once.
	   final Set<String> uniqueKeywords = new HashSet<String>();
	   for (final KeywordTag kw : keywordSet)
	      uniqueKeywords.add(kw.getTag());
	   final List<String> sorted = new ArrayList<String>(uniqueKeywords);
	   Collections.sort(sorted);
	   s += "Keywords: [ ";
	   for (final String keyword : sorted)
	      s += keyword + ", ";
	   // The substring drops the final ", ", so the tags {"rod", "eye"} print as "Keywords: [ eye,
	   // rod ]\n"; with an empty set, the earlier return leaves the text unchanged.
	   return s.substring(0,s.length()-2) + " ]\n";
	}

	@Override
	protected void accept(SolvelorVisitor v, boolean followAllLinks) {
	    super.accept(v, followAllLinks);
	    // After the superclass traversal, every user's tags on this entity are pushed onto the
	    // visitor, whatever followAllLinks is.
	    for (KeywordTag tag : getTagSet()) {
	        v.push(tag);
	    }
	}

    @Override
    public SerializedObject tohdf5() {
        SerializedObject s = super.tohdf5();
        // Stores the sorted, deduplicated tag texts from all users under the attribute "tags".
        s.addAttribute(getTags(), "tags");
        return s;
    }
}

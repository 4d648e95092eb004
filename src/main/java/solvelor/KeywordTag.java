/*
 * A persistent keyword tag owned by a user and linked many-to-many to TaggableEntityBase objects.
 * keywordTagWithTag looks in the owner's tags container for a tag with the same text and returns
 * it, creating one there only if none matches, so a tag text is reused within a container. Reads
 * of the tag text and of the linked set run in transactions after fetch(). addTagged and
 * removeTagged change the links, and accept pushes the linked entities to a visitor when asked to
 * follow all links.
 */
package solvelor;

import com.objy.db.app.Iterator;
import com.objy.db.app.ManyToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

import java.util.Set;
import java.util.concurrent.Callable;

public class KeywordTag extends EntityBase {

    /**
     * Many-to-many link to the tagged entities; its definition names "keywords" as the other side.
     */
    private ToManyRelationship tagged;

    //
    // Properties
    //
    private String tag;

    //
    // Constructor
    //
    private KeywordTag(ooObj scope, User owner, final String tag) {
        super(scope, owner);
        this.setTag(tag);
    }

    //
    // Static Creators
    //
    public static KeywordTag keywordTagWithTag(final String tag, final User owner) {
        final DataContext ctx = owner.getContext();
        ctx.beginTransaction();
        KeywordTag newTag;
        try {
            // The tag is quoted through pqlStringLiteral so quotes or backslashes in it don't end
            // the literal early.
            String pql = "tag == " + pqlStringLiteral(tag);
            Iterator itr = owner.getTagsContainer().scan("solvelor.KeywordTag", pql);
            if (itr.hasNext()) {
                KeywordTag kw = (KeywordTag)itr.next();
                ctx.commitTransaction();
                return kw;
            } else {
                ctx.upgradeToReadWrite();
                newTag = new KeywordTag(owner.getTagsContainer(), owner, tag);
                ctx.commitTransaction();
                return newTag;
            }
        } catch (Exception e) {
            ctx.abortTransaction();
            throw new SolvelorException(e.getMessage(), e);
        }
    }

    public static KeywordTag keywordTagWithTag(final String tag) {
        // Uses the current context's authenticated user as owner.
        return keywordTagWithTag(tag, DataContext.currentContext().currentAuthenticatedUser());
    }

    /**
     * Escapes backslashes via DataContext, then single quotes, and wraps the result in single
     * quotes: it's becomes 'it\'s'. A null value becomes the text 'null'.
     */
    private static String pqlStringLiteral(final String value) {
        String escaped = DataContext.escapeBackslashCharacter(String.valueOf(value));
        return "'" + escaped.replace("'", "\\'") + "'";
    }

    // Relationship definitions
    private static ManyToMany tagged_Relationship() {
        return new ManyToMany("tagged", "solvelor.TaggableEntityBase",
                "keywords", (byte)3, (byte)2, false, false, (byte)0);
    }

    private ToManyRelationship getTaggedRelationship() {
        fetch();
        return tagged;
    }

    /**
     * The entities tagged with this tag. Do not modify
     * the result.
     */
    public TaggableEntityBase[] getTagged() {
        // Need to pass an array as an argument so that the conversion knows the type
        return getTaggedSet().toArray(new TaggableEntityBase[0]);
    }

    @SuppressWarnings("unchecked")
    protected Set<? extends TaggableEntityBase> getTaggedSet() {
        return this.transactionWrapped(new Callable<Set<TaggableEntityBase>>() {
            public Set<TaggableEntityBase> call() throws Exception {
                return (Set<TaggableEntityBase>)setFromToManyRelationship(getTaggedRelationship());
            }
        });
    }

    @SuppressWarnings("unchecked")
    Set<? extends ITaggableEntityBase> getTaggedSet(final Class theClass) {
        return this.transactionWrapped(new Callable<Set<TaggableEntityBase>>() {
            public Set<TaggableEntityBase> call() throws Exception {
                return (Set<TaggableEntityBase>)setFromToManyRelationship(getTaggedRelationship(), theClass);
            }
        });
    }

    public String getTag() {
        return this.transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return tag;
            }
        });
    }

    private void setTag(final String value) {
        this.markModified();
        this.tag = value;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult m = super.validate();
        // A null or empty tag is recorded under "Tag".
        if (getTag() == null || getTag().isEmpty()) {
            m.put("Tag", getTag());
        }
        return m;
    }

    @Override
    public String toString() {
        // Returns the raw tag text, which may be null.
        return getTag();
    }

    @Override
    protected void accept(SolvelorVisitor v, boolean followAllLinks) {
        super.accept(v, followAllLinks);

        // Tagged entities are visited only when following all links.
        if (followAllLinks) {
            for (TaggableEntityBase t : getTagged()) {
                v.push(t);
            }
        }
    }

    /**
     * Add a link to a TaggableEntityBase. Does nothing
     * if a link already exists
     */
    void addTagged(final TaggableEntityBase t) {
        this.transactionWrapped(new Runnable() {
            @Override
            public void run() {
                if (!getTaggedRelationship().contains(t)) {
                    getTaggedRelationship().add(t);
                }
            }
        });
    }

    /**Remove a link to the given TaggableEntityBase. Does
     * nothing if the link does not exist.
     */
    void removeTagged(final TaggableEntityBase t) {
        this.transactionWrapped(new Runnable() {
            @Override
            public void run() {
                if (getTaggedRelationship().contains(t)) {
                    getTaggedRelationship().remove(t);
                }
            }
        });
    }
}

package solvelor;

import java.util.Set;

/**
 * An interface for entities that can be tagged with keywords.
 */
public interface ITaggableEntityBase extends IEntityBase {

	public KeywordTag[] getKeywordTags();

	public KeywordTag[] getMyKeywordTags();

	public String[] getTags();

	public String[] getMyTags();

	public Set<KeywordTag> getTagSet();

	public KeywordTag addTag(String tag);

	/**
	 * Overloads remove a tag either by its text or by its KeywordTag.
	 */
	public void removeTag(String tag);

	public void removeTag(KeywordTag tag);
}

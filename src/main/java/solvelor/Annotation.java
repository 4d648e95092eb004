/*
 * Persistent annotation holding a text and a many-to-many link back to the entities it annotates,
 * the inverse of AnnotatableEntityBase's annotations relationship. Linking normally goes through
 * addToObject, which calls the entity's addBaseAnnotation so that the user's association map and
 * this relationship change together; addAnnotated and removeAnnotated are the callbacks used
 * there, and each skips the change when the link is already in the wanted state.
 */
package solvelor;

import com.objy.db.app.ManyToMany;
import com.objy.db.app.ToManyRelationship;
import com.objy.db.app.ooObj;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

class Annotation extends TaggableEntityBase implements IAnnotation
{
   private String text;
   private ToManyRelationship annotated;
   
   private static ManyToMany annotated_Relationship() {
       return new ManyToMany("annotated","solvelor.AnnotatableEntityBase","annotations",(byte) 1,(byte) 2,false,false,(byte) 0);
   }
   
   private ToManyRelationship getAnnotatedRelationship() {
       fetch();
       return annotated;
   }
   
   /**
    * setText opens no transaction of its own, so construction relies on the caller's; addNote
    * builds its Note inside transactionWrapped. A null tag adds no tag.
    */
   protected Annotation(ooObj scope, User owner, String text, String tag)
   {
      super(scope,owner);
      setText(text);
      if(tag != null) {
    	  addTag(tag);
      }
   }
   
   @Override
   public IAnnotatableEntityBase[] getAnnotated()
   {
      return getAnnotatedSet().toArray(new AnnotatableEntityBase[0]);
   }
   
   /**
    * Reads the annotated relationship inside a transaction; the unchecked cast relies on the
    * relationship's declared target, AnnotatableEntityBase.
    */
   protected Set<IAnnotatableEntityBase> getAnnotatedSet()
   {
		return transactionWrapped(new Callable<Set<IAnnotatableEntityBase>>()
		{
			@Override
			public Set<IAnnotatableEntityBase> call() throws Exception
			{
				return (Set<IAnnotatableEntityBase>) setFromToManyRelationship(getAnnotatedRelationship());
			}
		});
	}
   
   public void addToObject(AnnotatableEntityBase object)
   {
      object.addBaseAnnotation(this);
   }
   
   /**
    * Stores the text in the object dataset and the annotated entities as the "annotated"
    * attribute, after the inherited fields.
    */
   @Override
   public SerializedObject tohdf5()
   {
      SerializedObject serialized = super.tohdf5();
      Map map = new HashMap();
      map.put("text", getText());
      serialized.addToObjectDataset(map);
      serialized.addAttribute(getAnnotated(), "annotated");
      return serialized;
   }
   @Override
   public String getText()
   {
		return transactionWrapped(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				fetch();
				return text;
			}
		});
	}

   private void setText(String value)
   {
      markModified();
      text = value;
   }
   
   @Override
   protected void accept(SolvelorVisitor visitor, boolean followAllLinks)
   {
      super.accept(visitor, followAllLinks);
      for(IAnnotatableEntityBase annotated: getAnnotated())
      {
         visitor.push(annotated);
      }
   }
   
   /**
    * The contains check keeps a repeated add from linking the same entity twice.
    */
   void addAnnotated(final AnnotatableEntityBase target) {
		transactionWrapped(new Runnable()
		{
			@Override
			public void run()
			{
				if (!getAnnotatedRelationship().contains(target)) getAnnotatedRelationship()
						.add(target);
			}
		});
	}
   void removeAnnotated(final AnnotatableEntityBase target) {
		transactionWrapped(new Runnable()
		{
			@Override
			public void run()
			{
				if (getAnnotatedRelationship().contains(target)) getAnnotatedRelationship()
						.remove(target);
			}
		});
	}
   
	@Override
	public String toString() {
		String s = super.toString();
		return s+"Text: "+getText()+"\n";
	}
	/**
	 * Flags "Text" when it is null or empty, on top of the inherited checks.
	 */
	@Override
	public ValidationResult validate()
	{
		ValidationResult result = super.validate();
		if(getText() == null || getText().isEmpty()) {
			result.put("Text", getText());
		}
		return result;
	}
	
	

}

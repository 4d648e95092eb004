/*
 * Note annotation type: adds INoteAnnotation to Annotation and passes its constructor arguments
 * straight through.
 */
package solvelor;

import com.objy.db.app.ooObj;

public class Note extends Annotation implements INoteAnnotation
{
   protected Note(ooObj scope, User owner, String text, String tag)
   {
      super(scope, owner, text, tag);
   }
}

/*
 * Collects the field-level validation failures found on one persistent object. Callers add each
 * bad field through the put overloads, and the result counts as valid only while no field has been
 * added. Each ValidationField builds its message once when it is created, and getErrors joins
 * those messages under a header naming the object's class.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.ArrayList;

public class ValidationResult
{
    private ooObj invalidObject;
    private ArrayList<ValidationField> fields;
    
    protected void put(String fieldName, Object field)
    {
        fields.add(new ValidationField(fieldName, field, false, null));
    }
    
    protected void put(String fieldName, Object field, String optionalDescription)
    {
        fields.add(new ValidationField(fieldName, field, false, optionalDescription));
    }
    
    
    protected void put(String fieldName, Object field, boolean objy_invalid)
    {
        fields.add(new ValidationField(fieldName, field, objy_invalid, null));
    }
    
    /**
     * When objy_invalid is true, the message also says the object may have been deleted by another
     * user.
     */
    protected void put(String fieldName, Object field, boolean objy_invalid, String optionalDescription)
    {
        fields.add(new ValidationField(fieldName, field, objy_invalid, optionalDescription));
    }
    
    ValidationResult(ooObj parent)
    {
        this.invalidObject = parent;
        // The list starts empty, so a new result reports valid until put is called.
        this.fields = new ArrayList();
    }
    
    public Object getInvalidObject()
    {
        return this.invalidObject;
    }
    
    public boolean isValid()
    {
        return this.fields.isEmpty();
    }
    
    public String getErrors()
    {
        if (isValid())
        {
            return "";
        }
        String s = "Error in " + invalidObject.getClass() + ":\n";
        for (ValidationField v : this.fields)
        {
            // Each message gets its own line prefixed with "**".
            s += "**" + v.getDescription() + "\n";
        }
        return s;
    }
    
    public ValidationField[] getFields()
    {
        // Copies into a new array sized to the list, so callers cannot add or remove this result's
        // entries.
        return this.fields.toArray(new ValidationField[this.fields.size()]);
    }
    
    public class ValidationField
    {
        private String name;
        private Object field;
        private String description;
        
        ValidationField(String fieldName, Object field, boolean objy_invalid, String optionalDescription)
        {
            this.name = fieldName;
            this.field = field; 
            // String concatenation turns the value into text, so name "size" with value 5 gives:
            // size has invalid value: "5".
            this.description = name + " has invalid value: \"" + this.field + "\". ";
            if (objy_invalid)
            {
                this.description += "It may have been deleted by another user. ";
            }
            // A null extra description leaves the message as built above.
            if (optionalDescription != null)
            {
                this.description += optionalDescription;
            }
        }
     
        public Object getInvalidField()
        {
            return this.field;
        }
        
        public Object getInvalidFieldName()
        {
            return this.name;
        }
        
        public Object getDescription()
        {
            return this.description;
        }
    }
}

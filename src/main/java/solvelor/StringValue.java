/*
 * Stores one string as a database object and reuses it: stringValue scans the shared StringValue
 * container of the scope's database for an equal value and returns that object, creating a new one
 * only when none matches. Reads and writes run inside transactionWrapped, with fetch before
 * reading and markModified before writing.
 */
package solvelor;

import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.util.ooMap;

import java.util.Iterator;
import java.util.concurrent.Callable;

class StringValue extends MapValueBase {
    /**
     * Container name is derived once from the class and used by every lookup in stringValue.
     */
    private static final String STRING_CONTAINER = MapValueBase.getContainerName(StringValue.class);
    
    private String value;

    public String getValue() {
        return transactionWrapped(new Callable<String>() {
        @Override
        public String call() throws Exception {
            fetch();
            return value;
        }
        });
    }

    public void setValue(final String newValue) {
        transactionWrapped(new Runnable() {
        @Override
        public void run() {
            markModified();
            value = newValue;
        }
        });
    }
    
    @Override
    public Object getObjectValue() {
        return getValue();
    }
    
    static StringValue stringValue(final String value, final ooMap scope) {
        DataContext ctx = DataContext.getContextForSession(scope.getSession());
        return MapValueBase.transactionWrappedStatic(ctx, new Callable<StringValue>() {
        @Override
        public StringValue call() throws Exception {
            DataContext ctx = DataContext.getContextForSession(scope.getSession());            
            ooDBObj scopeDB = scope.getContainer().getDB();
            ooContObj contObj = scopeDB.lookupContainer(STRING_CONTAINER);
            // Backslashes are escaped first, then single quotes, so the value fits inside the
            // quoted predicate.
            Iterator<StringValue> itr = contObj.<StringValue>scan("solvelor.StringValue", "value == '"+DataContext.escapeBackslashCharacter(value).replace("'", "\\'")+"'");
            
            while(itr.hasNext())
            {
                // The first match is returned at once; further matches are never read.
                return itr.next();
            }
            
            // Reached only on a miss, so only creation needs read-write access.
            ctx.upgradeToReadWrite();
            
            StringValue v = new StringValue();
            // Clustering into the same container keeps the new value visible to later scans.
            contObj.cluster(v);
            v.setValue(value);
            
            return v;      
        }
        });        
    }
    
}

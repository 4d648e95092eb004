/*
 * Persists a named query together with its result type, predicate text, serialized expression
 * tree, a synchronization flag and an active flag. New instances come only through the static
 * factory, because the constructor is private; active starts true and no shown method changes it.
 * Getters run inside transactionWrapped and call fetch() before they read. Package-private setters
 * call markModified() before they assign, so the store writes the new value. validate extends the
 * inherited checks with a rule on the name.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.concurrent.Callable;

public class SavedQuery extends EntityBase {

    //
    // Properties (scanned as "name == '...'" and "active == true")
    //
    private String name;
    private String resultType;
    private String predicateString;
    private byte[] expressionTreeData;
    private boolean synchronization;
    private boolean active;

    //
    // Constructor
    //
    private SavedQuery(ooObj scope, User owner, String name, String resultType,
            String pql, byte[] expressionTreeData, boolean synchronization) {
        // The constructor assigns the fields directly rather than through the setters, so it calls
        // markModified() once before those assignments.
        super(scope, owner);
        markModified();
        this.name = name;
        this.resultType = resultType;
        this.predicateString = pql;
        this.expressionTreeData = expressionTreeData;
        this.synchronization = synchronization;
        // Set true here and never reset by any shown method; the name has no setter either.
        this.active = true;
    }

    /**
     * The only way in from outside, because the constructor is private.
     */
    static SavedQuery insertSavedQuery(ooObj scope, User owner, String name,
            String resultType, String pql, byte[] expressionTreeData,
            boolean synchronization) {
        return new SavedQuery(scope, owner, name, resultType, pql,
                expressionTreeData, synchronization);
    }

    public String getName() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return name;
            }
        });
    }

    public String getResultType() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return resultType;
            }
        });
    }

    /**
     * Package-private, so only code in this package can change a saved query after it is created.
     */
    void setResultType(final String value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                resultType = value;
            }
        });
    }

    public String getPredicateString() {
        return transactionWrapped(new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetch();
                return predicateString;
            }
        });
    }

    void setPredicateString(final String value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                predicateString = value;
            }
        });
    }

    /** The serialized ExpressionTree (read it with ObjectInputStream.readObject()). */
    public byte[] getExpressionTreeData() {
        return transactionWrapped(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                fetch();
                return expressionTreeData;
            }
        });
    }

    void setExpressionTreeData(final byte[] value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                expressionTreeData = value;
            }
        });
    }

    void setSynchronization(final boolean value) {
        transactionWrapped(new Runnable() {
            public void run() {
                markModified();
                synchronization = value;
            }
        });
    }

    public boolean isSynchronizationQuery() {
        return transactionWrapped(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                fetch();
                return synchronization;
            }
        });
    }

    /**
     * Starts from the inherited result and adds a Name entry holding the bad value. For example, a
     * query named "" gives a result with Name mapped to "", and a null name maps Name to null.
     */
    @Override
    public ValidationResult validate() {
        return transactionWrapped(new Callable<ValidationResult>() {
            @Override
            public ValidationResult call() throws Exception {
                ValidationResult m = SavedQuery.super.validate();
                // The null test comes first so that isEmpty is never called on null.
                if (getName() == null || getName().isEmpty()) {
                    m.put("Name", getName());
                }
                return m;
            }
        });
    }
}

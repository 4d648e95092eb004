/*
 * Stores string preferences for the federated database in one persistent object, which is found in
 * the projects database by a fixed name and created on the first request. Values live in a
 * persistent ooMap reached through a one-to-one relationship, and the map and its container are
 * created on the first write. Each read or write runs in its own transaction from the object's
 * session context. On any exception the transaction is aborted: validation errors are rethrown
 * unchanged, and others are wrapped in SolvelorException.
 */
package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Iterator;
import com.objy.db.app.OneToOne;
import com.objy.db.app.ToOneRelationship;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * INTERNAL API
 */
class Preferences extends ooObj {
	
	private final static String MAP_CONTAINER_NAME = "SolvelorPreferencesMapContainer";
	private final static String FD_PREFS_NAME = "SOLVELOR_FEDERATED_DATABASE_PREFS";

	@SuppressWarnings("unused")
	private ToOneRelationship preferencesMap;
	private static OneToOne preferencesMap_Relationship() {
		return new OneToOne("preferencesMap", "com.objy.db.util.ooMap", null, (byte)3, (byte)3, false, false, (byte)0);
	}
	private ToOneRelationship getPreferencesMapRelationship() { fetch(); return preferencesMap; }
	
	static boolean hasFederatedDatabasePreferences() {
		DataContext ctx = DataContext.currentContext();
		ctx.beginTransaction();
		try {
			boolean result = false;
			try {
				// A failed name lookup is taken to mean the preferences object has not been named
				// yet.
				ctx.dbUtils().getProjectsDB().lookupObj(FD_PREFS_NAME);
				result = true; // We found it
			} catch (ObjyRuntimeException e) {
				result = false; // Can't find it
			}

			ctx.commitTransaction();
			return result;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Unable to retrieve database preferences object. " + e.getMessage(), e);
		}
	}
	
	
	static Preferences federatedDatabasePreferences() {
		DataContext ctx = DataContext.currentContext();
		ctx.beginTransaction();
		try {
			Preferences result;
			try {
				result = (Preferences) ctx.dbUtils().getProjectsDB().lookupObj(FD_PREFS_NAME);
			} catch (ObjyRuntimeException e) {
				// The new object is clustered into the projects container under a read-write
				// upgrade. That transaction is committed and a write transaction is begun before
				// naming, and the commit below closes this second transaction.
				result = new Preferences();
				
				// Need to create and name it
				ctx.upgradeToReadWrite();
				ctx.dbUtils().getProjectsContainer().cluster(result);
				ctx.commitTransaction();
				ctx.beginWriteTransaction();
				ctx.dbUtils().getProjectsDB().nameObj(result, FD_PREFS_NAME);
			}
			
			ctx.commitTransaction();
			return result;
		} catch (EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Unable to retrieve database preferences object. " + e.getMessage(), e);
		}
	}
	
	void setStringForKey(final String key, final String value) {
		writeTransactionWrapped(new Runnable() {@Override public void run() {
			// A null value deletes the key instead of storing it. If no map has been formed yet,
			// deleting does nothing.
			if (value != null)
				writeProperty(key, value, getPreferencesMapRelationship());
			else if (getPreferencesMapRelationship().exists())
				((ooMap) getPreferencesMapRelationship().get()).remove(key);
		}});
	}
	private void writeTransactionWrapped(Runnable runnable) {
		transactionWrapped(runnable, true);
	}
	
	String getStringForKey(final String key) {
		return transactionWrapped(new Callable<String>() {
			@Override
			public String call() throws Exception {
	
				// With no map formed, nothing was ever written, so every key reads as null.
				if (!getPreferencesMapRelationship().exists()) {
					return null;
				}
	
				// Each getPreferences call copies the whole map, so a present key is copied twice
				// here.
				if (getPreferences().containsKey(key)) {
					return (String) getPreferences().get(key);
				} else {
					return null;
				}
			}
		});
		
	}
	
	// TODO Move to utility class
	protected ooContObj getMapContainer() {
        ooContObj c = getContainer();
        ooContObj mapContainer;
        try {
            // The map container is looked up by name inside this object's own container. If the
            // lookup fails, it is created and named there so later calls reuse it.
            mapContainer  = (ooContObj) c.lookupObj(MAP_CONTAINER_NAME);
        } catch(ObjyRuntimeException e) {
            mapContainer = new ooContObj();
            c.cluster(mapContainer);
            c.nameObj(mapContainer, MAP_CONTAINER_NAME);
        }
        
        return mapContainer;
    }
	
    protected void writeProperty(String key, final Object value,
            ToOneRelationship map) {
        ooMap props;
        // The map is formed on the first write and clustered into the shared map container.
        if(!map.exists()) {
                props = new ooMap();
                getMapContainer().cluster(props);
                map.form(props);
            } else {
                props = (ooMap) map.get();
            }
        
        // Values are stored wrapped. A null wrapper means the value's type cannot be converted,
        // and the exception then leaves the entry untouched.
        MapValueBase v = MapValueBase.mapValueForValue(value, props);
        if(v == null) {
            throw new PropertyConversionException();
        }
        
        // A new key is added and an existing key is replaced, so each key holds one value.
        if(!((ooMap) map.get()).isMember(key)) {
            ((ooMap) map.get()).add(v, key);
        } else {
            ((ooMap) map.get()).replace(v, key);
        }

        
    }
	
	protected void transactionWrapped(Runnable block) {
		transactionWrapped(block, false);
	}
	protected void transactionWrapped(Runnable block, boolean update) {

		// The context comes from this object's own session rather than from the current context.
		DataContext ctx = DataContext.getContextForSession(getSession());
		ctx.beginTransaction();
		// Writers request the upgrade before the block runs, so the block can modify persistent
		// state.
		if (update) {
			ctx.upgradeToReadWrite();
		}
		try {
			block.run();
			ctx.commitTransaction();

		} catch (EntityValidationException e) {
			ctx.abortTransaction();

			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed. " + e.getMessage(), e);
		}
	}
	
	/**
	 * This Callable form never upgrades to read-write, so it serves the read path.
	 */
	protected <T> T transactionWrapped(Callable<T> block) { 
		
		DataContext ctx = DataContext.getContextForSession(getSession());
		ctx.beginTransaction();
		try {
			T result = block.call();
			ctx.commitTransaction();
			return result;
		} catch (EntityValidationException e) {
			ctx.abortTransaction();
			throw e;
		} catch (Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed: " + e.getMessage(), e);
		}
	}
	
	private Map<String, Object> getPreferences() {
		ooMap p = (ooMap) getPreferencesMapRelationship().get();
		return mapFromooMap(p);
	}
	
	protected Map<String, Object> mapFromooMap(ooMap map) {
        Map<String, Object> result = new Hashtable<String, Object>();
        // copy each key and its unwrapped value from the ooMap into a plain Map
        Iterator mapItr = map.keys();
        while(mapItr.hasNext()) {
            String key = (String)mapItr.next();
            // Every stored value is expected to be a MapValueBase and is unwrapped into its plain
            // object.
            MapValueBase v = (MapValueBase)map.lookup(key);
            result.put(key, v.getObjectValue());
        }

        return Collections.unmodifiableMap(result);
    }

}

// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ObjectNotFoundException;
import com.objy.db.ObjyRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The federation: named databases, one boot partition and an index of identifiers. */
public class ooFDObj {

	final Map<String, ooDBObj> dbs = new LinkedHashMap<>();
	final Map<ooId, Object> index = new HashMap<>();
	private final ooAPObj bootAP;
	private long dbCount;

	ooFDObj(String name) {
		bootAP = new ooAPObj(this, name, 1);
	}

	public boolean hasDB(String name) {
		synchronized (ooObj.LOCK) {
			return dbs.containsKey(name);
		}
	}

	public ooDBObj lookupDB(String name) {
		synchronized (ooObj.LOCK) {
			ooDBObj db = dbs.get(name);
			if (db == null)
				throw new ObjyRuntimeException("No database " + name);
			return db;
		}
	}

	/** A new database with its default container. */
	public ooDBObj newDB(String name) {
		synchronized (ooObj.LOCK) {
			if (dbs.containsKey(name))
				throw new ObjyRuntimeException("Database " + name + " already exists");
			ooDBObj db = new ooDBObj(this, name, ++dbCount);
			dbs.put(name, db);
			index.put(db.getOid(), db);
			Session.log(() -> {
				dbs.remove(name);
				index.remove(db.getOid());
			});
			return db;
		}
	}

	public Object objectFrom(ooId oid) {
		synchronized (ooObj.LOCK) {
			Object o = oid == null ? null : index.get(oid);
			if (o == null)
				throw new ObjectNotFoundException("No object " + oid);
			return o;
		}
	}

	public Object objectFrom(String oid) {
		return objectFrom(ooId.parse(oid));
	}

	public <T> Iterator<T> scan(String className, String pql) {
		return Iterator.scan(className, pql, l -> {
			for (ooDBObj db : dbs.values())
				l.addAll(db.containers);
		});
	}

	public ooAPObj getBootAP() {
		return bootAP;
	}

	public Iterator<ooAPObj> containedAPs() {
		return new Iterator<>(Collections.singletonList(bootAP));
	}

	public ooAPObj lookupAP(String name) {
		if (!bootAP.getName().equals(name))
			throw new ObjyRuntimeException("No partition " + name);
		return bootAP;
	}
}

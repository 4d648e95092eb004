// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A container of a database: holds objects and a scope of names. */
public class ooContObj extends ooObj {

	ooDBObj db;
	long number;
	private long slots;
	final Set<ooObj> objects = new LinkedHashSet<>();
	final Map<String, Object> names = new HashMap<>();

	public ooContObj() {
	}

	@Override
	ooFDObj fd() {
		return db == null ? null : db.fd;
	}

	ooId nextId() {
		return new ooId(db.number, number, 1, ++slots);
	}

	public ooDBObj getDB() {
		return db;
	}

	@Override
	public boolean isValid() {
		return db != null;
	}

	/** Puts o in this container (a container becomes a new container of this DB). */
	@Override
	public void cluster(Object o) {
		synchronized (LOCK) {
			if (db == null)
				throw new ObjyRuntimeException("Container is not persistent");
			db.place(o, this);
		}
	}

	public void nameObj(Object o, String name) {
		synchronized (LOCK) {
			ooDBObj.name(names, name, o);
		}
	}

	public Object lookupObj(String name) {
		synchronized (LOCK) {
			return ooDBObj.lookup(names, name);
		}
	}

	public <T> Iterator<T> scan(String className) {
		return scan(className, "");
	}

	public <T> Iterator<T> scan(String className, String pql) {
		return Iterator.scan(className, pql, l -> l.add(this));
	}
}

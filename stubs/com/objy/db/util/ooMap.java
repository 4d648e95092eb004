// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.util;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.Iterator;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** A persistent map from names to objects. */
public class ooMap extends ooObj {

	private final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
	private boolean integrityMaintained = true;

	public ooMap() {
	}

	/** Adds o under key; an existing key is refused. */
	public void add(Object o, String key) {
		synchronized (LOCK) {
			if (entries.containsKey(key))
				throw new ObjyRuntimeException("Map already has key " + key);
			set(key, o);
		}
	}

	public void replace(Object o, String key) {
		synchronized (LOCK) {
			set(key, o);
		}
	}

	public boolean remove(String key) {
		synchronized (LOCK) {
			if (!entries.containsKey(key))
				return false;
			set(key, null);
			return true;
		}
	}

	public Object lookup(String key) {
		synchronized (LOCK) {
			if (!entries.containsKey(key))
				throw new ObjyRuntimeException("Map has no key " + key);
			return entries.get(key);
		}
	}

	public boolean isMember(String key) {
		synchronized (LOCK) {
			return entries.containsKey(key);
		}
	}

	public Iterator<String> keys() {
		synchronized (LOCK) {
			return new Iterator<>(entries.keySet());
		}
	}

	public boolean isIntegrityMaintained() {
		return integrityMaintained;
	}

	public void setIntegrityMaintained(boolean value) {
		boolean old = integrityMaintained;
		integrityMaintained = value;
		ooLogUndo(() -> integrityMaintained = old);
	}

	// o == null removes the key
	private void set(String key, Object o) {
		boolean had = entries.containsKey(key);
		Object old = entries.get(key);
		if (o == null) {
			entries.remove(key);
		} else {
			ooAdopt(o);
			entries.put(key, o);
		}
		ooLogUndo(() -> {
			if (had)
				entries.put(key, old);
			else
				entries.remove(key);
		});
	}

	@Override
	protected void ooDropRefs(Object gone) {
		super.ooDropRefs(gone);
		for (Map.Entry<String, Object> e : new ArrayList<>(entries.entrySet()))
			if (e.getValue() == gone)
				set(e.getKey(), null);
	}
}

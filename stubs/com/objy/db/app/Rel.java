// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A relationship field's value; keeps the inverse field of the other side in step. */
abstract class Rel {

	private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

	final ooObj owner;
	final RelDesc desc;

	Rel(ooObj owner, RelDesc desc) {
		this.owner = owner;
		this.desc = desc;
	}

	abstract boolean has(Object o);

	// raw add and remove, logged for undo
	abstract void put(Object o);

	abstract void pull(Object o);

	// a to-one side lets go of its current target before taking o
	void evictFor(Object o) {
	}

	// the inverse relationship in o (the target class is never loaded by name)
	private Rel inverseIn(Object o) {
		if (desc.inverse == null || !(o instanceof ooObj))
			return null;
		Field f = FIELDS.computeIfAbsent(o.getClass().getName() + "#" + desc.inverse, k -> {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				try {
					Field found = c.getDeclaredField(desc.inverse);
					found.setAccessible(true);
					return found;
				} catch (NoSuchFieldException e) {
					// look further up
				}
			return null;
		});
		return f == null ? null : (Rel) ooObj.get(f, o);
	}

	void link(Object o) {
		if (o == null)
			return;
		synchronized (ooObj.LOCK) {
			owner.ooAdopt(o);
			evictFor(o);
			if (!has(o))
				put(o);
			Rel inv = inverseIn(o);
			if (inv != null) {
				inv.evictFor(owner);
				if (!inv.has(owner))
					inv.put(owner);
			}
		}
	}

	void unlink(Object o) {
		synchronized (ooObj.LOCK) {
			if (!has(o))
				return;
			while (has(o))
				pull(o);
			Rel inv = inverseIn(o);
			if (inv != null)
				while (inv.has(owner))
					inv.pull(owner);
		}
	}
}

// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

public class ToOneRelationship extends Rel {

	private Object value;

	ToOneRelationship(ooObj owner, RelDesc desc) {
		super(owner, desc);
	}

	@Override
	boolean has(Object o) {
		return o != null && value == o;
	}

	@Override
	void put(Object o) {
		Object old = value;
		value = o;
		Session.log(() -> value = old);
	}

	@Override
	void pull(Object o) {
		put(null);
	}

	@Override
	void evictFor(Object o) {
		if (value != null && value != o)
			unlink(value);
	}

	public void form(Object o) {
		if (o == null)
			clear();
		else
			link(o);
	}

	public void clear() {
		synchronized (ooObj.LOCK) {
			if (value != null)
				unlink(value);
		}
	}

	public boolean exists() {
		return get() != null;
	}

	public Object get() {
		synchronized (ooObj.LOCK) {
			return value;
		}
	}
}

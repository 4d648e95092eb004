// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("rawtypes")
public class ToManyRelationship extends Rel implements Iterable {

	private final ArrayList<Object> items = new ArrayList<>();

	ToManyRelationship(ooObj owner, RelDesc desc) {
		super(owner, desc);
	}

	@Override
	boolean has(Object o) {
		return items.contains(o);
	}

	@Override
	void put(Object o) {
		items.add(o);
		Session.log(() -> items.remove(items.lastIndexOf(o)));
	}

	@Override
	void pull(Object o) {
		int i = items.indexOf(o);
		items.remove(i);
		Session.log(() -> items.add(i, o));
	}

	public void add(Object o) {
		link(o);
	}

	public void remove(Object o) {
		unlink(o);
	}

	public boolean includes(Object o) {
		synchronized (ooObj.LOCK) {
			return has(o);
		}
	}

	public boolean contains(Object o) {
		return includes(o);
	}

	public boolean exists() {
		return size() > 0;
	}

	public int size() {
		synchronized (ooObj.LOCK) {
			return items.size();
		}
	}

	public Object[] toArray() {
		synchronized (ooObj.LOCK) {
			return items.toArray();
		}
	}

	@Override
	public Iterator iterator() {
		return new Iterator<>(Arrays.asList(toArray()));
	}

	/** The members matching the predicate (see PqlPredicate). */
	public <T> Iterator<T> scan(String pql) {
		PqlPredicate p = PqlPredicate.parse(pql);
		return Iterator.filter(Arrays.asList(toArray()), p);
	}
}

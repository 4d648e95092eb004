// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.util;

import com.objy.db.app.ooId;
import com.objy.db.app.ooObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A persistent java.util.Set; iteration is ordered by object identifier. */
public class ooTreeSetX<E> extends ooObj implements Set<E> {

	private final LinkedHashSet<E> elements = new LinkedHashSet<>();

	public ooTreeSetX() {
	}

	private List<E> sorted() {
		List<E> result;
		synchronized (LOCK) {
			result = new ArrayList<>(elements);
		}
		result.sort(Comparator.comparing((E e) -> e instanceof ooObj ? ((ooObj) e).getOid() : null,
				Comparator.nullsLast(Comparator.<ooId>naturalOrder())));
		return Collections.unmodifiableList(result);
	}

	@Override
	public int size() {
		synchronized (LOCK) {
			return elements.size();
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(Object o) {
		synchronized (LOCK) {
			return elements.contains(o);
		}
	}

	@Override
	public Iterator<E> iterator() {
		return sorted().iterator();
	}

	@Override
	public Object[] toArray() {
		return sorted().toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return sorted().toArray(a);
	}

	@Override
	public boolean add(E e) {
		synchronized (LOCK) {
			ooAdopt(e);
			if (!elements.add(e))
				return false;
			ooLogUndo(() -> elements.remove(e));
			return true;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(Object o) {
		synchronized (LOCK) {
			if (!elements.remove(o))
				return false;
			ooLogUndo(() -> elements.add((E) o));
			return true;
		}
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for (Object o : c)
			if (!contains(o))
				return false;
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = false;
		for (E e : c)
			changed |= add(e);
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean changed = false;
		for (E e : sorted())
			if (!c.contains(e))
				changed |= remove(e);
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		for (Object o : c)
			changed |= remove(o);
		return changed;
	}

	@Override
	public void clear() {
		for (E e : sorted())
			remove(e);
	}

	@Override
	protected void ooDropRefs(Object gone) {
		super.ooDropRefs(gone);
		remove(gone);
	}
}

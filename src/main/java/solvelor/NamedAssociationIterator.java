package solvelor;

import java.util.Iterator;

/**
 * Iterates over names, returning the object the getter gives for each.
 */
class NamedAssociationIterator<T> implements Iterator<T> {

	private final Iterator<String> names;
	private final NamedAssociationGetter<T> getter;

	NamedAssociationIterator(Iterator<String> names, NamedAssociationGetter<T> getter) {
		this.names = names;
		this.getter = getter;
	}

	@Override
	public boolean hasNext() {
		return names.hasNext();
	}

	@Override
	public T next() {
		return getter.get(names.next());
	}
}

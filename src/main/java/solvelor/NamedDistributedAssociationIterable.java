/*
 * Maps each name to an Iterable through func, reusing NamedAssociationIterator, so the work
 * happens as the outer iterator advances; every iterator() call starts a fresh pass over the
 * names.
 */
package solvelor;

import java.util.Iterator;

/**
 * An iterable of iterables, one per name (flatten with Iterables.concat).
 */
class NamedDistributedAssociationIterable<T> implements Iterable<Iterable<T>> {

	private final Iterable<String> names;
	private final NamedDistributedAssociationFunc<T> func;

	NamedDistributedAssociationIterable(Iterable<String> names, NamedDistributedAssociationFunc<T> func) {
		this.names = names;
		this.func = func;
	}

	@Override
	public Iterator<Iterable<T>> iterator() {
		return new NamedAssociationIterator<Iterable<T>>(names.iterator(), func);
	}
}

/*
 * Concatenates the iterators added with addIterator and yields their elements in the order the
 * iterators were added.
 */
package solvelor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Chains iterators: returns the elements of each added iterator in turn.
 */
class AggregateIterator<T> implements Iterator<T> {

	private final List<Iterator<? extends T>> iterators = new ArrayList<Iterator<? extends T>>();
	private int current = 0;

	void addIterator(Iterator<? extends T> i) {
		iterators.add(i);
	}

	@Override
	public boolean hasNext() {
		// Moves current past exhausted iterators so that next() reads from the first one with
		// elements left; an iterator added after exhaustion is still reached, because current is
		// only an index into the list.
		while (current < iterators.size()) {
			if (iterators.get(current).hasNext())
				return true;
			current++;
		}
		return false;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return iterators.get(current).next();
	}
}

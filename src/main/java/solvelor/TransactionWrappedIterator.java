/*
 * Wraps an iterator so that each hasNext, next and remove call runs in its own transaction on the
 * given DataContext. A call commits on success; on any exception it aborts and rethrows the error
 * as a SolvelorException with the cause attached.
 */
package solvelor;

import java.util.Iterator;
import java.util.concurrent.Callable;

class TransactionWrappedIterator<T> implements Iterator<T> {

	private Iterator<T> iterator;
	private DataContext context;

	public TransactionWrappedIterator(Iterator<T> iter, DataContext c) {
		setIterator(iter);
		this.context = c;
	}


	@Override
	public boolean hasNext() {
		return transactionWrapped(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return getIterator().hasNext();
			}
		});
	}

	@Override
	public T next() {
		return transactionWrapped(new Callable<T>() {

			@Override
			public T call() throws Exception {
				return getIterator().next();
			}
		});
	}

	@Override
	public void remove() {
		transactionWrapped(new Runnable() {

			@Override
			public void run() {
				getIterator().remove();
			}
		});
	}

	private Iterator<T> getIterator() {
		return iterator;
	}

	private void setIterator(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	/**
	 * The method's own type parameter T hides the class's T, so one helper serves both the Boolean
	 * results and the element results.
	 */
	protected <T> T transactionWrapped(Callable<T> block) {
		final DataContext ctx = this.context;

		// A transaction is begun on every call, so reading n elements with the usual loop opens 2n
		// + 1 transactions.
		ctx.beginTransaction();
		try {
			final T result = block.call();
			// The commit is inside the try, so a failing commit is also aborted and wrapped.
			ctx.commitTransaction();
			return result;
		}
		catch (final Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed", e);
		}
	}

	/**
	 * The Runnable form serves remove, which has no result.
	 */
	protected void transactionWrapped(Runnable block) {
		final DataContext ctx = this.context;

		ctx.beginTransaction();
		try {
			block.run();
			ctx.commitTransaction();
		}
		catch (final Exception e) {
			ctx.abortTransaction();
			throw new SolvelorException("Operation failed", e);
		}
	}
}

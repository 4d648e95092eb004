package solvelor;

import com.objy.db.ObjectNotFoundException;
import com.objy.db.app.Session;
import com.objy.db.app.ooId;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * QueryIterator iterates over Entities one at a time while a query task fills a queue
 * with their ids. If the queue is empty hasNext will block. As items are added into the queue hasNext
 * begins returning true. As items are removed hasNext determines if it can return. If the
 * queue is empty and query task has not finished it will wait for the queue to fill up and
 * return true. At the end of the query the queue is empty and the query task has finished
 * thus hasNext can return false because there is nothing left.
 */
class QueryIterator<T extends EntityBase> implements DataContextQueryIterator<T> {

    private BlockingQueue<ooId> queue;
    private Future<?> queryTask;

    private DataContext context;

    /**
     * Milliseconds, for both wait() and poll(). Each wait is capped at 10 ms, so the task's
     * completion is re-checked even if nothing ever notifies the queue.
     */
    private static final long QueryPollTimeout = 10;


    QueryIterator(DataContext context, BlockingQueue<ooId> queue, Future<?> queryTask) {
        setContext(context);
        setQueue(queue);
        setQueryTask(queryTask);
    }

    /**
     * Leaves the task null. hasNext and next dereference it, so setQueryTask must be called before
     * iterating.
     */
    QueryIterator(DataContext context, BlockingQueue<ooId> queue) {
        setContext(context);
        setQueue(queue);
    }

    @Override
    public Future<?> getQueryTask() {
        return queryTask;
    }

    @Override
    public void setQueryTask(Future<?> queryTask) {
        this.queryTask = queryTask;
    }

    private DataContext getContext() {
        return context;
    }

    private void setContext(DataContext context) {
        this.context = context;
    }

    private void setQueue(BlockingQueue<ooId> queue) {
        this.queue = queue;
    }

    private BlockingQueue<ooId> getQueue() {
        return queue;
    }

    /**
     * This will block until the queue becomes non-empty or the query finishes
     *
     * @return true when the queue is non-empty or the query has not been completely inserted into the queue. false when
     * the queue is empty and the query has finished
     */
    @Override
    public boolean hasNext() {
        if (getQueue().isEmpty()) {
            try {
                // Both conditions are re-checked after every timed wait. The loop ends as soon as
                // an id arrives or the task is done.
                while (getQueue().isEmpty() && !getQueryTask().isDone()) {
                    synchronized (getQueue()) {
                        getQueue().wait(QueryPollTimeout);
                    }
                }
            }
            catch (InterruptedException e) {
                throw new SolvelorException("Query interrupted", e);
            }
        }
        // Calling get() on a finished task rethrows any failure from the query. Without it, a
        // failed query would look like an empty or short result.
        if (getQueryTask().isDone()) {
            try {
                getQueryTask().get();
            }
            catch (Exception e) {
                getQueryTask().cancel(true);
                throw new SolvelorException(e.getMessage());
            }
        }
        // The queue is read again because the task may have added its last ids just before
        // finishing.
        return !getQueue().isEmpty() || !getQueryTask().isDone();
    }

    /**
     * Removes an ooId from the queue and retrieves the object associated with the ooId and returns it.
     *
     * @return The next object associated with the query
     */
    @Override
    public T next() {
        try {
            ooId oid = null;
            // hasNext may return true while the queue is still empty and the task is running, so a
            // poll can time out with null. The loop retries until an id arrives or the query is
            // exhausted.
            while (oid == null && hasNext()) {
                oid = getQueue().poll(QueryPollTimeout, TimeUnit.MILLISECONDS);
            }
            if (oid == null) {
                throw new NoSuchElementException();
            }
            try {
                // The id is resolved inside a transaction. The finally block commits even when the
                // object is missing.
                getContext().beginTransaction();
                return (T) Session.getCurrent().getFD().objectFrom(oid);
            }
            catch (ObjectNotFoundException e) {
                throw new SolvelorException("Query returned an object that no longer exists in the database", e);
            }
            finally {
                getContext().commitTransaction();
            }
        }
        catch (InterruptedException e) {
            getQueryTask().cancel(true);
            throw new SolvelorException("Exception during query iteration", e);
        }
    }

    /**
     * QueryIterator does not support removal of the object currently
     * being iterated over.
     *
     * Always throws an UnsupportedOperationException.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void finalize() throws Throwable {
        // Interrupts a query task that is still running when the iterator is collected.
        if (!getQueryTask().isDone() && !getQueryTask().cancel(true)) {
            super.finalize();
            throw new SolvelorException("Unable to interrupt query task.");
        }
        super.finalize();
    }
}

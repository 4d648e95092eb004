/*
 * Entity iterator that also carries a settable Future for an associated query task.
 */
package solvelor;

import java.util.Iterator;
import java.util.concurrent.Future;

interface DataContextQueryIterator<T extends EntityBase> extends Iterator<T>
{
	Future<?> getQueryTask();

	void setQueryTask(Future<?> queryTask);

}

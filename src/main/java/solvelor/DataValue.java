/*
 * Persistent byte-array value that is shared: dataValue looks for an existing DataValue with equal
 * bytes in the DATA_CONTAINER container of the scope's database and returns it, creating and
 * clustering a new one there only when none matches. Reads and writes of the array each run in a
 * transaction.
 */
package solvelor;

import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.util.ooMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

class DataValue extends MapValueBase
{
	private static final String DATA_CONTAINER = getContainerName(DataValue.class);

	private byte[] value;

	protected byte[] getValue()
	{
		return transactionWrapped(new Callable<byte[]>()
		{
			@Override
			public byte[] call() throws Exception
			{
				fetch();
				return value;
			}
		});
	}

	protected void setValue(byte[] newValue)
	{
		transactionWrapped(new Runnable()
		{
			@Override
			public void run()
			{
				markModified();
				value = newValue;
			}
		});
	}

	@Override
	protected Object getObjectValue() {
		return getValue();
	}

	/**
	 * The scan is linear in the container's size, and Arrays.equals treats two null arrays as
	 * equal, so a null value is shared too. The read-write upgrade happens only on the create
	 * path.
	 */
	static DataValue dataValue(final byte[] value, final ooMap scope)
	{
		final DataContext context =
				DataContext.getContextForSession(scope.getSession());
		return transactionWrappedStatic(context, new Callable<DataValue>()
		{
			@Override
			public DataValue call() throws Exception
			{
				ooDBObj scopeDB = scope.getContainer().getDB();
				ooContObj contObj = scopeDB.lookupContainer(DATA_CONTAINER);
				Iterator<DataValue> itr = contObj.scan("solvelor.DataValue");
				while (itr.hasNext())
				{
					DataValue candidate = itr.next();
					if (Arrays.equals(candidate.getValue(), value))
					{
						return candidate;
					}
				}
				context.upgradeToReadWrite();
				DataValue created = new DataValue();
				contObj.cluster(created);
				created.setValue(value);
				return created;
			}
		});
	}
}

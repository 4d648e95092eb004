package solvelor;

import com.objy.db.app.ooContObj;
import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;
import com.objy.db.util.ooMap;

import java.util.concurrent.Callable;

/**
 * INTERNAL API
 * Persistent value of a property map (ooMap key -> MapValueBase). Not an
 * EntityBase: preferences are written before anyone logs in.
 */
abstract class MapValueBase extends ooObj {

	protected abstract Object getObjectValue();

	static String getContainerName(Class<?> valueClass) {
		return valueClass.getSimpleName() + "_container";
	}

	/**
	 * The value object stored in map for value: a StringValue for a String,
	 * a DataValue for a byte[], null for anything else.
	 */
	static MapValueBase mapValueForValue(final Object value, final ooMap map) {
		if (value instanceof String) {
			ensureContainer(map, StringValue.class);
			return StringValue.stringValue((String) value, map);
		} else if (value instanceof byte[]) {
			ensureContainer(map, DataValue.class);
			return DataValue.dataValue((byte[]) value, map);
		}
		return null;
	}

	// Creates the named value container in the map's database if missing
	private static void ensureContainer(final ooMap map, final Class<?> valueClass) {
		final DataContext ctx = DataContext.getContextForSession(map.getSession());
		transactionWrappedStatic(ctx, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				ooDBObj db = map.getContainer().getDB();
				String name = getContainerName(valueClass);
				if (!db.hasContainer(name)) {
					ctx.upgradeToReadWrite();
					db.addContainer(new ooContObj(), name, 1, 0, 0);
				}
				return null;
			}
		});
	}

	static <T> T transactionWrappedStatic(DataContext ctx, Callable<T> block) {
		return EntityBase.transactionWrappedReturn(ctx.getSession(), block, false);
	}

	protected <T> T transactionWrapped(Callable<T> block) {
		return transactionWrappedStatic(DataContext.getContextForSession(getSession()), block);
	}

	protected void transactionWrapped(final Runnable block) {
		transactionWrapped(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				block.run();
				return null;
			}
		});
	}
}

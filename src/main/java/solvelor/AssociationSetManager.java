package solvelor;

import com.objy.db.app.ooObj;
import com.objy.db.util.ooTreeSetX;

import java.util.Map;
import java.util.Set;

/**
 * Keeps map[key], a persistent set clustered with the map, and runs an action on
 * the key so that the added or removed value links back to it.
 * The type arguments are informational only: callers order them differently,
 * so the parameters are loose.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class AssociationSetManager<A, B> {

	private final Object key;
	private final Map map;
	private final Action addAction;
	private final Action removeAction;

	AssociationSetManager(Object key, Map<?, ? extends Set<?>> map, Action<?> addAction, Action<?> removeAction) {
		this.key = key;
		this.map = map;
		this.addAction = addAction;
		this.removeAction = removeAction;
	}

	void add(Object value) {
		if (!map.containsKey(key)) {
			ooTreeSetX set = new ooTreeSetX();
			((ooObj) map).cluster(set);
			map.put(key, set);
		}
		((Set) map.get(key)).add(value);
		addAction.operate(key);
	}

	void remove(Object value) {
		Set set = (Set) map.get(key);
		if (set != null) {
			set.remove(value);
		}
		removeAction.operate(key);
	}
}

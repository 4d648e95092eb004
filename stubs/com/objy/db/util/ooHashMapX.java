// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.util;

import com.objy.db.app.ooObj;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A persistent java.util.Map; its views are read-only snapshots. */
public class ooHashMapX<K, V> extends ooObj implements Map<K, V> {

	private final LinkedHashMap<K, V> entries = new LinkedHashMap<>();

	public ooHashMapX() {
	}

	@Override
	public int size() {
		synchronized (LOCK) {
			return entries.size();
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean containsKey(Object key) {
		synchronized (LOCK) {
			return entries.containsKey(key);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		synchronized (LOCK) {
			return entries.containsValue(value);
		}
	}

	@Override
	public V get(Object key) {
		synchronized (LOCK) {
			return entries.get(key);
		}
	}

	@Override
	public V put(K key, V value) {
		synchronized (LOCK) {
			ooAdopt(key);
			ooAdopt(value);
			boolean had = entries.containsKey(key);
			V old = entries.put(key, value);
			ooLogUndo(() -> restore(key, old, had));
			return old;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		synchronized (LOCK) {
			if (!entries.containsKey(key))
				return null;
			V old = entries.remove(key);
			ooLogUndo(() -> restore((K) key, old, true));
			return old;
		}
	}

	private void restore(K key, V value, boolean present) {
		if (present)
			entries.put(key, value);
		else
			entries.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public void clear() {
		for (K key : keySet())
			remove(key);
	}

	/**
	 * In this stub each call copies the keys under LOCK, so the set misses later puts and removes,
	 * unlike java.util.Map, which specifies keySet, values and entrySet as live views backed by
	 * the map; the entries from entrySet here also refuse setValue.
	 */
	@Override
	public Set<K> keySet() {
		synchronized (LOCK) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
		}
	}

	@Override
	public Collection<V> values() {
		synchronized (LOCK) {
			return Collections.unmodifiableList(new ArrayList<>(entries.values()));
		}
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		synchronized (LOCK) {
			Set<Map.Entry<K, V>> result = new LinkedHashSet<>();
			for (Map.Entry<K, V> e : entries.entrySet())
				result.add(new AbstractMap.SimpleImmutableEntry<>(e));
			return Collections.unmodifiableSet(result);
		}
	}

	@Override
	protected void ooDropRefs(Object gone) {
		super.ooDropRefs(gone);
		for (K key : new ArrayList<>(entries.keySet()))
			if (key == gone || entries.get(key) == gone)
				remove(key);
	}
}

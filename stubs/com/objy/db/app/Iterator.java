// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** Iterates a snapshot; next() past the end throws ObjyRuntimeException. */
public class Iterator<T> implements java.util.Iterator<T> {

	private final List<T> items;
	private int next;

	public Iterator(Collection<? extends T> items) {
		this.items = new ArrayList<>(items);
	}

	@Override
	public boolean hasNext() {
		return next < items.size();
	}

	@Override
	public T next() {
		if (next >= items.size())
			throw new ObjyRuntimeException("No more objects");
		return items.get(next++);
	}

	/** Valid instances of className in the containers scope lists, filtered by pql. */
	static <T> Iterator<T> scan(String className, String pql, Consumer<List<ooContObj>> scope) {
		PqlPredicate p = PqlPredicate.parse(pql);
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ObjyRuntimeException("Unknown class " + className);
		}
		List<ooContObj> containers = new ArrayList<>();
		List<Object> found = new ArrayList<>();
		synchronized (ooObj.LOCK) {
			scope.accept(containers);
			for (ooContObj c : containers)
				for (ooObj o : c.objects)
					if (cls.isInstance(o))
						found.add(o);
		}
		return filter(found, p);
	}

	@SuppressWarnings("unchecked")
	static <T> Iterator<T> filter(List<Object> objects, PqlPredicate p) {
		List<T> out = new ArrayList<>();
		for (Object o : objects)
			if (p.matches(o))
				out.add((T) o);
		return new Iterator<>(out);
	}
}

// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.iapp.IooObj;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A persistent-capable object: transient until clustered into a container.
 * equals/hashCode are identity.
 */
public class ooObj implements IooObj {

	/** Guards the structures of every federation; held only briefly. */
	protected static final Object LOCK = new Object();

	private static final Map<Class<?>, List<Object[]>> REL_FIELDS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, List<Field>> DATA_FIELDS = new ConcurrentHashMap<>();

	transient ooContObj ooContainer;
	transient ooId ooOid;
	transient Session ooCreator;

	public ooObj() {
		for (Object[] r : relFields(getClass())) {
			Field f = (Field) r[0];
			RelDesc d = (RelDesc) r[1];
			set(f, this, f.getType() == ToOneRelationship.class ? new ToOneRelationship(this, d) : new ToManyRelationship(this, d));
		}
	}

	// Each ToOne/ToMany field of the hierarchy with the descriptor from its <field>_Relationship() method
	static List<Object[]> relFields(Class<?> type) {
		return REL_FIELDS.computeIfAbsent(type, t -> {
			List<Object[]> out = new ArrayList<>();
			for (Class<?> c = t; c != ooObj.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || !Rel.class.isAssignableFrom(f.getType()))
						continue;
					f.setAccessible(true);
					RelDesc d;
					try {
						Method m = c.getDeclaredMethod(f.getName() + "_Relationship");
						m.setAccessible(true);
						d = (RelDesc) m.invoke(null);
					} catch (ReflectiveOperationException e) {
						d = new RelDesc(null);
					}
					out.add(new Object[] { f, d });
				}
			return out;
		});
	}

	// The fields markModified() snapshots: instance data below ooObj, relationships excluded
	private static List<Field> dataFields(Class<?> type) {
		return DATA_FIELDS.computeIfAbsent(type, t -> {
			List<Field> out = new ArrayList<>();
			for (Class<?> c = t; c != ooObj.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m) || Rel.class.isAssignableFrom(f.getType()))
						continue;
					f.setAccessible(true);
					out.add(f);
				}
			return out;
		});
	}

	static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new ObjyRuntimeException(e.toString());
		}
	}

	static void set(Field f, Object o, Object value) {
		try {
			f.set(o, value);
		} catch (IllegalAccessException e) {
			throw new ObjyRuntimeException(e.toString());
		}
	}

	ooFDObj fd() {
		return ooContainer == null ? null : ooContainer.fd();
	}

	// Makes this persistent in c (under LOCK), with id or a new one
	void attach(ooContObj c, ooId id) {
		ooContainer = c;
		ooOid = id != null ? id : c.nextId();
		if (ooCreator == null)
			ooCreator = Session.getCurrent();
		c.objects.add(this);
		c.fd().index.put(ooOid, this);
		Session.log(this::detach);
	}

	void detach() {
		ooContObj c = ooContainer;
		ooId id = ooOid;
		c.objects.remove(this);
		c.fd().index.remove(id);
		ooContainer = null;
		ooOid = null;
		Session.log(() -> attach(c, id));
	}

	/** Makes o persistent next to this object (a container becomes a new container of this DB). */
	@Override
	public void cluster(Object o) {
		synchronized (LOCK) {
			if (ooContainer == null)
				throw new ObjyRuntimeException("Object is not persistent");
			ooContainer.getDB().place(o, ooContainer);
		}
	}

	public void move(ooContObj container) {
		synchronized (LOCK) {
			if (ooContainer != null)
				detach();
			attach(container, null);
		}
	}

	@Override
	public ooId getOid() {
		return ooOid;
	}

	public ooContObj getContainer() {
		return ooContainer;
	}

	public Session getSession() {
		return Session.on(fd(), ooCreator);
	}

	public boolean isValid() {
		ooContObj c = ooContainer;
		return c != null && c.isValid();
	}

	/** Removes this object from its container, names, relationships and collections. */
	public void delete() {
		synchronized (LOCK) {
			if (ooContainer == null)
				return;
			for (ooDBObj db : fd().dbs.values()) {
				ooDBObj.unname(db.names, this);
				for (ooContObj c : db.containers) {
					ooDBObj.unname(c.names, this);
					for (ooObj o : c.objects)
						if (o != this)
							o.ooDropRefs(this);
				}
			}
			detach();
		}
	}

	public void fetch() {
	}

	/** Snapshots the fields for undo on the first call in a transaction. */
	public void markModified() {
		Session s = ooContainer == null ? null : Session.getCurrent();
		if (s == null || !s.firstTouch(this))
			return;
		List<Field> fields = dataFields(getClass());
		Object[] values = new Object[fields.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = get(fields.get(i), this);
		Session.log(() -> {
			for (int i = 0; i < values.length; i++)
				set(fields.get(i), this, values[i]);
		});
	}

	/** Records how to undo a mutation of the caller's open transaction. */
	protected static void ooLogUndo(Runnable undo) {
		Session.log(undo);
	}

	/** Makes o persistent next to this object when o is transient and this is not. */
	protected void ooAdopt(Object o) {
		if (o instanceof ooObj && ((ooObj) o).fd() == null && fd() != null)
			cluster(o);
	}

	/** Drops every reference this object holds to a deleted object (called under LOCK). */
	protected void ooDropRefs(Object gone) {
		for (Object[] r : relFields(getClass())) {
			Rel rel = (Rel) get((Field) r[0], this);
			if (rel != null)
				rel.unlink(gone);
		}
	}
}

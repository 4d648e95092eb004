// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ObjyRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named database: a default container, named containers and named objects. */
public class ooDBObj {

	final ooFDObj fd;
	private final String name;
	final long number;
	private final ooId oid;
	private final Session creator;
	final List<ooContObj> containers = new ArrayList<>();
	private final Map<String, ooContObj> containerNames = new HashMap<>();
	final Map<String, Object> names = new HashMap<>();
	// partition -> image weight (a plain record, nothing is copied)
	final Map<ooAPObj, Long> images = new LinkedHashMap<>();
	private ooContObj defaultContainer;
	private long containerCount;
	private String encryptionKeyId;

	ooDBObj(ooFDObj fd, String name, long number) {
		this.fd = fd;
		this.name = name;
		this.number = number;
		this.oid = new ooId(number, 0, 0, 0);
		this.creator = Session.getCurrent();
		images.put(fd.getBootAP(), 1L);
		defaultContainer = new ooContObj();
		addContainer(defaultContainer, null);
	}

	public String getName() {
		return name;
	}

	public ooId getOid() {
		return oid;
	}

	public Session getSession() {
		return Session.on(fd, creator);
	}

	public ooContObj getDefaultContainer() {
		return defaultContainer;
	}

	public boolean hasContainer(String containerName) {
		synchronized (ooObj.LOCK) {
			return containerNames.containsKey(containerName);
		}
	}

	public ooContObj lookupContainer(String containerName) {
		synchronized (ooObj.LOCK) {
			ooContObj c = containerNames.get(containerName);
			if (c == null)
				throw new ObjyRuntimeException("No container " + containerName + " in database " + name);
			return c;
		}
	}

	public void addContainer(ooContObj c, String containerName, int hash, int initialPages, int growth) {
		synchronized (ooObj.LOCK) {
			if (containerNames.containsKey(containerName))
				throw new ObjyRuntimeException("Container " + containerName + " already exists in database " + name);
			addContainer(c, containerName);
		}
	}

	public void addContainer(ooContObj c, int hash, String containerName, int initialPages, int growth) {
		addContainer(c, containerName, hash, initialPages, growth);
	}

	// under LOCK
	private void addContainer(ooContObj c, String containerName) {
		c.db = this;
		c.number = ++containerCount;
		c.ooOid = new ooId(number, c.number, 0, 0);
		c.ooCreator = Session.getCurrent();
		containers.add(c);
		if (containerName != null)
			containerNames.put(containerName, c);
		fd.index.put(c.ooOid, c);
		Session.log(() -> {
			containers.remove(c);
			containerNames.remove(containerName);
			fd.index.remove(c.ooOid);
			c.db = null;
			c.ooOid = null;
		});
	}

	/** Makes o persistent: a container joins this DB, any other object goes into near. */
	void place(Object o, ooContObj near) {
		if (o instanceof ooContObj) {
			if (((ooContObj) o).db == null)
				addContainer((ooContObj) o, null);
		} else if (o instanceof ooObj) {
			if (((ooObj) o).ooContainer == null)
				((ooObj) o).attach(near, null);
		} else {
			throw new ObjyRuntimeException("Not a persistent-capable object: " + o);
		}
	}

	/** Puts o in the default container (a container becomes a new container). */
	public void cluster(Object o) {
		synchronized (ooObj.LOCK) {
			place(o, defaultContainer);
		}
	}

	public void nameObj(Object o, String objName) {
		synchronized (ooObj.LOCK) {
			name(names, objName, o);
		}
	}

	public Object lookupObj(String objName) {
		synchronized (ooObj.LOCK) {
			return lookup(names, objName);
		}
	}

	public <T> Iterator<T> scan(String className, String pql) {
		return Iterator.scan(className, pql, l -> l.addAll(containers));
	}

	public void setEncryptionKeyId(String keyId) {
		String old = encryptionKeyId;
		encryptionKeyId = keyId;
		Session.log(() -> encryptionKeyId = old);
	}

	public String getEncryptionKeyId() {
		return encryptionKeyId;
	}

	/**
	 * This stub ignores the host and path and only records the weight, whereas Objectivity/DB's
	 * replicate creates a new image of the database at that host and path.
	 */
	public void replicate(ooAPObj ap, String host, String path, long weight) {
		setImageWeight(ap, weight);
	}

	public boolean hasImageIn(ooAPObj ap) {
		synchronized (ooObj.LOCK) {
			return images.containsKey(ap);
		}
	}

	public void setImageWeight(ooAPObj ap, long weight) {
		synchronized (ooObj.LOCK) {
			Long old = images.put(ap, weight);
			Session.log(() -> restoreImage(ap, old));
		}
	}

	public void ensureImageInQuorum(ooAPObj ap) {
	}

	public void deleteImage(ooAPObj ap, boolean force) {
		synchronized (ooObj.LOCK) {
			Long old = images.remove(ap);
			Session.log(() -> restoreImage(ap, old));
		}
	}

	private void restoreImage(ooAPObj ap, Long weight) {
		if (weight == null)
			images.remove(ap);
		else
			images.put(ap, weight);
	}

	// Name scopes of databases and containers (under LOCK), logged for undo
	static void name(Map<String, Object> scope, String n, Object o) {
		Object old = scope.put(n, o);
		Session.log(() -> {
			if (old == null)
				scope.remove(n);
			else
				scope.put(n, old);
		});
	}

	static Object lookup(Map<String, Object> scope, String n) {
		Object o = scope.get(n);
		if (o == null)
			throw new ObjyRuntimeException("No object named " + n);
		return o;
	}

	static void unname(Map<String, Object> scope, Object gone) {
		for (Map.Entry<String, Object> e : new ArrayList<>(scope.entrySet()))
			if (e.getValue() == gone) {
				scope.remove(e.getKey());
				Session.log(() -> scope.put(e.getKey(), gone));
			}
	}
}

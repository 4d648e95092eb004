// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ooSessionDataNotFound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session on the open connection's federation. Transactions nest; abort() undoes the
 * whole transaction by running its undo log (one entry per mutation) in reverse.
 */
public class Session {

	private static final Map<Thread, Session> CURRENT = new ConcurrentHashMap<>();
	private static final ThreadLocal<Boolean> UNDOING = new ThreadLocal<>();

	final ooFDObj fd;
	private int nest;
	private List<Runnable> undo = new ArrayList<>();
	private final Set<ooObj> snapshotted = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<String, Object> data = new HashMap<>();
	private final Vector<Thread> threads = new Vector<>();

	public Session() {
		fd = Connection.current().fd;
		threads.add(Thread.currentThread());
	}

	/** The session that last began a transaction on this thread, until it is terminated. */
	public static Session getCurrent() {
		return CURRENT.get(Thread.currentThread());
	}

	public ooFDObj getFD() {
		return fd;
	}

	public synchronized void begin() {
		Thread t = Thread.currentThread();
		CURRENT.put(t, this);
		if (!threads.contains(t))
			threads.add(t);
		nest++;
	}

	public synchronized void commit() {
		if (nest > 0 && --nest == 0) {
			undo.clear();
			snapshotted.clear();
		}
	}

	public void abort() {
		List<Runnable> log;
		synchronized (this) {
			log = undo;
			undo = new ArrayList<>();
			snapshotted.clear();
			nest = 0;
		}
		UNDOING.set(Boolean.TRUE);
		try {
			synchronized (ooObj.LOCK) {
				for (int i = log.size() - 1; i >= 0; i--)
					log.get(i).run();
			}
		} finally {
			UNDOING.remove();
		}
	}

	public synchronized boolean isOpen() {
		return nest > 0;
	}

	public synchronized int nestCount() {
		return nest;
	}

	public void terminate() {
		if (isOpen())
			abort();
		CURRENT.values().removeIf(s -> s == this);
	}

	public Object getSessionData(String key) {
		synchronized (data) {
			if (!data.containsKey(key))
				throw new ooSessionDataNotFound("No session data for " + key);
			return data.get(key);
		}
	}

	public void setSessionData(String key, Object value) {
		synchronized (data) {
			data.put(key, value);
		}
	}

	public Vector threads() {
		return new Vector<>(threads);
	}

	// Tuning settings: accepted and ignored.
	public void setClusterStrategy(ClusterStrategy strategy) {
	}

	public void setOpenMode(int mode) {
	}

	public void setMrowMode(int mode) {
	}

	public void setWaitOption(long wait) {
	}

	public void setIndexMode(int mode) {
	}

	public void setRecoveryAutomatic(boolean automatic) {
	}

	public void setSafeIteratorPolicy(boolean safe) {
	}

	public void setAllowNonQuorumRead() {
	}

	public void setRPCTimeout(long timeout) {
	}

	public void setOfflineMode(int mode) {
	}

	/** Records how to undo a mutation made by this thread in its open transaction. */
	static void log(Runnable undoEntry) {
		Session s = UNDOING.get() == null ? getCurrent() : null;
		if (s != null)
			s.add(undoEntry);
	}

	private synchronized void add(Runnable undoEntry) {
		if (nest > 0)
			undo.add(undoEntry);
	}

	/** True the first time o is seen in this session's open transaction. */
	synchronized boolean firstTouch(ooObj o) {
		return nest > 0 && snapshotted.add(o);
	}

	/** The calling thread's session when it is on fd, else the fallback. */
	static Session on(ooFDObj fd, Session fallback) {
		Session s = getCurrent();
		if (s != null && (fd == null || s.fd == fd))
			return s;
		return fallback != null ? fallback : s;
	}
}

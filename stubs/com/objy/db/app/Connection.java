// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.DatabaseClosedException;
import com.objy.db.DatabaseNotFoundException;
import com.objy.db.DatabaseOpenException;
import com.objy.db.ObjyRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to a federation. The canonical path of an existing connection file names
 * one in-memory federation, kept for the life of the JVM.
 */
public class Connection {

	private static final Map<String, ooFDObj> FEDERATIONS = new HashMap<>();
	private static final List<Connection> OPEN = new ArrayList<>();
	// the connection a thread (and the threads it starts) opened last
	private static final InheritableThreadLocal<Connection> OPENED_BY = new InheritableThreadLocal<>();

	final ooFDObj fd;
	private boolean open = true;
	private final SchemaPolicy schemaPolicy = new SchemaPolicy();

	private Connection(ooFDObj fd) {
		this.fd = fd;
	}

	public static synchronized Connection open(String path, int mode)
			throws DatabaseNotFoundException, DatabaseOpenException {
		File file = new File(path);
		String key;
		try {
			key = file.getCanonicalPath();
		} catch (IOException e) {
			throw new DatabaseNotFoundException("Cannot resolve connection file " + path);
		}
		if (!file.isFile())
			throw new DatabaseNotFoundException("No connection file at " + key);
		String name = file.getName().replaceFirst("\\.[^.]*$", "");
		Connection c = new Connection(FEDERATIONS.computeIfAbsent(key, k -> new ooFDObj(name)));
		OPEN.add(c);
		OPENED_BY.set(c);
		return c;
	}

	/** The connection a new Session attaches to. */
	static synchronized Connection current() {
		Connection c = OPENED_BY.get();
		if (c != null && c.open)
			return c;
		if (OPEN.isEmpty())
			throw new ObjyRuntimeException("No open connection");
		return OPEN.get(OPEN.size() - 1);
	}

	public synchronized void close() throws DatabaseClosedException {
		if (!open)
			throw new DatabaseClosedException("Connection is already closed");
		open = false;
		synchronized (Connection.class) {
			OPEN.remove(this);
		}
	}

	public SchemaPolicy getSchemaPolicy() {
		return schemaPolicy;
	}

	public void setThreadPolicy(int policy) {
	}

	public void setAMSUsage(int usage) {
	}

	public void setPermitReadAhead(boolean permit) {
	}
}

// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db;

public class DatabaseClosedException extends Exception {

	public DatabaseClosedException(String message) {
		super(message);
	}
}

// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db;

public class DatabaseOpenException extends Exception {

	public DatabaseOpenException(String message) {
		super(message);
	}
}

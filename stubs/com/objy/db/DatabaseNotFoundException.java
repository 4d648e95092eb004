// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db;

public class DatabaseNotFoundException extends Exception {

	public DatabaseNotFoundException(String message) {
		super(message);
	}
}

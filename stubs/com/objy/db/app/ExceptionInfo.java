// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

public class ExceptionInfo {

	private final int level;
	private final int id;
	private final String message;

	public ExceptionInfo(int level, int id, String message) {
		this.level = level;
		this.id = id;
		this.message = message;
	}

	public int getLevel() {
		return level;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}
}

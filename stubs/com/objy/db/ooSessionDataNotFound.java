// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db;

public class ooSessionDataNotFound extends ObjyRuntimeException {

	public ooSessionDataNotFound(String message) {
		super(message);
	}
}

// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db;

public class ObjectNotFoundException extends ObjyRuntimeException {

	public ObjectNotFoundException(String message) {
		super(message);
	}
}

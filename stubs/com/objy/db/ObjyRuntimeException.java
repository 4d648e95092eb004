// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db;

import java.util.Vector;

public class ObjyRuntimeException extends RuntimeException {

	public ObjyRuntimeException(String message) {
		super(message);
	}

	/** The stand-in never attaches ExceptionInfo records. */
	public Vector errors() {
		return null;
	}
}

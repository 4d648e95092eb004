// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

/** Schema settings of a connection: accepted and ignored. */
public class SchemaPolicy {

	public void setCreateClassAllowed(boolean allowed) {
	}

	public void setChangeClassAllowed(boolean allowed) {
	}

	public void setFieldAccessControlEnforced(boolean enforced) {
	}
}

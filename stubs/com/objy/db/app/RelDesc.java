// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

/** Common part of the relationship descriptors returned by `<field>_Relationship()`. */
class RelDesc {

	final String inverse;

	RelDesc(String inverse) {
		this.inverse = inverse;
	}
}

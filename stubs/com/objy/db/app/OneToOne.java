// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

/** Describes a relationship field; only the inverse name is used by the stand-in. */
public class OneToOne extends RelDesc {

	public OneToOne(String name, String targetClass, String inverse, byte a, byte b, boolean c, boolean d, byte e) {
		super(inverse);
	}
}

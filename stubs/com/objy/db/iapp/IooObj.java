// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.iapp;

import com.objy.db.app.ooId;

public interface IooObj {

	void cluster(Object o);

	ooId getOid();
}

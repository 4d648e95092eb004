// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

/** Marker for the object a Session uses to place new objects. */
public interface ClusterStrategy {
}

/*
 * Serializes, through tohdf5, each EntityBase the visitor reaches for the first time and gathers
 * the results in a set that getResultSet returns. Objects that are not an EntityBase are still
 * recorded as visited but add nothing to the set.
 */
package solvelor;

import com.objy.db.iapp.IooObj;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the serialized form of each entity reached.
 */
class hdf5Visitor extends SolvelorVisitor {

	private final Set<SerializedObject> result = new HashSet<SerializedObject>();

	@Override
	protected void visit(IooObj o) {
		if (o instanceof EntityBase)
			result.add(((EntityBase) o).tohdf5());
	}

	Set<SerializedObject> getResultSet() {
		return result;
	}
}

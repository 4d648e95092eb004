/*
 * Visitor that gathers the set of databases holding the objects it visits. include decides for
 * each object, and the HashSet keeps each database once however many visited objects it holds.
 */
package solvelor;

import com.objy.db.app.ooDBObj;
import com.objy.db.app.ooObj;
import com.objy.db.iapp.IooObj;

import java.util.HashSet;

/**
 * Collects the databases holding the objects reached (Resources and Responses
 * only when asked for).
 */
class DBVisitor extends SolvelorVisitor {

	private final DataContext context;
	private final boolean includeResources;
	private final boolean includeResponses;
	private final HashSet<ooDBObj> result = new HashSet<ooDBObj>();

	DBVisitor(DataContext ctx, boolean includeResources, boolean includeResponses) {
		this.context = ctx;
		this.includeResources = includeResources;
		this.includeResponses = includeResponses;
	}

	@Override
	protected boolean include(IooObj o) {
		// Resources and Responses follow the two flags, and every other object is included.
		if (o instanceof Resource)
			return includeResources;
		if (o instanceof Response)
			return includeResponses;
		return true;
	}

	@Override
	protected void visit(IooObj o) {
		// Each visit opens and commits its own transaction around the container lookup, and it
		// commits even if the lookup throws.
		context.beginTransaction();
		try {
			result.add(((ooObj) o).getContainer().getDB());
		} finally {
			context.commitTransaction();
		}
	}

	HashSet<ooDBObj> getResultSet() {
		return result;
	}
}

package solvelor;

import com.objy.db.iapp.IooObj;

import java.util.HashSet;
import java.util.Set;

/**
 * Walks the object graph. Each pushed object is recorded once; an EntityBase then
 * pushes what it links to through accept(visitor, followAllLinks).
 */
class SolvelorVisitor {

	private final Set<IooObj> visited = new HashSet<IooObj>();
	private final Set<IooObj> followed = new HashSet<IooObj>();

	/** Pushes o without following its optional links. */
	void push(IooObj o) {
		push(o, false);
	}

	void push(IooObj o, boolean followAllLinks) {
		if (o == null || !include(o))
			return;
		boolean isNew = visited.add(o);
		// an object first reached without its optional links is walked once more when they are asked for
		boolean follow = followAllLinks && followed.add(o);
		if (!isNew && !follow)
			return;
		if (isNew)
			visit(o);
		if (o instanceof EntityBase)
			((EntityBase) o).accept(this, followAllLinks);
	}

	/** Whether o is recorded and walked at all. */
	protected boolean include(IooObj o) {
		return true;
	}

	/** Called once for each object reached. */
	protected void visit(IooObj o) {
	}
}

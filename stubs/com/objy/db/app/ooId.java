// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import com.objy.db.ObjectNotFoundException;

import java.util.Arrays;

/** Object identifier #D-C-P-S (database, container, page, slot). */
public final class ooId implements Comparable<ooId> {

	private final long[] parts;

	ooId(long db, long cont, long page, long slot) {
		parts = new long[] { db, cont, page, slot };
	}

	static ooId parse(String s) {
		String[] p = (s.startsWith("#") ? s.substring(1) : s).split("-");
		try {
			if (p.length == 4)
				return new ooId(Long.parseLong(p[0]), Long.parseLong(p[1]), Long.parseLong(p[2]), Long.parseLong(p[3]));
		} catch (NumberFormatException e) {
			// fall through
		}
		throw new ObjectNotFoundException("Malformed object identifier " + s);
	}

	public String getStoreString() {
		return "#" + parts[0] + "-" + parts[1] + "-" + parts[2] + "-" + parts[3];
	}

	public String getString() {
		return getStoreString();
	}

	@Override
	public String toString() {
		return getStoreString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ooId && Arrays.equals(parts, ((ooId) o).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public int compareTo(ooId o) {
		return Arrays.compare(parts, o.parts);
	}
}

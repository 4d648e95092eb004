// Stand-in for Objectivity/DB (in-memory, not the real database).
package com.objy.db.app;

import java.util.ArrayList;
import java.util.List;

/** An autonomous partition; the stand-in federation has only its boot partition. */
public class ooAPObj {

	private final ooFDObj fd;
	private final String name;
	private final long number;
	private boolean online = true;

	ooAPObj(ooFDObj fd, String name, long number) {
		this.fd = fd;
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public long getNumber() {
		return number;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean value) {
		boolean old = online;
		online = value;
		Session.log(() -> online = old);
	}

	public boolean isAccessible() {
		return true;
	}

	/** The databases recorded as having an image in this partition. */
	public Iterator<ooDBObj> imagesContainedIn() {
		List<ooDBObj> result = new ArrayList<>();
		synchronized (ooObj.LOCK) {
			for (ooDBObj db : fd.dbs.values())
				if (db.images.containsKey(this))
					result.add(db);
		}
		return new Iterator<>(result);
	}
}

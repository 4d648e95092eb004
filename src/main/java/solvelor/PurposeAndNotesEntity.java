/*
 * Adds a purpose string to a timeline element and sets it during construction. The getter and the
 * setter each run inside transactionWrapped: the getter calls fetch before it reads the field, and
 * the setter calls markModified before it writes.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/** A timeline element with a stated purpose (Project, Experiment). */
public class PurposeAndNotesEntity extends TimelineElement {
	private String purpose;

	protected PurposeAndNotesEntity(ooObj scope, User owner, String purpose, DateTime start, DateTime end) {
		super(scope, owner, start, end);
		setPurpose(purpose);
	}

	public String getPurpose() {
		return transactionWrapped(new Callable<String>() { @Override public String call() throws Exception {
			fetch();
			return purpose;
		}});
	}

	public void setPurpose(final String value) {
		transactionWrapped(new Runnable() { @Override public void run() {
			markModified();
			purpose = value;
		}});
	}
}

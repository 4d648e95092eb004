/*
 * Stores the start and end as raw millis plus a zone id and rebuilds Joda DateTime values from
 * them on read. Getters call fetch and setters call markModified, each inside transactionWrapped.
 * validate and the start comparator both read these same fields back.
 */
package solvelor;

import com.objy.db.app.ooObj;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An entity spanning a start and an optional end time. Times are kept as
 * UTC millis plus the zone id, so the zone given by the caller is kept.
 */
public class TimelineElement extends AnnotatableEntityBase {
	private long startTime;
	private String startTimeZone; // null: no start time
	private long endTime;
	private String endTimeZone; // null: no end time

	protected TimelineElement(ooObj scope, User owner, DateTime start, DateTime end) {
		super(scope, owner);
		setStartTime(start);
		setEndTime(end);
	}

	/**
	 * Compares the raw stored millis, so an element with no start (stored as 0) sorts ahead of any
	 * element whose start is positive.
	 */
	public static Comparator<TimelineElement> startTimeComparator() {
		return new Comparator<TimelineElement>() {
			@Override
			public int compare(TimelineElement a, TimelineElement b) {
				return Long.compare(a.getStartMillis(), b.getStartMillis());
			}
		};
	}

	/**
	 * Returns the millis without their zone, so elements in different zones are ordered by
	 * instant.
	 */
	private long getStartMillis() {
		return transactionWrapped(new Callable<Long>() { @Override public Long call() throws Exception {
			fetch();
			return startTime;
		}});
	}

	public DateTime getStartTime() {
		return transactionWrapped(new Callable<DateTime>() { @Override public DateTime call() throws Exception {
			fetch();
			// A null zone id means there is no start. Otherwise the millis are rebuilt in the
			// saved zone, so 0 with Europe/Paris reads as 01:00 local.
			return startTimeZone == null ? null : new DateTime(startTime, DateTimeZone.forID(startTimeZone));
		}});
	}

	public DateTime getEndTime() {
		return transactionWrapped(new Callable<DateTime>() { @Override public DateTime call() throws Exception {
			fetch();
			return endTimeZone == null ? null : new DateTime(endTime, DateTimeZone.forID(endTimeZone));
		}});
	}

	/**
	 * The resulting Date keeps only the instant; the zone is lost.
	 */
	public Date getStartTimestamp() {
		DateTime t = getStartTime();
		return t == null ? null : t.toDate();
	}

	public Date getEndTimestamp() {
		DateTime t = getEndTime();
		return t == null ? null : t.toDate();
	}

	protected void setStartTime(final DateTime start) {
		transactionWrapped(new Runnable() { @Override public void run() {
			markModified();
			// Null stores 0 millis and a null zone. Absence is marked by the zone, not the millis,
			// so a real start at millis 0 still reads back as a start.
			startTime = start == null ? 0 : start.getMillis();
			startTimeZone = start == null ? null : start.getZone().getID();
		}});
	}

	protected void setEndTime(final DateTime end) {
		transactionWrapped(new Runnable() { @Override public void run() {
			markModified();
			endTime = end == null ? 0 : end.getMillis();
			endTimeZone = end == null ? null : end.getZone().getID();
		}});
	}

	@Override
	public ValidationResult validate() {
		return transactionWrapped(new Callable<ValidationResult>() { @Override public ValidationResult call() throws Exception {
			ValidationResult m = TimelineElement.super.validate();
			// A missing start is put under StartTime, while a missing end is allowed. isBefore is
			// strict, so an end equal to the start passes.
			DateTime start = getStartTime();
			DateTime end = getEndTime();
			if (start == null)
				m.put("StartTime", null);
			else if (end != null && end.isBefore(start))
				m.put("EndTime", end, "End time should not be before the start time");
			return m;
		}});
	}
}

package solvelor;

/**
 * Thrown when an insert is attempted while the local partition is offline.
 */
public class OfflineInsertException extends SolvelorException {

	/**
	 * Message is fixed; nothing about the failed insert is kept.
	 */
	public OfflineInsertException() {
		super("Cannot insert while offline.");
	}
}

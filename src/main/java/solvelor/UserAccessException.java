package solvelor;

/**
 * Thrown when the current user may not read or write an entity.
 */
public class UserAccessException extends Exception {

	public UserAccessException() {
		super("The current user does not have access to this object.");
	}
}

package solvelor;

/**
 * Thrown when a user cannot be authenticated.
 */
public class UserAuthenticationException extends Exception {

	public UserAuthenticationException(String message) {
		super(message);
	}
}

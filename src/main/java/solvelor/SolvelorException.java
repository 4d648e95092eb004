package solvelor;

/**
 * Base of the unchecked exceptions thrown by Solvelor.
 */
public class SolvelorException extends RuntimeException {

	public SolvelorException(String message) {
		super(message);
	}

	public SolvelorException(String message, Throwable cause) {
		super(message, cause);
	}
}

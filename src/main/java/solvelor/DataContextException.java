package solvelor;

/**
 * Thrown when the DataContext is used out of order (e.g. commit without a transaction).
 */
public class DataContextException extends SolvelorException {

	public DataContextException(String message) {
		super(message);
	}
}

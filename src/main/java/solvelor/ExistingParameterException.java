package solvelor;

/**
 * Thrown when adding a parameter whose key already exists.
 */
public class ExistingParameterException extends SolvelorException {

	private final String key;

	public ExistingParameterException(String message, String key) {
		super(message);
		this.key = key;
	}

	/**
	 * The key whose value already existed and was not replaced.
	 */
	public String getKey() {
		return key;
	}
}

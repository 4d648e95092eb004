package solvelor;

/**
 * Thrown when a property value is neither a String nor a byte[].
 */
public class PropertyConversionException extends SolvelorException {

	/**
	 * Message is fixed; the rejected value is not kept.
	 */
	public PropertyConversionException() {
		super("Property values must be a String or a byte[].");
	}
}

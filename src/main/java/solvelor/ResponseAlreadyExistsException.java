package solvelor;

/**
 * Thrown when an Epoch already has a Response for the given device.
 */
public class ResponseAlreadyExistsException extends SolvelorException {

	/**
	 * Only the message is kept; the device is not a separate field.
	 */
	public ResponseAlreadyExistsException(String message) {
		super(message);
	}
}

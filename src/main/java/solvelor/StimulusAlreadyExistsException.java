package solvelor;

/**
 * Thrown when an Epoch already has a Stimulus for the given device.
 */
public class StimulusAlreadyExistsException extends SolvelorException {

	public StimulusAlreadyExistsException(String message) {
		super(message);
	}
}

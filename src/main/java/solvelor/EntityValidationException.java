/*
 * Carries the message and the set of entities that failed validation, so a caller can read them
 * back after a refused commit.
 */
package solvelor;

import java.util.Set;

/**
 * Thrown at commit when modified entities fail validation.
 */
public class EntityValidationException extends SolvelorException {

	private final Set<? extends IEntityBase> invalid;

	public EntityValidationException(String message, Set<? extends IEntityBase> invalid) {
		super(message);
		this.invalid = invalid;
	}

	public Set<? extends IEntityBase> getInvalidEntities() {
		return invalid;
	}
}

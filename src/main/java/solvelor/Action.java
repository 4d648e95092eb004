package solvelor;

/**
 * An operation run on one object (see {@link AssociationSetManager}).
 */
interface Action<T> {
	void operate(T in);
}

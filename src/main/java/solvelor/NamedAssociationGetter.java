package solvelor;

/**
 * Looks up the object associated with a name.
 */
interface NamedAssociationGetter<T> {
	/**
	 * Subinterfaces may bind T to Iterable so one name yields several objects.
	 */
	T get(String name);
}

package solvelor;

/**
 * Gives the objects (of all users) associated with a name.
 */
interface NamedDistributedAssociationFunc<T> extends NamedAssociationGetter<Iterable<T>> {
}

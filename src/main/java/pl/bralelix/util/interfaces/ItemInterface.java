/*
 * Groups copying to P, a getPK key and a name into one item type.
 */
package pl.bralelix.util.interfaces;

public interface ItemInterface<K, P> extends Copyable<P>, Identified, Named {
}

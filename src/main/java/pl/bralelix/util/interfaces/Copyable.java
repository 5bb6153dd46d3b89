/*
 * Declares a copy method returning a C, for types also marked Cloneable.
 */
package pl.bralelix.util.interfaces;

public interface Copyable<C> extends Cloneable {

    public C copy();
}

/*
 * Lets an object expose a key of type K through getPK.
 */
package pl.bralelix.util.interfaces;

public interface Identified<K> {

    public K getPK();
}

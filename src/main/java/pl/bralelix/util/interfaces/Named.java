/*
 * Gives an object a String name, which NameComparator compares.
 */
package pl.bralelix.util.interfaces;

public interface Named {

	public String getName();
}

/*
 * Lets an object hold a list of children of type C, found by an Object id and added or removed one
 * at a time.
 */
package pl.bralelix.util.interfaces;

import java.util.List;

public interface Parental<C> {

    public List<C> getChildren();

    public C getChild(Object id);

    public void removeChild(C child);

    public void addChild(C child);

}

/*
 * Orders Named objects by passing their getName() strings to a shared StringComparator instance.
 */
package pl.bralelix.util.collections;

import java.util.Comparator;

import pl.bralelix.util.interfaces.Named;

public class NameComparator implements Comparator<Named> {
    private static final Comparator comparator = new StringComparator();

    @Override
    public int compare(Named o1, Named o2) {
        return comparator.compare(o1.getName(), o2.getName());
    }
}

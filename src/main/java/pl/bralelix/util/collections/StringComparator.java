/*
 * Orders strings lexicographically by char value via compareTo, so uppercase precedes lowercase
 * letters.
 */
package pl.bralelix.util.collections;

import java.util.Comparator;

/**
 * Orders strings alphabetically.
 */
public class StringComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        return o1.compareTo(o2);
    }
}

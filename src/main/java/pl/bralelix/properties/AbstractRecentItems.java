package pl.bralelix.properties;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Save recently used items.
 *
 * @param <K> Type of stored objects.
 */
public abstract class AbstractRecentItems<K> implements Serializable{

    /**
     * Key to property
     */
    private final String propertyKey;

    /**
     * Number of recent items
     */
    private final int size;

    /**
     * Values to hold
     */
    private List<K> items = new ArrayList<>();

    /**
     * Class to hold
     */
    private final Class clazz;

    /**
     * default size
     */
    private static final int DEFAULT_SIZE = 10;

    public AbstractRecentItems(String propertyKey, Class clazz) {
        this(propertyKey, clazz, DEFAULT_SIZE);
    }

    /**
     * Constructor of history
     *
     * @param propertyKey {@link #propertyKey }
     * @param clazz {@link #clazz }
     * @param size {@link #size }
     */
    public AbstractRecentItems(String propertyKey, Class clazz, int size) {
        this.propertyKey = propertyKey;
        this.size = size;
        this.clazz = clazz;
    }

    /**
     * Add new value to the list
     *
     * @param value Adding value
     */
    public void add(K value) {
        // An equal item already in the list is removed first, so each value appears only once and
        // re-adding it moves it to the front.
        if (items.contains(value)) {
            items.remove(value);
        }
        items.add(0, value);
        // The newest item sits at index 0, so trimming from the end drops the oldest entries until
        // at most size remain.
        while (items.size() > this.size) {
            removeLast();
        }
        // Every add rewrites the whole settings file.
        save();
    }

    /**
     * Remove last element from the list
     */
    private void removeLast() {
        items.remove(items.size() - 1);
    }

    /**
     * Clear history
     */
    public void clear() {
        items.clear();
        save();
    }

    /**
     * Get array of values
     *
     * @return Array of values
     */
    public K[] toArray() {
        // Array.newInstance gives an array of the runtime class, so the cast to K[] holds for
        // callers.
        K[] array = (K[]) Array.newInstance(clazz, Math.min(this.size, items.size()));
        return items.toArray(array);
    }

    public <K> void load() {
        items = AppUserSettings.getSettings().getArray(propertyKey, clazz, new ArrayList<K>());
    }

    /**
     * Returns false if writing fails; the property in memory has already been updated at that
     * point.
     */
    public synchronized Boolean save() {
        AppUserSettings p = AppUserSettings.getSettings();
        p.setArray(propertyKey, items, clazz);
        try {
            p.save();
            return true;
        } catch (IOException ex) {
            Logger .getLogger(AbstractRecentItems.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }

    }

}

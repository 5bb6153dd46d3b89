/*
 * Keeps a map whose entries also have a position: an ArrayList records key order and a Hashtable
 * holds the key-to-value mapping. Every change goes through both, so the list and the table hold
 * the same keys. Lookups by key use the table, while lookups by index go through the list first.
 * values() and entrySet() are snapshots built in list order, whereas keySet() exposes the table's
 * own keys.
 */
package pl.bralelix.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 
 * @param <K>
 * klucz
 * @param <V>
 * element
 */
public class HashList<K, V> implements Map<K, V>, Cloneable, Serializable {
    //<editor-fold defaultstate="collapsed" desc="parameters">

    private final ArrayList<K> keys = new ArrayList<K>();
    /**
     * As a Hashtable it rejects null keys and values with a NullPointerException. Its keys must
     * match the key list exactly, with each key held once.
     */
    private final Hashtable<K, V> values = new Hashtable<K, V>();

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="add">
    //metody dodajace   
    @Override
    public V put(K key, V value) {
        V oldValue = null;
        // A new key is appended at the end, while an existing key keeps its position. For example,
        // put(a,1), put(b,2), put(a,3) leaves the order a,b and returns 1.
        if (!containsKey(key)) {
            keys.add(key);
        } else {
            oldValue = values.get(key);
        }
        values.put(key, value);
        return oldValue;
    }

    /**
     * If the key already sits at index, only its value changes. Otherwise the old entry is removed
     * first, so index counts positions in the shortened list: keys a,b,c with put(a,v,2) give
     * b,c,a.
     */
    public void put(K key, V value, int index) {
        if (containsKey(key)) {
            int i = indexOf(key);
            if (i == index) {
                values.put(key, value);
                return;
            } else {
                remove(key);
            }
        }
        keys.add(index, key);
        values.put(key, value);
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="remove">	 
    @Deprecated
    @Override
    public V remove(Object key) {
        return removeByKey((K) key);
    }

    public V removeByKey(K key) {
        // A linear search of the key list; an absent key returns null and leaves both structures
        // untouched.
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        keys.remove(index);
        return values.remove(key);
    }

    @Deprecated
    public V remove(int index) {
        return removeByIndex(index);
    }

    public V removeByIndex(int index) {
        // getKey runs first, so a bad index throws IndexOutOfBoundsException before anything is
        // removed.
        V removed = values.remove(getKey(index));
        keys.remove(index);
        return removed;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="get">
    @Deprecated
    @Override
    public V get(Object key) {
        return getByKey((K) key);
    }

    public V getByKey(K key) {
        return values.get(key);
    }

    @Deprecated
    public V get(int index) {
        return getByIndex(index);
    }

    public V getByIndex(int index) {
        return values.get(getKey(index));
    }

    @Override
    public int size() {
        return keys.size();
    }

    public List<K> getKeys() {
        // This is the internal list itself, so callers must not modify it or the order and the
        // table fall out of step.
        return keys;
    }

    public List<V> getValues() {
        List<V> list = new ArrayList<V>();
        for (K pk : getKeys()) {
            list.add(get(pk));
        }
        return list;
    }

    public K getKey(int index) {
        return keys.get(index);
    }

    @Override
    public boolean isEmpty() {
        return keys.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    public int indexOf(Object key) {
        return keys.indexOf(key);
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="other stuff">    
    @Override
    public HashList<K, V> clone() {
        // Re-puts each key in order into a new instance; the value objects are shared, not copied.
        HashList<K, V> clone = new HashList<K, V>();
        for (K pk : getKeys()) {
            clone.put(pk, get(pk));
        }
        return clone;
    }

    @Override
    public boolean containsValue(Object value) {
        return values.containsValue(value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Keys are appended in the order m's entry set yields; keys already present keep their
        // place.
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        keys.clear();
        values.clear();
    }

    @Deprecated
    @Override
    public Set<K> keySet() {
        // The Hashtable's key set does not follow the list order.
        return values.keySet();
    }

    @Override
    public Collection<V> values() {
        // A read-only snapshot; later changes to this map don't show in it.
        return Collections.unmodifiableList(getValues());
    }

    /**
     * @return The entries in the order of the list; the set cannot be changed.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        LinkedHashMap<K, V> ordered = new LinkedHashMap<K, V>();
        for (K pk : getKeys()) {
            ordered.put(pk, get(pk));
        }
        return Collections.unmodifiableMap(ordered).entrySet();
    }

    @Override
    public boolean equals(Object obj) {
        try {
            // Only the exact same class matches. A null obj makes getClass throw, and the catch
            // logs that at SEVERE before returning false.
            if (obj.getClass() != getClass()) {
                return false;
            }
            HashList<?, ?> other = (HashList<?, ?>) obj;
            // Order counts, so the same entries in a different order are not equal.
            return keys.equals(other.keys) && values.equals(other.values);
        } catch (Exception ex) {
            Logger.getLogger(HashList.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes both the list and the table, which keeps it consistent with equals.
        hash = 13 * hash + Objects.hashCode(this.keys);
        hash = 13 * hash + Objects.hashCode(this.values);
        return hash;
    }

    //</editor-fold >
}

/*
 * Holds a key and a value, and orders entries by key alone.
 */
package util;

public class Entry<V> implements Comparable<Entry<V>> {

    public Comparable key;
    public V value;

    public Entry(Comparable k, V v) {
        key = k;
        value = v;
    }
    
    public int compareTo(Entry<V> obj) {
        // The value plays no part, so entries with equal keys compare as 0.
        return key.compareTo(obj.key);
    }
    
    @Override
    public String toString() {
        return getClass().getName()+"("+key+","+value+")";
    }

}

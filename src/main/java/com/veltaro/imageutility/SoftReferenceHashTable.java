/*
 * Maps keys to values through soft references, so the garbage collector may reclaim values under
 * memory pressure, and a reclaimed value then reads as absent.
 */
package com.veltaro.imageutility;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftReferenceHashTable<K, V> {
    Hashtable<K, SoftReference<V>> _table = new Hashtable<K, SoftReference<V>>();

    /**
     * Returns the value previously stored under the key, or null if there was none or it was
     * already reclaimed.
     */
    public V put(K key, V value) {
        SoftReference<V> oldRef = _table.put(key, new SoftReference<V>(value));
        if (oldRef == null)
            return null;
        return oldRef.get();
    }

    public V get(K key) {
        V ret;
        SoftReference<V> val = _table.get(key);
        if (val == null)
            ret = null;
        else {
            // A cleared reference yields null, and the stale entry is removed so later lookups
            // skip it.
            ret = val.get();
            if (ret == null)
                _table.remove(key);
        }
        return ret;
    }

    public V remove(K key) {
        SoftReference<V> ret = _table.remove(key);
        if (ret == null)
            return null;
        else
            return ret.get();
    }
}

package com.melvolin.esiatalk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic nested {@link Map}-like data structure with three keys.
 *
 * @see NestedMap
 */
public class NestedNestedMaps<Key, Value> extends NestedMap<Map<Key, Value>> {
    /**
     * Returns the value to which the specified keys
     * are mapped, or {@code null} if this map contains no mapping for the keys.
     *
     * @param key1 first dimension of key
     * @param key2 second dimension of key
     * @param key3 third dimension of key
     * @return the value
     */
    public synchronized Value get(String key1, String key2, Key key3) {
        // A null inner map means no key3 has been stored under this key1 and key2 pair.
        Map<Key, Value> data2 = get(key1, key2);
        if (data2 == null) {
            return null;
        }
        // Null also when key3 is present but mapped to null.
        return data2.get(key3);
    }

    /**
     * Puts the value to the specified key1, key2 and key3.
     *
     * @param key1      first dimension of key
     * @param key2      second dimension of key
     * @param key3      third dimension of key
     * @param value  the value
     */
    public synchronized void put(String key1, String key2, Key key3, Value value) {
        Map <Key, Value> data2 = get(key1, key2);
        if (data2 == null) {
            // The inner map is created on the first put for a key1 and key2 pair.
            data2 = new HashMap<>();
            put(key1, key2, data2);
        }
        data2.put(key3, value);
    }

    /**
     * Removes the mapping for the key from this map if present.
     *
     * @param key1 first dimension of key
     * @param key2 second dimension of key
     * @param key3 third dimension of key
     * @return the previous value associated with {@code key}, or
     *         {@code null} if there was no mapping for {@code key}.
     *         (A {@code null} return can also indicate that the map
     *         previously associated {@code null} with {@code key}.)
     */
    public synchronized Value remove(String key1, String key2, Key key3) {
        Map<Key, Value> data2 = get(key1, key2);
        if (data2 == null) {
            return null;
        }
        Value old = data2.remove(key3);
        // The inner map is dropped once its last key3 is gone, so get(key1, key2) gives null
        // rather than an empty map, and the next put creates a fresh one.
        if (data2.isEmpty()) {
            remove(key1, key2);
        }
        return old;
    }
}

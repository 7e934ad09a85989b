package com.melvolin.esiatalk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic nested {@link Map}-like data structure with two keys.
 *
 * @see NestedNestedMaps
 */
public class NestedMap<T> {

    private final Map<String, Map<String, T>> map = new HashMap<>();

    /**
     * Returns the value for the keys, or {@code null} if there is none.
     */
    public synchronized T get(String first, String second) {
        Map<String, T> nested = map.get(first);
        if (nested == null) {
            return null;
        }
        return nested.get(second);
    }

    public synchronized void put(String first, String second, T value) {
        Map<String, T> nested = map.get(first);
        if (nested == null) {
            nested = new HashMap<>();
            map.put(first, nested);
        }
        nested.put(second, value);
    }

    /**
     * Removes and returns the value for the keys; an emptied inner map is dropped.
     */
    public synchronized T remove(String first, String second) {
        Map<String, T> nested = map.get(first);
        if (nested == null) {
            return null;
        }
        T value = nested.remove(second);
        if (nested.isEmpty()) {
            map.remove(first);
        }
        return value;
    }

    /**
     * A copy of the values stored under the first key; empty when there are none.
     */
    public synchronized Map<String, T> getNested(String first) {
        Map<String, T> nested = map.get(first);
        if (nested == null) {
            return Collections.emptyMap();
        }
        return new HashMap<>(nested);
    }

    /**
     * A copy of all values.
     */
    public synchronized Collection<T> values() {
        Collection<T> values = new ArrayList<>();
        for (Map<String, T> nested : map.values()) {
            values.addAll(nested.values());
        }
        return values;
    }

    public synchronized void clear(String first) {
        map.remove(first);
    }

    public synchronized void clear() {
        map.clear();
    }
}

package com.obvovan.mfc.mfcpcontrol.mib;

import java.util.HashMap;

/**
 * HashMap whose putMap returns the map, so constant maps can be built in one expression.
 */
public class HashMapEx<K, V> extends HashMap<K, V> {
    public HashMapEx<K, V> putMap(K key, V value) {
        put(key, value);
        return this;
    }
}

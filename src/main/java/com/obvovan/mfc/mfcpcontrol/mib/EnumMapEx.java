package com.obvovan.mfc.mfcpcontrol.mib;

import java.util.EnumMap;
import java.util.Map;

/**
 * EnumMap from constants to raw MIB values, with a reverse lookup and the constant that stands for
 * an unknown value.
 */
public class EnumMapEx<E extends Enum<E>, V> extends EnumMap<E, V> {
    private final E unknown;

    public EnumMapEx(Class<E> keyType, E unknown) {
        super(keyType);
        this.unknown = unknown;
    }

    public E getUNKNOWN() {
        return unknown;
    }

    /**
     * Returns this map typed by the value put, so a chain that starts from
     * {@code new EnumMapEx<>(type, unknown)} (where V is not yet known) ends typed by its values.
     */
    @SuppressWarnings("unchecked")
    public <T extends V> EnumMapEx<E, T> putMap(E key, T value) {
        put(key, value);
        return (EnumMapEx<E, T>) this;
    }

    /**
     * The constant mapped to value (the lowest ordinal when several are), or null when none is.
     */
    public E valueOf(V value) {
        for (Map.Entry<E, V> en : entrySet()) {
            V v = en.getValue();
            if (v == null ? value == null : v.equals(value)) {
                return en.getKey();
            }
        }
        return null;
    }
}

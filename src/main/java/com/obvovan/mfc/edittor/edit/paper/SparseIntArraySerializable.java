package com.obvovan.mfc.edittor.edit.paper;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Serializable int-to-int map kept sorted by key, like SparseIntArray. Paper sizes use it for
 * exact pixel counts per dpi. Once writeProtect is called it can no longer be changed, so shared
 * tables stay as defined.
 */
public class SparseIntArraySerializable implements Serializable {

    private static final long serialVersionUID = 1L;

    private int[] keys = new int[0];
    private int[] values = new int[0];
    private boolean writeProtected = false;

    /**
     * Returns 0 when the key has no entry.
     */
    public int get(int key) {
        return get(key, 0);
    }

    public int get(int key, int valueIfKeyNotFound) {
        final int i = Arrays.binarySearch(keys, key);
        return i >= 0 ? values[i] : valueIfKeyNotFound;
    }

    /**
     * Adds or replaces the entry for key. Keys need not come in order.
     */
    public void append(int key, int value) {
        if (writeProtected) {
            throw new UnsupportedOperationException("write protected");
        }
        int i = Arrays.binarySearch(keys, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        final int size = keys.length;
        final int[] newKeys = new int[size + 1];
        final int[] newValues = new int[size + 1];
        System.arraycopy(keys, 0, newKeys, 0, i);
        System.arraycopy(values, 0, newValues, 0, i);
        newKeys[i] = key;
        newValues[i] = value;
        System.arraycopy(keys, i, newKeys, i + 1, size - i);
        System.arraycopy(values, i, newValues, i + 1, size - i);
        keys = newKeys;
        values = newValues;
    }

    /**
     * append that returns this, for building tables in one expression.
     */
    public SparseIntArraySerializable appendAnd(int key, int value) {
        append(key, value);
        return this;
    }

    /**
     * Makes every later append throw UnsupportedOperationException.
     */
    public SparseIntArraySerializable writeProtect() {
        writeProtected = true;
        return this;
    }

    public int size() {
        return keys.length;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}

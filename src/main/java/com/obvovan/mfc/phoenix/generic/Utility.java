package com.obvovan.mfc.phoenix.generic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the phoenix XML models.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Tells whether an item is wanted by {@link #findAll}.
     */
    public interface Checker<T> {
        boolean check(T item);
    }

    /**
     * An item with a name and a bdi:type attribute.
     */
    public interface NameBdiTypeInterface<T> extends StringNameChecker.StringNameInterface {
        T getType();
    }

    /**
     * Returns null for the given null marker, so org.json's put leaves the key out.
     */
    public static Integer numOrNull(final int value, final int nullValue) {
        return value == nullValue ? null : value;
    }

    /**
     * The constant whose toString() equals the given name, or the default when none does.
     */
    public static <E extends Enum<E>> E enumNameValueOf(final E[] values, final String name, final E defaultValue) {
        if (name == null) {
            return defaultValue;
        }
        for (E value : values) {
            if (name.equals(value.toString())) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Every item the checker accepts, in list order (null items are skipped).
     */
    public static <T> List<T> findAll(final List<T> list, final Checker<? super T> checker) {
        final List<T> found = new ArrayList<>();
        for (T item : list) {
            if (item != null && checker.check(item)) {
                found.add(item);
            }
        }
        return found;
    }

    /**
     * A deep copy made by serializing and reading back.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T serializableCopy(final T obj) throws ClassNotFoundException {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("serializable copy failed", e);
        }
    }

    public static boolean safeEquals(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

/*
 * Small null-handling helpers: or returns the first non-null argument, or null when there are none
 * or all are null, and nonNull returns its second argument only when the first is null.
 */
package com.obvovan.mfc.brprint_usb.v2.annotations;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class Uty {

    @SafeVarargs
    public static <T> T or(final T... objects) {
        if (objects == null || objects.length < 1) {
            return null;
        }

        for (T obj : objects) {
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    public static void ignoreResult(boolean success, final String message) {
        return;
    }

    public static <T> T nonNull(T t0, T tElse) {
        if (t0 == null) {
            return tElse;
        }
        return t0;
    }
}

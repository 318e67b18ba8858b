package com.obvovan.mfc.edittor.preview;

/**
 * Argument checks with Guava's contract: each hands the work to com.google.common.base.Preconditions.
 * The app's other Preconditions classes extend this one, so static imports of them work too.
 */
public class Preconditions {

    protected Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }

    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }

    public static int checkElementIndex(int index, int size) {
        return com.google.common.base.Preconditions.checkElementIndex(index, size);
    }

    public static int checkElementIndex(int index, int size, String desc) {
        return com.google.common.base.Preconditions.checkElementIndex(index, size, desc);
    }
}

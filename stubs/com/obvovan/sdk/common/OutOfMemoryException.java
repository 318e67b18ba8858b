/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common;

/** A page could not be rendered for want of memory. */
public class OutOfMemoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public OutOfMemoryException() {
    }

    public OutOfMemoryException(String message) {
        super(message);
    }
}

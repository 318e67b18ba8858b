/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket;

/** A job's parameters do not fit the device. */
public class InvalidJobParametersException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidJobParametersException(String message) {
        super(message);
    }
}

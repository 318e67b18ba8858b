package com.obvovan.mfc.mfcpcontrol.exception;

/**
 * Thrown when a MIB value has a type or form that the requested conversion does not support.
 */
public class MibControlUnsupportedOperationException extends MibControlException {

	public MibControlUnsupportedOperationException() {
		super();
	}

	public MibControlUnsupportedOperationException(String message) {
		super(message);
	}

	public MibControlUnsupportedOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}

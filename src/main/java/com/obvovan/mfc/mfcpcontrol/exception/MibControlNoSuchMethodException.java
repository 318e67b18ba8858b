package com.obvovan.mfc.mfcpcontrol.exception;

/**
 * Thrown when something a MIB access needs is not there to ask (no node name, no address).
 */
public class MibControlNoSuchMethodException extends MibControlException {

	public MibControlNoSuchMethodException() {
		super();
	}

	public MibControlNoSuchMethodException(String message) {
		super(message);
	}

	public MibControlNoSuchMethodException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked IOException that can also carry an OID string and an InetAddress, set by setters that
 * return this so they can be chained after the constructor in a throw statement.
 */
package com.obvovan.mfc.mfcpcontrol.exception;

import java.io.IOException;
import java.net.InetAddress;

public class MibControlException extends IOException {

	private InetAddress inetAddress;

	private String oidString;

	public MibControlException() {
		super();
	}

	public MibControlException(String message, Throwable cause) {
		super(message, cause);
	}

	public MibControlException(String message) {
		super(message);
	}

	public MibControlException setOidString(String oidString) {
		this.oidString = oidString;
		return this;
	}

	public MibControlException setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
		return this;
	}

	@Override
	public String getMessage() {
		// Appends " OID[...]" only when an OID was set; otherwise the plain message is returned.
		if(oidString != null) {
			return super.getMessage() + " OID[" + oidString + "]";
		} else {
			return super.getMessage();
		}
	}
}

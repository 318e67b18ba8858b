/*
 * Holds a value whose layout is not interpreted. After the parent class reads its part of the
 * buffer, every remaining byte is kept raw and printed as hex by toString.
 */
package com.obvovan.mfc.mfcpcontrol.mib.brim;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.nio.ByteBuffer;

public class BrIMValueUndefined extends BrIMValueCanDisplay {

	private byte[] value = new byte[0];

	BrIMValueUndefined setValue(byte[] value) {
		this.value = value.clone();
		return this;
	}

	@Override/* package */BrIMValueUndefined load(BrIMValueList ml, ByteBuffer buf) throws MibControlException {

		super.load(ml, buf);

		// Takes everything from the current position up to the limit, which leaves the buffer at
		// its limit. An empty remainder yields an empty array.
		int remaining = buf.limit() - buf.position();
		byte[] dst = new byte[remaining];
		buf.get(dst);
		setValue(dst);

		return this;
	}

	@Override
	public String toString() {
		String superString = super.toString();
		String valueString = byteToString(value);

		return TOSTRING_WRAP(BrIMValueUndefined.class, this, superString + ", value=[" + valueString + "]");
	}

	private String byteToString(byte[] value) {
		StringBuffer wtr = new StringBuffer();
		for (int i = 0, imax = value.length; i < imax; ++i) {
			// Masking with 0xFF prints a byte of -1 as 0xFF rather than as a sign-extended value.
			// Every byte is followed by a comma, the last one included.
			wtr.append(String.format("0x%02X,", Integer.valueOf(value[i] & 0xFF)));
		}
		return wtr.toString();
	}
}

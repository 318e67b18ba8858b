package com.obvovan.mfc.mfcpcontrol.mib.brim;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.nio.ByteBuffer;

/**
 *	<p>
 *	Value holding a percentage read as a 4-byte int.
 *	</p>
 */
public class BrIMValuePercent extends BrIMValueCanDisplay {

	@Override
	public String toString( ) {
		final String parent = super.toString( );
		final int percent = getPercent( );
		return TOSTRING_WRAP( BrIMValuePercent.class, this, parent + ", percent=" + percent);
	}

	public int getPercent( ) {
		return percent;
	}

	/**
	 * Returns this so load can return the result directly.
	 */
	BrIMValuePercent setPercent( final int percent) {
		this.percent = percent;
		return this;
	}

	@Override
	BrIMValuePercent load( final BrIMValueList list, final ByteBuffer buffer) throws MibControlException
	{
		super.load( list, buffer);
		// Reads 4 bytes in the buffer's byte order, so 00 00 00 4b gives 75. No range check is
		// made, so any int is stored as read.
		return setPercent( buffer.getInt( ));
	}

	/** Percentage read from the first 4 bytes; -1 until loaded. */
	private int percent = -1;
}

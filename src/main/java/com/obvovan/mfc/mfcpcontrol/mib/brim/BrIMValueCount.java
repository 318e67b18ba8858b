package com.obvovan.mfc.mfcpcontrol.mib.brim;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.nio.ByteBuffer;

/**
 *	<p>
 *	Value holding a count read as a 4-byte int.
 *	</p>
 */
public  class BrIMValueCount  extends BrIMValueCanDisplay {

	@Override
	public String toString() {
		final String parent = super.toString( );
		final int count = getCount( );
		return TOSTRING_WRAP( BrIMValueCount.class, this, parent + ", count=" + count);
	}

	///////////////////////////////////////////////////////////////////////


	/** Count read from the first 4 bytes; -1 until loaded. */
	private  int       count = -1;

	public int getCount( ) {
		return count;
	}

	/**
	 * Returns this so load can return the result directly.
	 */
	BrIMValueCount setCount( final int counter)
	{
		this.count = counter;
		return this;
	}

	@Override
	BrIMValueCount load( final BrIMValueList list, final ByteBuffer buffer) throws MibControlException
	{
		super.load( list, buffer);
		// Reads 4 bytes in the buffer's byte order after super.load, so data 00 00 01 2c gives
		// 300. An entry shorter than 4 bytes throws BufferUnderflowException.
		return setCount( buffer.getInt( ));
	}
}

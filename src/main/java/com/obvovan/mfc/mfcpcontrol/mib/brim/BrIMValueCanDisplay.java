package com.obvovan.mfc.mfcpcontrol.mib.brim;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.nio.ByteBuffer;

/**
 *	<p>
 *	Base of the values in a maintenance record list: the record id and whether the device lets the
 *	value be shown. Subclasses read their data in load.
 *	</p>
 */
public abstract class BrIMValueCanDisplay {

	/** Record id; -1 until set. */
	private int id = -1;
	private boolean canDisplay = false;

	public int getId( ) {
		return id;
	}

	public boolean isCanDisplay( ) {
		return canDisplay;
	}

	BrIMValueCanDisplay setId( final int id) {
		this.id = id;
		return this;
	}

	BrIMValueCanDisplay setCanDisplay( final boolean canDisplay) {
		this.canDisplay = canDisplay;
		return this;
	}

	/**
	 *	<p>
	 *	Reads this value from the record's data. The base reads nothing.
	 *	@param list the list being filled
	 *	@param buffer the record's data only
	 *	</p>
	 */
	BrIMValueCanDisplay load( final BrIMValueList list, final ByteBuffer buffer) throws MibControlException {
		return this;
	}

	@Override
	public String toString( ) {
		return String.format( "id=0x%02X, canDisplay=%b", id, canDisplay);
	}

	/**
	 *	<p>
	 *	Wraps a toString body in the class name, e.g. "BrIMValueCount{id=0x00, ...}".
	 *	</p>
	 */
	protected static String TOSTRING_WRAP( final Class< ?> clazz, final Object self, final String body) {
		return clazz.getSimpleName( ) + "{" + body + "}";
	}
}

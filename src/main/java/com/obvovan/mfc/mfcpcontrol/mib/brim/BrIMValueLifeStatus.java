package com.obvovan.mfc.mfcpcontrol.mib.brim;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 *	<p>
 *	Value holding a life status read as a 4-byte int code.
 *	</p>
 */
public class BrIMValueLifeStatus extends BrIMValueCanDisplay {

	/** The statuses this value can take; a code of none of them reads as UNKNOWN. */
	private final List< LifeStatus> statuses;
	private LifeStatus value = LifeStatus.UNKNOWN;

	public BrIMValueLifeStatus( ) {
		this( Arrays.asList( LifeStatus.values( )));
	}

	public BrIMValueLifeStatus( final List< LifeStatus> list) {
		this.statuses = list;
	}

	public LifeStatus getValue( ) {
		return value;
	}

	BrIMValueLifeStatus setValue( final LifeStatus value) {
		this.value = value;
		return this;
	}

	@Override
	BrIMValueLifeStatus load( final BrIMValueList list, final ByteBuffer buffer) throws MibControlException {
		super.load( list, buffer);
		final int code = buffer.getInt( );
		for ( final LifeStatus status : statuses) {
			if ( status.getMibValue( ) == code) {
				return setValue( status);
			}
		}
		return setValue( LifeStatus.UNKNOWN);
	}

	@Override
	public String toString( ) {
		final String parent = super.toString( );
		return TOSTRING_WRAP( BrIMValueLifeStatus.class, this, parent + ", value=" + value);
	}
}

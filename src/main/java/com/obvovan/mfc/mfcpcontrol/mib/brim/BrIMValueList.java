package com.obvovan.mfc.mfcpcontrol.mib.brim;

import java.util.ArrayList;
import java.util.List;

/**
 *	<p>
 *	Values parsed from a maintenance octet string (see {@link BrIMValueAdapter#getBrIMValueList}),
 *	with the raw bytes they came from so the list can be stored and parsed again.
 *	</p>
 */
public class BrIMValueList extends ArrayList< BrIMValueCanDisplay> {

	private final byte[] rawByteArray;

	public BrIMValueList( ) {
		this( new byte[ 0]);
	}

	public BrIMValueList( final byte[] rawByteArray) {
		this.rawByteArray = rawByteArray.clone( );
	}

	public byte[] getRawByteArray( ) {
		return rawByteArray.clone( );
	}

	/**
	 *	<p>
	 *	The values of class clazz (subclasses included), in list order.
	 *	@param canDisplayOnly true to keep only values the device lets be shown
	 *	</p>
	 */
	public < T extends BrIMValueCanDisplay> List< T> subList( final Class< T> clazz, final boolean canDisplayOnly) {
		final List< T> ret = new ArrayList< T>( );
		for ( final BrIMValueCanDisplay value : this) {
			if ( clazz.isInstance( value) && ( !canDisplayOnly || value.isCanDisplay( ))) {
				ret.add( clazz.cast( value));
			}
		}
		return ret;
	}
}

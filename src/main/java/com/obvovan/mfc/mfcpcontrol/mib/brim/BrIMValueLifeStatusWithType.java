package com.obvovan.mfc.mfcpcontrol.mib.brim;

import java.util.List;

/**
 *	<p>Life status value whose type is resolved from its id.
 *	</p>
 */
public class BrIMValueLifeStatusWithType< TYPE extends Enum< TYPE>> extends BrIMValueLifeStatus {

	public TYPE getType( ) {
		return type;
	}
	BrIMValueLifeStatusWithType< TYPE> setType( final TYPE argument) {
		this.type = argument;
		return this;
	}

	/**
	 *	<p>
	 *	@see  BrIMValueLifeStatus#BrIMValueLifeStatus()
	 *	</p>
	 */
	public BrIMValueLifeStatusWithType( final Id2EnumMap< TYPE> map) {
		ID2TYPE= map;
		// Starts as the map's unknown value so getType has a value before setId runs.
		this.type = map.getUnknown( );
	}
	/**
	 *	<p>
	 *	@see  BrIMValueLifeStatus#BrIMValueLifeStatus( List)
	 *	</p>
	 */
	public BrIMValueLifeStatusWithType( final Id2EnumMap< TYPE> map, final List< LifeStatus> list) {
		// The list goes to BrIMValueLifeStatus, and the map and type are then set the same way as
		// in the other constructor.
		super(list);
		ID2TYPE= map;
		this.type = map.getUnknown( );
	}

	@Override
	BrIMValueLifeStatusWithType< TYPE> setId( final int id) {
		super.setId( id);
		// The type is re-resolved on every setId. An id missing from the map gives the map's
		// unknown value rather than keeping an earlier type.
		setType( ID2TYPE.get( id));
		return this;
	}

	@Override
	public String toString( ) {
		final String parent=  super.toString( );
		final String type=  String.valueOf( getType( ));
		return TOSTRING_WRAP( BrIMValueLifeStatusWithType.class, this, parent + ", type=" + type);
	}

	/** Maps the id to its type. */
	private final Id2EnumMap< TYPE> ID2TYPE;
	/** Type resolved from the id; the map's unknown value until set. */
	private TYPE type;

}

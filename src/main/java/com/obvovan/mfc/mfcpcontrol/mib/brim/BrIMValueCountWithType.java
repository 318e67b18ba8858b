package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 *	<p>Count value whose type is resolved from its id.
 *	</p>
 */
public class BrIMValueCountWithType< TYPE extends Enum< TYPE>>  extends BrIMValueCount {
	public TYPE getType( ) {
		return type;
	}
	BrIMValueCountWithType< TYPE> setType( final TYPE type) {
		this.type = type;
		return this;
	}


	// controls /////////////////////////////////
	//
	BrIMValueCountWithType( final Id2EnumMap< TYPE> map) {
		ID2TYPE=  map;
		// Starts as the map's unknown value so getType has a value before setId runs.
		this.type = map.getUnknown( );
	}

	@Override
	BrIMValueCountWithType< TYPE> setId( final int id) {
		super.setId( id);
		// The type follows the id on every setId. An id missing from the map gives the map's
		// unknown value.
		setType( ID2TYPE.get( id));
		return this;
	}

	// overrides ////////////////////////////////
	//
	@Override
	public String toString( ) {
		final String parent=  super.toString( );
		final String type=  String.valueOf( getType( ));
		return TOSTRING_WRAP( BrIMValueCountWithType.class, this, parent + ", type=" + type);
	}

	/** Maps the id to its type. */
	private final Id2EnumMap< TYPE> ID2TYPE;
	/** Type resolved from the id; the map's unknown value until set. */
	private TYPE type;

}

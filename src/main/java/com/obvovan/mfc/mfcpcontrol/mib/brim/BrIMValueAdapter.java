/*
 * Turns an octet string fetched by a parent adapter into a BrIMValueList. getValue lets
 * parentAdapter fetch the raw bytes, then getBrIMValueList walks them entry by entry. Each entry's
 * one-byte id selects a LocalValueFactory constant through PARSE_MAP. That constant's
 * createInstance builds the typed value, and parse sets its id and display flag before the value
 * loads itself from a buffer limited to that entry's bytes. Many constants hold their own
 * id-to-enum map and pass it to the value they create, so the same id also resolves a colour or
 * kit type; ids not in PARSE_MAP fall back to Undefined.
 */
package com.obvovan.mfc.mfcpcontrol.mib.brim;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.mib.MibPortAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterArgs;
import com.obvovan.mfc.mfcpcontrol.mib.MibValueAdapterUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 *	<p>
 *	Value adapter for "Brother IM" data, parsed from an octet string into a {@link BrIMValueList}.
 *	</p>
 */
public class BrIMValueAdapter implements MibValueAdapter< BrIMValueList> {

	/**
	 *	<p>
	 *	@param parent Parent adapter that fetches the raw octet string.
	 *	</p>
	 */
	public BrIMValueAdapter( MibValueAdapterUtil.OctetStringAdapter parent)
	{
		// Kept for the adapter's lifetime; every getValue call asks this parent for fresh bytes.
		this.parentAdapter = parent;
	}

	/**
	 *	<p>
	 *	Uses a default OctetStringAdapter as parent.
	 *	</p>
	 */
	public BrIMValueAdapter( )
	{
		// Each adapter built this way gets its own new OctetStringAdapter instead of sharing one.
		this( new MibValueAdapterUtil.OctetStringAdapter( ));
	}

	/**
	 * Source of the raw octet string that getBrIMValueList parses.
	 */
	private final MibValueAdapterUtil.OctetStringAdapter parentAdapter;

	// private transients //////////////////////////////

	/**
	 *	<p>
	 *	Factories creating the value instance for each BrIM id.<br>
	 *	Undefined is the fallback for ids that are not mapped.
	 *	</p>
	 */
	private enum LocalValueFactory
	{
		/**
		 * Has no body of its own, so it uses the enum-level createInstance that returns a
		 * BrIMValueUndefined; PARSE_MAP returns this constant for any id it does not contain.
		 */
		Undefined,
		PageCounter    { BrIMValues.PageCounter   createInstance() {  return new  BrIMValues.PageCounter(); } },
		DrumCount      {
			// The map lives in the constant body, so it is built once and the same instance is
			// handed to every DrumCount created here. It resolves the entry id to a colour, with
			// CMYK.UNKNOWN for ids it lacks: id 0x74 is routed to DrumCount by PARSE_MAP and maps
			// here to Magenta.
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
				.putAnd( 0x11, CMYK.SingleDrum)
				.putAnd( 0x73, CMYK.Cyan)
				.putAnd( 0x74, CMYK.Magenta )
				.putAnd( 0x75, CMYK.Yellow )
				.putAnd( 0x7e, CMYK.Black      );
			// Returns a new value on every call, so entries parsed from one input never share a
			// value object.
			BrIMValueCanDisplay  createInstance() {  return new   BrIMValues.DrumCount( ID2CMYK); };
		},
		TonerInk       {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
				.putAnd( 0x31, CMYK.Black )
				.putAnd( 0x32, CMYK.Cyan)
				.putAnd( 0x33, CMYK.Magenta )
				.putAnd( 0x34, CMYK.Yellow);
			@Override
            BrIMValueCanDisplay  createInstance() {  return new   BrIMValues.TonerInk( ID2CMYK); };
		},
		Pfkit      {
			// Despite the field name, this map yields PFKTYPE rather than a colour. Each of its
			// six ids is also routed to Pfkit in PARSE_MAP; for example, 0x66 gives PFKitMP.
			private final Id2EnumMap< PFKTYPE> ID2CMYK = new Id2EnumMap<PFKTYPE>( PFKTYPE.UNKNOWN)
				.putAnd( 0x35 , PFKTYPE.PFKit1)
				.putAnd( 0x36 , PFKTYPE.PFKit2 )
				.putAnd( 0x37 , PFKTYPE.PFKit3 )
				.putAnd( 0x64 , PFKTYPE.PFKit4 )
				.putAnd( 0x66 , PFKTYPE.PFKitMP )
				.putAnd( 0x91 , PFKTYPE.PFKit5 )
				;
			BrIMValueCanDisplay  createInstance() {  return new   BrIMValues.PFKit( ID2CMYK); };
		},
		DrumLife       {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0x41, CMYK.SingleDrum)
					.putAnd( 0x79, CMYK.Cyan)
					.putAnd( 0x7a, CMYK.Magenta )
					.putAnd( 0x7b, CMYK.Yellow )
					.putAnd( 0x80, CMYK.Black)
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.DrumLife( ID2CMYK); }
		},
		OilBottle      { BrIMValues.OilBottle  createInstance() {  return new   BrIMValues.OilBottle(); } },
		FCRoller       { BrIMValues.FCRoller   createInstance() {  return new   BrIMValues.FCRoller(); } },
		OPCbelt        { BrIMValues.OPCbelt    createInstance() {  return new   BrIMValues.OPCbelt(); } },
		FuserUnit      { BrIMValues.FuserUnit  createInstance() {  return new   BrIMValues.FuserUnit(); } },
		WasteTonerPack { BrIMValues.WasteTonerPack createInstance() {  return new   BrIMValues.WasteTonerPack(); } },
		Kkit           {
			// Ids 0x56, 0x57 and 0x61 all reach Kkit through PARSE_MAP, and this map then tells
			// the three kit types apart.
			private final Id2EnumMap< KKTYPE> ID2CMYK = new Id2EnumMap<KKTYPE>( KKTYPE.UNKNOWN)
					.putAnd( 0x56, KKTYPE.Kkit120)
					.putAnd( 0x57, KKTYPE.Kkit240)
					.putAnd( 0x61, KKTYPE.Kkit60)
					;
			BrIMValues.Kkit  createInstance() {  return new   BrIMValues.Kkit( ID2CMYK); }
		},
		TransferDrum   { BrIMValues.TransferDrum  createInstance() {  return new   BrIMValues.TransferDrum(); } },
		StackerFull    { BrIMValues.StackerFull   createInstance() {  return new   BrIMValues.StackerFull(); } },
		OilPad         { BrIMValues.OilPad        createInstance() {  return new   BrIMValues.OilPad(); } },
		ScanerUnit     { BrIMValues.ScanerUnit    createInstance() {  return new   BrIMValues.ScanerUnit(); } },
		DrumUnit       {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0x63, CMYK.SingleDrum)
					.putAnd( 0x76, CMYK.Cyan)
					.putAnd( 0x77, CMYK.Magenta )
					.putAnd( 0x78, CMYK.Yellow )
					.putAnd( 0x7f, CMYK.Black)
					;
			BrIMValues.DrumUnit   createInstance() {  return new   BrIMValues.DrumUnit( ID2CMYK); }
		},
		TransferUnit   { BrIMValues.TransferUnit  createInstance() {  return new   BrIMValues.TransferUnit(); } },
		LaserUnit      { BrIMValues.LaserUnit     createInstance() {  return new   BrIMValues.LaserUnit(); } },
		BeltUnit       { BrIMValues.BeltUnit      createInstance() {  return new   BrIMValues.BeltUnit(); } },
		BeltLife       { BrIMValues.BeltLife      createInstance() {  return new   BrIMValues.BeltLife(); } },
		FuserLife      { BrIMValues.FuserLife     createInstance() {  return new   BrIMValues.FuserLife(); } },
		LaserLife      { BrIMValues.LaserLife     createInstance() {  return new   BrIMValues.LaserLife(); } },
		PFLife         {
			// Each id here is routed to PFLife by PARSE_MAP; for example, 0x90 resolves to
			// PF5Life.
			private final Id2EnumMap< PFLTYPE> ID2CMYK = new Id2EnumMap<PFLTYPE>( PFLTYPE.UNKNOWN)
					.putAnd( 0x6c , PFLTYPE.PFMpLife )
					.putAnd( 0x6d , PFLTYPE.PF1Life )
					.putAnd( 0x6e , PFLTYPE.PF2Life )
					.putAnd( 0x7c , PFLTYPE.PF3Life )
					.putAnd( 0x7d , PFLTYPE.PF4Life )
					.putAnd( 0x90 , PFLTYPE.PF5Life )
					;
			BrIMValues.PFLife     createInstance() {  return new   BrIMValues.PFLife(ID2CMYK); }
		},
		TonerInkLifeMPS {
			// Same id range as PARSE_MAP's TonerInkLifeMPS entries (0x6f to 0x72), with 0x6f
			// resolving to Black.
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0x6f, CMYK.Black  )
					.putAnd( 0x70, CMYK.Cyan )
					.putAnd( 0x71, CMYK.Magenta )
					.putAnd( 0x72, CMYK.Yellow )
					;
			BrIMValues.TonerInkLifeMPS createInstance() {  return new   BrIMValues.TonerInkLifeMPS( ID2CMYK); }
		},
		TonerInkLife   {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0x81, CMYK.Black)
					.putAnd( 0x82, CMYK.Cyan )
					.putAnd( 0x83, CMYK.Magenta )
					.putAnd( 0x84, CMYK.Yellow  )
					;
			BrIMValues.TonerInkLife  createInstance() {  return new   BrIMValues.TonerInkLife( ID2CMYK); }
		},
		WasteTonerInk  { BrIMValues.WasteTonerInk createInstance() {  return new   BrIMValues.WasteTonerInk(); } },
		TonerInkLowLevel {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0x86, CMYK.Black)
					.putAnd( 0x87, CMYK.Cyan )
					.putAnd( 0x88, CMYK.Magenta )
					.putAnd( 0x89, CMYK.Yellow  )
					;
			BrIMValues.TonerInkLowLevel  createInstance() {  return new   BrIMValues.TonerInkLowLevel( ID2CMYK); }
		},
		CartridgeLife  {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xa5, CMYK.Black)
					.putAnd( 0xa6, CMYK.Cyan )
					.putAnd( 0xa7, CMYK.Magenta )
					.putAnd( 0xa8, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.CartridgeLife( ID2CMYK); }
		},
		SubTankLife    {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xa9, CMYK.Black)
					.putAnd( 0xaa, CMYK.Cyan )
					.putAnd( 0xab, CMYK.Magenta )
					.putAnd( 0xac, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.SubTankLife( ID2CMYK); }
		},
		ISOLifePageCount {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xb0, CMYK.Black)
					.putAnd( 0xb1, CMYK.Cyan )
					.putAnd( 0xb2, CMYK.Magenta )
					.putAnd( 0xb3, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.ISOLifePageCount( ID2CMYK); }
		},
		CoverageLifePageCount {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xb4, CMYK.Black)
					.putAnd( 0xb5, CMYK.Cyan )
					.putAnd( 0xb6, CMYK.Magenta )
					.putAnd( 0xb7, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.CoverageLifePageCount( ID2CMYK); }
		},
		ISOCartridgeMaxPageCount {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xb8, CMYK.Black)
					.putAnd( 0xb9, CMYK.Cyan )
					.putAnd( 0xba, CMYK.Magenta )
					.putAnd( 0xbb, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.ISOCartridgeMaxPageCount( ID2CMYK); }
		},
		CoverageCartridgeMaxPageCount {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xbc, CMYK.Black)
					.putAnd( 0xbd, CMYK.Cyan )
					.putAnd( 0xbe, CMYK.Magenta )
					.putAnd( 0xbf, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.CoverageCartridgeMaxPageCount( ID2CMYK); }
		},
		CartridgeLifeSub  {
			private final Id2EnumMap< CMYK> ID2CMYK = new Id2EnumMap<CMYK>( CMYK.UNKNOWN)
					.putAnd( 0xd0, CMYK.Black)
					.putAnd( 0xd1, CMYK.Cyan )
					.putAnd( 0xd2, CMYK.Magenta )
					.putAnd( 0xd3, CMYK.Yellow  )
					;
			BrIMValueCanDisplay   createInstance() {  return new   BrIMValues.CartridgeLifeSub( ID2CMYK); }
		}
		/**
		 * Default factory, used only by Undefined, because every other constant overrides it; the
		 * overrides with narrower return types still satisfy this signature.
		 */
		; BrIMValueCanDisplay              createInstance() {return new BrIMValueUndefined(); };
		  /**
		   * Shared by all constants. setId runs before load so that typed values can resolve their
		   * type from the id first. The list passed in holds only the entries parsed before this
		   * one, because the caller adds this value after parse returns. The result is whatever
		   * load returns.
		   */
		  BrIMValueCanDisplay parse( final BrIMValueList list, final int id, final boolean canDisplay, final ByteBuffer data) throws MibControlException {
			final BrIMValueCanDisplay value = createInstance();
			value.setId( id );
			value.setCanDisplay( canDisplay );
			return value.load( list, data );
		};
	}

	/** static maps */
	private   final static Id2EnumMap< LocalValueFactory> PARSE_MAP
			 = new Id2EnumMap<LocalValueFactory>( LocalValueFactory.Undefined)
			.putAnd( 0x0000, LocalValueFactory.PageCounter)
			.putAnd( 0x0011, LocalValueFactory.DrumCount )
			.putAnd( 0x0031, LocalValueFactory.TonerInk )
			.putAnd( 0x0032, LocalValueFactory.TonerInk )
			.putAnd( 0x0033, LocalValueFactory.TonerInk )
			.putAnd( 0x0034, LocalValueFactory.TonerInk )
			.putAnd( 0x0035, LocalValueFactory.Pfkit )
			.putAnd( 0x0036, LocalValueFactory.Pfkit )
			.putAnd( 0x0037, LocalValueFactory.Pfkit )
			.putAnd( 0x0041, LocalValueFactory.DrumLife )
			.putAnd( 0x0051, LocalValueFactory.OilBottle )
			.putAnd( 0x0052, LocalValueFactory.FCRoller )
			.putAnd( 0x0053, LocalValueFactory.OPCbelt )
			.putAnd( 0x0054, LocalValueFactory.FuserUnit )
			.putAnd( 0x0055, LocalValueFactory.WasteTonerPack )
			.putAnd( 0x0056, LocalValueFactory.Kkit )
			.putAnd( 0x0057, LocalValueFactory.Kkit )
			.putAnd( 0x0058, LocalValueFactory.TransferDrum)
			.putAnd( 0x0059, LocalValueFactory.StackerFull)
			.putAnd( 0x0060, LocalValueFactory.OilPad)
			.putAnd( 0x0061, LocalValueFactory.Kkit)
			.putAnd( 0x0062, LocalValueFactory.ScanerUnit)
			.putAnd( 0x0063, LocalValueFactory.DrumUnit)
			.putAnd( 0x0064, LocalValueFactory.Pfkit)
			.putAnd( 0x0065, LocalValueFactory.TransferUnit)
			.putAnd( 0x0066, LocalValueFactory.Pfkit)
			.putAnd( 0x0067, LocalValueFactory.LaserUnit)
			.putAnd( 0x0068, LocalValueFactory.BeltUnit)
			.putAnd( 0x0069, LocalValueFactory.BeltLife)
			.putAnd( 0x006a, LocalValueFactory.FuserLife)
			.putAnd( 0x006b, LocalValueFactory.LaserLife)
			.putAnd( 0x006c, LocalValueFactory.PFLife)
			.putAnd( 0x006d, LocalValueFactory.PFLife)
			.putAnd( 0x006e, LocalValueFactory.PFLife)
			.putAnd( 0x006f, LocalValueFactory.TonerInkLifeMPS)
			.putAnd( 0x0070, LocalValueFactory.TonerInkLifeMPS)
			.putAnd( 0x0071, LocalValueFactory.TonerInkLifeMPS)
			.putAnd( 0x0072, LocalValueFactory.TonerInkLifeMPS)
			.putAnd( 0x0073, LocalValueFactory.DrumCount)
			.putAnd( 0x0074, LocalValueFactory.DrumCount)
			.putAnd( 0x0075, LocalValueFactory.DrumCount)
			.putAnd( 0x0076, LocalValueFactory.DrumUnit)
			.putAnd( 0x0077, LocalValueFactory.DrumUnit)
			.putAnd( 0x0078, LocalValueFactory.DrumUnit)
			.putAnd( 0x0079, LocalValueFactory.DrumLife)
			.putAnd( 0x007a, LocalValueFactory.DrumLife)
			.putAnd( 0x007b, LocalValueFactory.DrumLife)
			.putAnd( 0x007c, LocalValueFactory.PFLife)
			.putAnd( 0x007d, LocalValueFactory.PFLife)
			.putAnd( 0x007e, LocalValueFactory.DrumCount)
			.putAnd( 0x007f, LocalValueFactory.DrumUnit)
			.putAnd( 0x0080, LocalValueFactory.DrumLife)
			.putAnd( 0x0081, LocalValueFactory.TonerInkLife)
			.putAnd( 0x0082, LocalValueFactory.TonerInkLife)
			.putAnd( 0x0083, LocalValueFactory.TonerInkLife)
			.putAnd( 0x0084, LocalValueFactory.TonerInkLife)
			.putAnd( 0x0085, LocalValueFactory.WasteTonerInk)
			.putAnd( 0x0086, LocalValueFactory.TonerInkLowLevel)
			.putAnd( 0x0087, LocalValueFactory.TonerInkLowLevel)
			.putAnd( 0x0088, LocalValueFactory.TonerInkLowLevel)
			.putAnd( 0x0089, LocalValueFactory.TonerInkLowLevel)
			.putAnd( 0x0090, LocalValueFactory.PFLife)
			.putAnd( 0x0091, LocalValueFactory.Pfkit)
			.putAnd( 0x00a5, LocalValueFactory.CartridgeLife)
			.putAnd( 0x00a6, LocalValueFactory.CartridgeLife)
			.putAnd( 0x00a7, LocalValueFactory.CartridgeLife)
			.putAnd( 0x00a8, LocalValueFactory.CartridgeLife)
			.putAnd( 0x00a9, LocalValueFactory.SubTankLife)
			.putAnd( 0x00aa, LocalValueFactory.SubTankLife)
			.putAnd( 0x00ab, LocalValueFactory.SubTankLife)
			.putAnd( 0x00ac, LocalValueFactory.SubTankLife)
			.putAnd( 0x00b0, LocalValueFactory.ISOLifePageCount)
			.putAnd( 0x00b1, LocalValueFactory.ISOLifePageCount)
			.putAnd( 0x00b2, LocalValueFactory.ISOLifePageCount)
			.putAnd( 0x00b3, LocalValueFactory.ISOLifePageCount)
			.putAnd( 0x00b4, LocalValueFactory.CoverageLifePageCount)
			.putAnd( 0x00b5, LocalValueFactory.CoverageLifePageCount)
			.putAnd( 0x00b6, LocalValueFactory.CoverageLifePageCount)
			.putAnd( 0x00b7, LocalValueFactory.CoverageLifePageCount)
			.putAnd( 0x00b8, LocalValueFactory.ISOCartridgeMaxPageCount)
			.putAnd( 0x00b9, LocalValueFactory.ISOCartridgeMaxPageCount)
			.putAnd( 0x00ba, LocalValueFactory.ISOCartridgeMaxPageCount)
			.putAnd( 0x00bb, LocalValueFactory.ISOCartridgeMaxPageCount)
			.putAnd( 0x00bc, LocalValueFactory.CoverageCartridgeMaxPageCount)
			.putAnd( 0x00bd, LocalValueFactory.CoverageCartridgeMaxPageCount)
			.putAnd( 0x00be, LocalValueFactory.CoverageCartridgeMaxPageCount)
			.putAnd( 0x00bf, LocalValueFactory.CoverageCartridgeMaxPageCount)
			.putAnd( 0x00d0, LocalValueFactory.CartridgeLifeSub)
			.putAnd( 0x00d1, LocalValueFactory.CartridgeLifeSub)
			.putAnd( 0x00d2, LocalValueFactory.CartridgeLifeSub)
			.putAnd( 0x00d3, LocalValueFactory.CartridgeLifeSub)
			;

	// overrides //////////////////////////////

	/**
	 *	<p>
	 *	Fetches the raw bytes through the parent adapter and parses them.
	 *	</p>
	 */
	@Override
	public BrIMValueList getValue( final MibPortAdapter portAdapter, final MibValueAdapterArgs args) throws MibControlException {
		// Exceptions from the parent fetch propagate unchanged; only the parsing step wraps
		// runtime errors.
		return getBrIMValueList( parentAdapter.getValue( portAdapter, args));
	}

	// implements //////////////////////////////

	/**
	 *	<p>
	 *	Parses a sequence of (id, canDisplay, length, data) entries, terminated by id 0xff or end of input.
	 *	@param input Source data
	 *	</p>
	 */
	public static BrIMValueList getBrIMValueList( byte[] input ) throws MibControlException
	{
		// The buffer wraps the caller's array without copying it and starts in big-endian order,
		// so multi-byte reads in the entry views are big-endian too.
		final ByteBuffer data = ByteBuffer.wrap( input);
		BrIMValueList output = new BrIMValueList(input);

		try {
			// Stops at the 0xff terminator or when the bytes run out, so input without a
			// terminator still parses.
			while( data.hasRemaining() )
			{
				// Masking makes the byte unsigned (0 to 255), so 0xff compares equal to 0x00ff
				// rather than to -1.
				final int id = data.get() & 0x00ff;
				if( id == 0x00ff ) // Terminator
					break;
				// Any nonzero flag byte counts as displayable.
				final boolean canDisplay = data.get() != 0 ;
				// The length is unsigned, so each entry carries 0 to 255 data bytes. For input 31
				// 01 04 00 00 00 32 ff: id 0x31 goes to TonerInk, canDisplay is true, the length
				// is 4, a getInt on the view would read 50, and the next loop reads 0xff and
				// stops.
				final int dataLength= 0x00ff & (int)data.get();
				// view of this entry's data range only
				final ByteBuffer inpd =  ByteBuffer.wrap( data.array( ), data.position( ), dataLength );
				// Copies the outer buffer's byte order so the view reads integers the same way.
				inpd.order( data.order( ) );
				((Buffer) data).position( data.position( ) + dataLength );
				// Unmapped ids get Undefined, so unknown entries are kept in the list rather than
				// dropped.
				BrIMValueCanDisplay value = PARSE_MAP.get( id ).parse( output, id, canDisplay, inpd );
				output.add( value );
			}
		} catch( final RuntimeException ex ) {
			// Covers underflow from a truncated header, a bad length, and runtime errors inside
			// load. The whole parse then fails and no partial list is returned.
			throw new MibControlException( BrIMValueAdapter.class.getSimpleName( ) + ":unknown err", ex );
		}
		// Holds one value per entry, in input order, up to the terminator or the end of the data.
		return output;
	}

}

/*
 * Gives each kind of maintenance record its own class, so a BrIMValueList can be filtered by kind
 * with subList(clazz, canDisplayOnly). The untyped kinds have only the implicit no-argument
 * constructor. The typed kinds are built with an Id2EnumMap that ties a record id to a colour,
 * tray or kit, and any id not put in that map gives the enum's UNKNOWN. The holder itself cannot
 * be instantiated.
 */
package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 *	<p>
 *	The value class of each kind of maintenance record (chosen by id in {@link BrIMValueAdapter}).
 *	A record is read by its family: a unit or supply state as a {@link LifeStatus}, a life as a
 *	percent, a count as a number of pages; the typed ones also say which colour, tray or kit.
 *	</p>
 */
public final class BrIMValues {

	/**
	 * Private, so BrIMValues is only a namespace for the nested classes.
	 */
	private BrIMValues( ) {
	}

	/**
	 * Only its class tells it apart from other counts, so subList(PageCounter.class, false) picks
	 * out just these records.
	 */
	public static class PageCounter extends BrIMValueCount {
	}

	/**
	 * The implicit constructor calls BrIMValueLifeStatus(), which accepts every LifeStatus
	 * constant, so load maps a code of 1 to Low_Near and a code of 7, which no constant has, to
	 * UNKNOWN.
	 */
	public static class OilBottle extends BrIMValueLifeStatus {
	}

	public static class FCRoller extends BrIMValueLifeStatus {
	}

	public static class OPCbelt extends BrIMValueLifeStatus {
	}

	public static class FuserUnit extends BrIMValueLifeStatus {
	}

	public static class WasteTonerPack extends BrIMValueLifeStatus {
	}

	public static class TransferDrum extends BrIMValueLifeStatus {
	}

	public static class StackerFull extends BrIMValueLifeStatus {
	}

	public static class OilPad extends BrIMValueLifeStatus {
	}

	public static class ScanerUnit extends BrIMValueLifeStatus {
	}

	public static class TransferUnit extends BrIMValueLifeStatus {
	}

	public static class LaserUnit extends BrIMValueLifeStatus {
	}

	public static class BeltUnit extends BrIMValueLifeStatus {
	}

	public static class WasteTonerInk extends BrIMValueLifeStatus {
	}

	/**
	 * Percent kinds with no type; the class alone says which life the value is.
	 */
	public static class BeltLife extends BrIMValuePercent {
	}

	public static class FuserLife extends BrIMValuePercent {
	}

	public static class LaserLife extends BrIMValuePercent {
	}

	/**
	 * Package-private, so only code in this package can build a typed value; the map handed to the
	 * superclass turns a record id into a CMYK colour, and unmapped ids give CMYK.UNKNOWN.
	 */
	public static class DrumCount extends BrIMValueCountWithType< CMYK> {
		DrumCount( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class TonerInk extends BrIMValueLifeStatusWithType< CMYK> {
		TonerInk( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	/**
	 * Its map turns a record id into a PFKTYPE, i.e. one of trays 1 to 5 or the multi-purpose
	 * tray, and any other id into PFKTYPE.UNKNOWN.
	 */
	public static class PFKit extends BrIMValueLifeStatusWithType< PFKTYPE> {
		PFKit( final Id2EnumMap< PFKTYPE> map) {
			super( map);
		}
	}

	public static class DrumLife extends BrIMValuePercentWithType< CMYK> {
		DrumLife( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	/**
	 * Its map turns a record id into one of the three kit sizes, and any other id into
	 * KKTYPE.UNKNOWN.
	 */
	public static class Kkit extends BrIMValueLifeStatusWithType< KKTYPE> {
		Kkit( final Id2EnumMap< KKTYPE> map) {
			super( map);
		}
	}

	public static class DrumUnit extends BrIMValueLifeStatusWithType< CMYK> {
		DrumUnit( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	/**
	 * Uses PFLTYPE rather than PFKTYPE, so feeder lives and feed kits are keyed by different enums
	 * even for the same tray.
	 */
	public static class PFLife extends BrIMValuePercentWithType< PFLTYPE> {
		PFLife( final Id2EnumMap< PFLTYPE> map) {
			super( map);
		}
	}

	public static class TonerInkLifeMPS extends BrIMValuePercentWithType< CMYK> {
		TonerInkLifeMPS( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class TonerInkLife extends BrIMValuePercentWithType< CMYK> {
		TonerInkLife( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class TonerInkLowLevel extends BrIMValueLifeStatusWithType< CMYK> {
		TonerInkLowLevel( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class CartridgeLife extends BrIMValuePercentWithType< CMYK> {
		CartridgeLife( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class SubTankLife extends BrIMValuePercentWithType< CMYK> {
		SubTankLife( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class ISOLifePageCount extends BrIMValueCountWithType< CMYK> {
		ISOLifePageCount( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class CoverageLifePageCount extends BrIMValueCountWithType< CMYK> {
		CoverageLifePageCount( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class ISOCartridgeMaxPageCount extends BrIMValueCountWithType< CMYK> {
		ISOCartridgeMaxPageCount( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class CoverageCartridgeMaxPageCount extends BrIMValueCountWithType< CMYK> {
		CoverageCartridgeMaxPageCount( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}

	public static class CartridgeLifeSub extends BrIMValuePercentWithType< CMYK> {
		CartridgeLifeSub( final Id2EnumMap< CMYK> map) {
			super( map);
		}
	}
}

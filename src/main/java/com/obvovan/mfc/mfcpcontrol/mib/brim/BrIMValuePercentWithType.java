/*
 * Extends a percent value with an enum type that is looked up from the value's id through an
 * Id2EnumMap. The type starts as the map's unknown entry.
 */
package com.obvovan.mfc.mfcpcontrol.mib.brim;

public class BrIMValuePercentWithType<TYPE extends Enum<TYPE>> extends BrIMValuePercent {

	private final Id2EnumMap<TYPE> ID2TYPE;

	private TYPE type;

	public TYPE getType() {
		return type;
	}

	BrIMValuePercentWithType<TYPE> setType(TYPE type) {
		this.type = type;
		return this;
	}

	BrIMValuePercentWithType(Id2EnumMap<TYPE> id2enumClazz) {
		this.ID2TYPE = id2enumClazz;
		this.type = ID2TYPE.getUnknown();
	}

	@Override
	BrIMValuePercentWithType<TYPE> setId(int notNullId) {
		super.setId(notNullId);
		// Derives the type again from the new id each time setId runs.
		setType(ID2TYPE.get(notNullId));
		return this;
	}

	@Override
	public String toString() {
		String superString = super.toString();
		String typeString = String.valueOf(getType());

		return TOSTRING_WRAP(BrIMValuePercentWithType.class, this, superString + ", type=" + typeString);
	}
}

package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 * State of a supply or unit as the maintenance data codes it. UNKNOWN stands for any code not
 * listed here.
 */
public enum LifeStatus {
	OK_Full(0),
	Low_Near(1),
	NoUnit_NoCartridge(2),
	UNKNOWN(-1),
	;

	private final int mibValue;

	LifeStatus(int mibValue) {
		this.mibValue = mibValue;
	}

	public int getMibValue() {
		return mibValue;
	}
}

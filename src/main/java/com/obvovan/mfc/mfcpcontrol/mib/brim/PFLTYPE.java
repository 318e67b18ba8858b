package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 * Which paper feeder's life a maintenance value is about (multi-purpose tray, tray 1 to 5).
 */
public enum PFLTYPE {
	UNKNOWN,
	PFMpLife,
	PF1Life,
	PF2Life,
	PF3Life,
	PF4Life,
	PF5Life,
}

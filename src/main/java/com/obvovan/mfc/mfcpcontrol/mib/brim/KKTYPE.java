package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 * Which maintenance kit a value is about, by its rated life.
 */
public enum KKTYPE {
	UNKNOWN,
	Kkit60,
	Kkit120,
	Kkit240,
}

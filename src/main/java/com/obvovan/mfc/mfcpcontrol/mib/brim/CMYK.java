package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 * Colour a supply belongs to. SingleDrum is the one drum of a device that has no drum per colour.
 * The names match the colorant names the printer MIB reports, compared ignoring case.
 */
public enum CMYK {
	UNKNOWN,
	Black,
	Cyan,
	Magenta,
	Yellow,
	SingleDrum,
}

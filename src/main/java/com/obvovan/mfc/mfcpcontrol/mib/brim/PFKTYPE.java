package com.obvovan.mfc.mfcpcontrol.mib.brim;

/**
 * Which paper-feed kit a maintenance value is about (tray 1 to 5, or the multi-purpose tray).
 */
public enum PFKTYPE {
	UNKNOWN,
	PFKit1,
	PFKit2,
	PFKit3,
	PFKit4,
	PFKit5,
	PFKitMP,
}

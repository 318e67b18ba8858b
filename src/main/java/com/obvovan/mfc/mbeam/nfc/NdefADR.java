package com.obvovan.mfc.mbeam.nfc;

/**
 * Auxiliary Data Record: a record an Ac record links to a carrier as extra data (Ni, Di, V).
 */
public abstract class NdefADR extends NdefBase {
}

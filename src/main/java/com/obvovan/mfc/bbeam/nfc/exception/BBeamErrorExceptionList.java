package com.obvovan.mfc.bbeam.nfc.exception;

import java.util.ArrayList;

/**
 * Error TLVs of a B-Beam response, in arrival order.
 */
public class BBeamErrorExceptionList extends ArrayList<BBeamErrorException> {
}

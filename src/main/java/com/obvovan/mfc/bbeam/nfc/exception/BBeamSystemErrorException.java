package com.obvovan.mfc.bbeam.nfc.exception;

/**
 * System error TLV (type 0x100) of the B-Beam reply.
 */
public class BBeamSystemErrorException extends BBeamErrorException {

    public BBeamSystemErrorException(int errorCode) {
        super(errorCode);
    }
}

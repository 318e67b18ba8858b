package com.obvovan.mfc.bbeam.nfc.exception;

/**
 * Error TLV of an unknown family (types 0x104 to 0x1FF) in the B-Beam reply.
 */
public class BBeamUnknownErrorException extends BBeamErrorException {

    public BBeamUnknownErrorException(int errorCode) {
        super(errorCode);
    }
}

package com.obvovan.mfc.bbeam.nfc.exception;

/**
 * The received message is not a B-Beam response.
 */
public class BBeamWrongResponseException extends BBeamException {

    public BBeamWrongResponseException(String detailMessage) {
        super(detailMessage);
    }
}

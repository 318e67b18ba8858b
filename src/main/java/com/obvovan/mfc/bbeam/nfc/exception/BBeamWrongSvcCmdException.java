package com.obvovan.mfc.bbeam.nfc.exception;

/**
 * The B-Beam response's service command is not a success code.
 */
public class BBeamWrongSvcCmdException extends BBeamException {

    public BBeamWrongSvcCmdException(String detailMessage) {
        super(detailMessage);
    }
}

package com.obvovan.mfc.bbeam.nfc.exception;

import com.obvovan.mfc.bbeam.nfc.NdefBBeam;
import com.obvovan.mfc.handover.HandOverException;

/**
 * The B-Beam reply refuses the request or is not usable. Carries the reply when known.
 */
public class BBeamException extends HandOverException {

    private NdefBBeam ndefBBeam = null;

    public BBeamException() {
        super();
    }

    public BBeamException(String detailMessage) {
        super(detailMessage);
    }

    public NdefBBeam getNdefBBeam() {
        return ndefBBeam;
    }

    /**
     * Returns this so it can be chained onto the constructor in a throw statement.
     */
    public BBeamException setNdefBBeam(NdefBBeam ndefBBeam) {
        this.ndefBBeam = ndefBBeam;
        return this;
    }
}

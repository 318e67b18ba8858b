package com.obvovan.mfc.bbeam.nfc.exception;

import com.obvovan.mfc.bbeam.nfc.NwInfo;

/**
 * A network entry of the B-Beam response has neither an IP address nor a node name.
 */
public class BBeamWrongNwInfoException extends BBeamException {

    private NwInfo nwInfo = null;
    private int index0 = -1;

    public BBeamWrongNwInfoException(String detailMessage) {
        super(detailMessage);
    }

    public NwInfo getNwInfo() {
        return nwInfo;
    }

    public BBeamWrongNwInfoException setNwInfo(NwInfo nwInfo) {
        this.nwInfo = nwInfo;
        return this;
    }

    /**
     * Zero-based position of the entry in the response's list.
     */
    public int getIndex0() {
        return index0;
    }

    public BBeamWrongNwInfoException setIndex0(int index0) {
        this.index0 = index0;
        return this;
    }
}

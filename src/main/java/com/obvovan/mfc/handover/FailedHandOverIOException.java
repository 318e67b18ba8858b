/*
 * Marks a handover that tried its candidates and failed, and carries extra detail for the caller.
 * Both setters return the exception itself so they can be chained before throwing. The list starts
 * empty and a null list is refused, so getNdefCDRList never returns null.
 */
package com.obvovan.mfc.handover;

import com.obvovan.mfc.mbeam.nfc.NdefCDR;
import com.obvovan.mfc.mbeam.nfc.NdefList;

public class FailedHandOverIOException extends HandOverIOException {

    private NdefList<NdefCDR> ndefCDRList = new NdefList<NdefCDR>();
    private boolean causeSkippedP2p = false;

    public FailedHandOverIOException() {
    }

    public FailedHandOverIOException(String message) {
        super(message);
    }

    // methods definition

    public FailedHandOverIOException setNdefCDRList(NdefList<NdefCDR> ndefCDRList) {
        if (ndefCDRList == null) {
            throw new NullPointerException("ndefCDRList");
        }
        this.ndefCDRList = ndefCDRList;
        return this;
    }

    public NdefList<NdefCDR> getNdefCDRList() {
        return ndefCDRList;
    }

    public FailedHandOverIOException setCauseSkippedP2p(boolean causingSkipP2p) {
        this.causeSkippedP2p = causingSkipP2p;
        return this;
    }

    public boolean isCauseSkippedP2p() {
        return causeSkippedP2p;
    }
}

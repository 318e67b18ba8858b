package com.obvovan.mfc.bbeam.nfc;

import java.util.ArrayList;

/**
 * Network entries of a B-Beam message, in message order.
 */
public class NwInfoList extends ArrayList<NwInfo> {

    /**
     * Appends the entry and returns this list.
     */
    public NwInfoList addNwInfo(NwInfo nwInfo) {
        add(nwInfo);
        return this;
    }
}

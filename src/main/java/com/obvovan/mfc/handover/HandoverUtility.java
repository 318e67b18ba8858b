package com.obvovan.mfc.handover;

import android.content.Context;
import android.nfc.NfcAdapter;

public class HandoverUtility {

    /**
     * True when the device has NFC and it is switched on.
     */
    public static boolean isNfcEnable(Context context) {
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }
}

/*
 * Static helpers for NFC handover: an OS level check, pulling a printer model name out of a
 * handover event's NDEF records, and an IPv4 text check; they share no state.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.os.Build;

import com.obvovan.mfc.bbeam.nfc.NdefBBeam;
import com.obvovan.mfc.handover.HoEvent;
import com.obvovan.mfc.handover.MBeamHoEvent;
import com.obvovan.mfc.mbeam.nfc.NdefADR;
import com.obvovan.mfc.mbeam.nfc.NdefCDR;
import com.obvovan.mfc.mbeam.nfc.NdefDiRecord;
import com.obvovan.mfc.mbeam.nfc.NdefHsRecord;
import com.obvovan.mfc.mbeam.nfc.NdefList;
import com.google.api.client.repackaged.com.google.common.base.Strings;

public class NfcUtility {
    /**
     * Record ids are the NwType constant names, for example "INFRASTRUCTURE".
     */
    public static final String BBEAM_INFRA_NI_RECORD_ID = NdefBBeam.NwType.INFRASTRUCTURE.name();
    public static final String BBEAM_WIDI_NI_RECORD_ID = NdefBBeam.NwType.WIFIDIRECT.name();
    public static final String BBEAM_ADHOC_NI_RECORD_ID = NdefBBeam.NwType.ADHOC.name();

    public static boolean isEasySetupSupportOs() {
        // JELLY_BEAN_MR1 is API level 17; older releases report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Scans each CDR in prior order, then its ADR list, reading the model name of every Di record
     * until one is non-empty, and both loops then stop. Non-MBeam events, a missing Hs record or
     * an empty CDR list give "". If no name is non-empty, the value read last is returned.
     */
    public static String getModelFromNfc(HoEvent hoEvent) {
        String modelNfc = "";
        if (hoEvent instanceof MBeamHoEvent) {
            NdefHsRecord ndefHsRecord = ((MBeamHoEvent)hoEvent).getNdefHs();
            if (ndefHsRecord == null) return "";
            NdefList<NdefCDR> ndefCDRList = ndefHsRecord.getNdefCDRListPriorCC();
            if (ndefCDRList == null || ndefCDRList.size() <= 0) return "";
            for (NdefCDR ndefCDR : ndefCDRList) {
                NdefList<NdefADR> adrList = ndefCDR.getAuxiliaryDataReferenceList();
                if (adrList == null || adrList.size() == 0) continue;
                for (int count=0; count<adrList.size(); count++) {
                    NdefADR ndefADR = adrList.get(count);
                    if (ndefADR instanceof NdefDiRecord) {
                        NdefDiRecord ndefDiRecord = (NdefDiRecord) ndefADR;
                        modelNfc = ndefDiRecord.getModelName();
                        if (!Strings.isNullOrEmpty(modelNfc)) {
                            break;
                        }
                    }
                }
                if (!Strings.isNullOrEmpty(modelNfc)) {
                    break;
                }
            }
        }
        return modelNfc;
    }

    public static boolean isValidIp(String ip) {
        return ip != null && ip.matches("^(1\\d{2,2}|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[1-9])(\\.(1\\d{2,2}|2[0-4][0-9]|25[0-5]|[1-9][0-9]|[0-9])){3,3}$");
    }
}

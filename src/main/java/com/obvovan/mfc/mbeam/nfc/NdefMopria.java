/*
 * Recognizes and decodes a handover message made of an "Hs" record, the vendor record and the
 * records they point to. has is a quick check on record types. parse first turns every recognized
 * top-level record into its own object in one flat list, and only then builds the Hs record
 * against that list, because Ac references can name records that come after the Hs record.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.annotation.TargetApi;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.os.Build;

/**
 * Mopria
 */
public class NdefMopria {
    private final static String TAG = "" + NdefMopria.class.getSimpleName();

    /**
     * Mopria NDEFタグを含む場合
     *
     * @param msgs NDEFメッセージ
     * @return 含む場合true
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean has(NdefRecord[] msgs) {
        // Both types must be present; the check compares record types only and ignores the TNF.
        return containRecord(msgs, "Hs") && containRecord(msgs, "mfc.obvovan.com:nfc");
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean containRecord(NdefRecord[] msgs, String type) {
        for (NdefRecord ndefRecord : msgs) {
            if (type.equals(MyUty.byteArrayToString(ndefRecord.getType()))) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static NdefHsRecord parse(NdefRecord[] msgs) throws FormatException {
        NdefList<NdefBase> ndefList = parseRecord(new NdefList<NdefBase>(), msgs);
        NdefHsRecord ndefHsRecord;
        // The lookup matches the exact class NdefHsRecord.Builder, and only the first Hs record in
        // the message is built.
        int i = ndefList.indexOf(NdefHsRecord.Builder.class);
        if (i < 0) {
            throw new FormatException("HS record not found");
        }
        NdefHsRecord.Builder builder = (NdefHsRecord.Builder) ndefList.get(i);
        ndefHsRecord = builder.build(ndefList);
        return ndefHsRecord;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static NdefList<NdefBase> parseRecord(NdefList<NdefBase> ndefRecordList, NdefRecord[] msgs) throws FormatException {
        for (NdefRecord ndefRecord : msgs) {
            final short tnf = ndefRecord.getTnf();
            final String type = MyUty.byteArrayToString(ndefRecord.getType());
            switch (tnf) {
                case NdefRecord.TNF_WELL_KNOWN:
                    if ("Hs".equals(type)) {
                        ndefRecordList.add(NdefHsRecord.Builder.parse(ndefRecord));
                    } else if ("Ni".equals(type)) {
                        ndefRecordList.add(NdefNiRecord.parse(ndefRecord));
                    } else if ("Di".equals(type)) {
                        ndefRecordList.add(NdefDiRecord.parse(ndefRecord));
                    } else if ("V".equals(type)) {
                        ndefRecordList.add(NdefVRecord.parse(ndefRecord));
                    } else if ("application/vnd.wfa.wsc".equals(type) || "application/vnd.brother.wifipairing".equals(type)) {
                        ndefRecordList.add(NdefWscRecord.parse(ndefRecord));
                    } else if ("Cc".equals(type)) {
                        ndefRecordList.add(NdefCcRecord.parse(ndefRecord));
                    }
                    break;
                case NdefRecord.TNF_MIME_MEDIA:
                    if ("application/vnd.wfa.wsc".equals(type) || "application/vnd.brother.wifipairing".equals(type)) {
                        ndefRecordList.add(NdefWscRecord.parse(ndefRecord));
                    }
                    break;
                case NdefRecord.TNF_EXTERNAL_TYPE:
                    if ("mfc.obvovan.com:nfc".equals(type)) {
                        ndefRecordList.add(NdefBrother.parse(ndefRecord));
                    }
                    break;
            }
        }
        return ndefRecordList;
    }

}

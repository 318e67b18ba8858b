package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxPhoneNumbersActivity;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.phoenix.vcards.Vcard;
import com.obvovan.mfc.phoenix.vcards.Vcards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a phone book into FaxTxPhoneBookInfo entries, one per contact with all of its numbers:
 * the device's speed dials (vCards from the web API, the device's pause symbol turned into ",")
 * or the phone's contacts ("," is already the pause there).
 */
public class PhoneBookReader {

    private static final String TAG = PhoneBookReader.class.getSimpleName();

    /** The pause of the phone's contacts. */
    private static final String MOBILE_PAUSE_SYMBOL = ",";

    private final FaxTxPhoneNumbersActivity.PhoneBookDispMode dispMode;

    private final OidFactory.BrDialPrefix dialPrefix;

    public PhoneBookReader(FaxTxPhoneNumbersActivity.PhoneBookDispMode dispMode, OidFactory.BrDialPrefix dialPrefix) {
        this.dispMode = dispMode;
        this.dialPrefix = dialPrefix;
    }

    /**
     * One entry per vCard that holds at least one number; group cards (members, no numbers) are
     * left out. The name is the card's fn ("" without one), the phonetic name its sort string.
     */
    public ArrayList<FaxTxPhoneBookInfo> getPhoneBookInfoList(Vcards vcards, String pauseSymbol) {
        final ArrayList<FaxTxPhoneBookInfo> list = new ArrayList<>();
        if (vcards == null || vcards.getVcard() == null) {
            return list;
        }
        for (Vcard vcard : vcards.getVcard()) {
            final ArrayList<String> nums = new ArrayList<>();
            final List<Vcard.Tel> tels = vcard.getTel();
            if (tels != null) {
                for (Vcard.Tel tel : tels) {
                    final String num = tel.getNumber(null);
                    if (num != null) {
                        nums.add(num);
                    }
                }
            }
            if (nums.isEmpty()) {
                continue;
            }
            final FaxTxPhoneBookInfo info = new FaxTxPhoneBookInfo(dispMode, dialPrefix,
                    vcard.getName(""), nums, vcard.getSortString(""), pauseSymbol);
            info.setType(FaxTxPhoneBookInfo.FaxTxPhoneType.InMFC);
            list.add(info);
        }
        return list;
    }

    /**
     * The phone's contacts with a number, one entry per contact. A non-empty keyword keeps only
     * contacts whose display name contains it. Without access to the contacts the list is empty.
     */
    public ArrayList<FaxTxPhoneBookInfo> getPhoneBookInfoListFromMobile(Context context, String keyword) {
        final ArrayList<FaxTxPhoneBookInfo> list = new ArrayList<>();
        final Map<String, String> names = new LinkedHashMap<>();
        final Map<String, String> phoneticNames = new LinkedHashMap<>();
        final Map<String, ArrayList<String>> numbers = new LinkedHashMap<>();

        String selection = null;
        String[] selectionArgs = null;
        if (keyword != null && keyword.length() > 0) {
            selection = Phone.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[]{"%" + keyword + "%"};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor == null) {
                return list;
            }
            final int indexContactId = cursor.getColumnIndex(Phone.CONTACT_ID);
            final int indexName = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            final int indexPhoneticName = cursor.getColumnIndex(Phone.PHONETIC_NAME);
            final int indexNumber = cursor.getColumnIndex(Phone.NUMBER);
            while (cursor.moveToNext()) {
                final String number = getString(cursor, indexNumber);
                if (number == null || number.length() == 0) {
                    continue;
                }
                final String name = getString(cursor, indexName);
                final String contactId = getString(cursor, indexContactId);
                final String key = contactId != null ? contactId : String.valueOf(name);
                if (!numbers.containsKey(key)) {
                    numbers.put(key, new ArrayList<String>());
                    names.put(key, name != null ? name : "");
                    final String phonetic = getString(cursor, indexPhoneticName);
                    phoneticNames.put(key, phonetic != null ? phonetic : "");
                }
                numbers.get(key).add(number);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the contacts", e);
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        for (Map.Entry<String, ArrayList<String>> e : numbers.entrySet()) {
            final FaxTxPhoneBookInfo info = new FaxTxPhoneBookInfo(dispMode, dialPrefix,
                    names.get(e.getKey()), e.getValue(), phoneticNames.get(e.getKey()), MOBILE_PAUSE_SYMBOL);
            info.setType(FaxTxPhoneBookInfo.FaxTxPhoneType.InPhone);
            list.add(info);
        }
        return list;
    }

    private static String getString(Cursor cursor, int index) {
        return 0 <= index && !cursor.isNull(index) ? cursor.getString(index) : null;
    }
}

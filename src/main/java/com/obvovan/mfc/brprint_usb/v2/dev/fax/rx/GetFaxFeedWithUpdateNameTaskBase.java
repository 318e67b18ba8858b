/*
 * Background task that fetches the list of received faxes from the device and replaces caller
 * numbers with names where one is known. doInBackground checks the fax memory receive mode,
 * initializes the Phoenix adapter, checks the fax capabilities, opens a session and reads the fax
 * feed, then deletes the session in finally on every path. Names come from two number-to-name
 * maps: one from the device's speed-dial phone book, used only when that capability exists, and
 * one from the Android contacts provider. On failure the result is null and the cause is kept for
 * getThrowable. The long loops check isCancelled and stop by throwing IOException.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.rx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.capabilities.FaxCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.obvovan.mfc.phoenix.vcards.Vcard;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GetFaxFeedWithUpdateNameTaskBase extends ProgressDialogTaskBase<Void, FaxFeed> {

    private static final String TAG = GetFaxFeedWithUpdateNameTaskBase.class.getSimpleName();

    /***************************************************************************
     * 例外クラス
     **************************************************************************/

    public static class FaxRxNotCapableException extends IOException {

        /**
         * Stays UNKNOWN unless setFaxCapsConstrained is called; the setter returns this so it can
         * be chained onto the throw expression.
         */
        private Constrained faxCapsConstrained = Constrained.UNKNOWN;

        /**
         * コンストラクタ.
         */
        public FaxRxNotCapableException(final String message) {
            super(message);
        }

        public FaxRxNotCapableException setFaxCapsConstrained(final Constrained faxCapsConstrained) {
            if (faxCapsConstrained == null) {
                throw new NullPointerException("faxCapsConstrained");
            }
            this.faxCapsConstrained = faxCapsConstrained;
            return this;
        }
    }

    /**
     * Thrown when the device reports a known memory receive mode other than Storage; it carries
     * that reported mode.
     */
    public static class FaxRxWrongFaxMemoryReceiveModeException extends FaxRxNotCapableException {

        private OidFactory.BrSupportedFaxMemoryReceiveMode brCurrentFaxMemoryReceiveMode = OidFactory.BrSupportedFaxMemoryReceiveMode.UNKNOWN;

        /**
         * コンストラクタ.
         */
        public FaxRxWrongFaxMemoryReceiveModeException(final String message, final OidFactory.BrSupportedFaxMemoryReceiveMode brCurrentFaxMemoryReceiveMode) {
            super(message);
            this.brCurrentFaxMemoryReceiveMode = brCurrentFaxMemoryReceiveMode;
        }
    }

    /***************************************************************************
     * フィールド
     **************************************************************************/

    private final Context context;

    private final FaxRxFunc faxFunc;

    /**
     * Set on every failure path of doInBackground and left null on success; read through
     * getThrowable after the task ends.
     */
    private Throwable throwable = null;

    /** コンストラクタ. */
    public GetFaxFeedWithUpdateNameTaskBase(final Context context, final ProgressDialogFragment progressDialog, final FaxRxFunc faxFunc) {
        super(progressDialog);
        this.context = context;
        this.faxFunc = faxFunc;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @SuppressFBWarnings("DE_MIGHT_IGNORE")
    @Override
    protected FaxFeed doInBackground(final Void... params) {
        PhoenixControl pc = null;
        try {
            // -------- 着信メモリー受信以外ならここで打ち切り --------
            final OidFactory.BrSupportedFaxMemoryReceiveMode mode = faxFunc.execGetBrCurrentFaxMemoryReceiveMode();
            // UNKNOWN is let through, so only a known mode other than Storage stops the task, and
            // it stops before any Phoenix call. A mode of Storage or UNKNOWN continues; any other
            // mode throws.
            if (! OidFactory.BrSupportedFaxMemoryReceiveMode.UNKNOWN.equals(mode)) {
                if (! OidFactory.BrSupportedFaxMemoryReceiveMode.Storage.equals(mode)) {
                    throw new FaxRxWrongFaxMemoryReceiveModeException("by " + TAG,mode);
                }
            }

            // pc is assigned before init, so the finally block calls deleteSession even when init
            // or the capability checks fail before createSession is reached.
            pc = faxFunc.getDevice().getPhoenixAdapter();

            pc.init();

            // Fax ケーパビリティ確認
            FaxCaps faxCaps = pc.getMfpCapabilities().getFax();
            if (faxCaps == null) { // null の事は無いと思うが…
                throw new FaxRxNotCapableException("");
            }

            // 制約がある時はエラーをあげる
            {
                Constrained constrained = faxCaps.getConstrained();
                if (constrained != null) {
                    // Any constraint whose isUnknown is false calls invalidateMfpCapabilities
                    // before throwing, and the exception carries that constraint.
                    if (constrained.isUnknown() != true) {
                        pc.invalidateMfpCapabilities();
                        throw new FaxRxNotCapableException("").setFaxCapsConstrained(constrained);
                    }
                }
            }

            // セッションを作る
            pc.createSession();

            // FAXリスト取得
            final FaxFeed faxFeed = Preconditions.checkNotNull(pc.executeGetFaxFeed());

            // ----------------VCARD のリストを読み込み直す-----------------
            // Build Name and Number Map
            if (pc.getMfpCapabilities().getPhoneBook(PhoneBookType.Speed) != null) {
                // The speed-dial map is applied before the contacts map. replaceName overwrites
                // each matched caller ID with the name, so the contacts pass can only match
                // entries still holding a number.
                replaceName(faxFeed, getVcardMap(Preconditions.checkNotNull(pc.executeGetPhoneBook(PhoneBookType.Speed)).getVcard()));
            }
            replaceName(faxFeed, getContactsMap());

            //-------------- ここまで --------------
            return faxFeed;
        } catch (final IOException e) {
            // Cancellation, capability and mode errors all arrive here as IOException subclasses;
            // the cause is stored and null is returned.
            Log.w(TAG, "doInBackground1", e);
            throwable = e;
            return null;
        } catch (final RuntimeException e) {
            Log.w(TAG, "doInBackground2", e);
            throwable = e;
            return null;
        } catch (final Throwable e) {
            // Anything that is neither an IOException nor a RuntimeException is also reported
            // through TheApp.failThrowable before being stored.
            Log.w(TAG, "doInBackground3", e);
            TheApp.failThrowable("" + TAG, e);
            throwable = e;
            return null;
        } finally {
            // Runs after success and failure alike; an IOException from deleteSession is dropped
            // so that it cannot replace the returned feed or the stored cause.
            if (pc != null) {
                try {
                    pc.deleteSession();
                } catch (final IOException e) {
                    // 握りつぶし
                }
            }
        }
    }

    private void replaceName(final FaxFeed faxFeed, final Map<String, String> map) {
        final List<FaxEntry> feeds = faxFeed.getFaxEntryList();
        // A feed with no entry list is left unchanged.
        if (feeds == null) {
            return;
        }

        for (FaxEntry entry : feeds) {
            final String telno = entry.getCallerId();
            // The caller ID is looked up exactly as received, with no spaces or hyphens removed. A
            // caller ID of "0312345678" matches a key built from "03-1234-5678", but
            // "03-1234-5678" as a caller ID would not. A null caller ID finds nothing, because no
            // key is ever null.
            final String name = map.get(telno);
            if (name != null) {
                entry.setCallerId(name);
            }
        }
    }

    private Map<String, String> getVcardMap(final List<Vcard> vcards) throws IOException {
        final HashMap<String, String> map = new HashMap<>();

        if (vcards == null) {
            return map;
        }

        for (Vcard v : vcards) {

            // Cancellation is checked for each vcard and for each number, so a long phone book
            // stops promptly.
            if (isCancelled()) {
                throw new IOException("cancel detected");
            }

            final String name = v.getName("");
            // Entries without a name are skipped, since there is nothing to substitute.
            if (name.length() == 0) {
                continue;
            }

            final List<Vcard.Tel> tels = v.getTel();
            if (tels == null) {
                continue;
            }

            for (Vcard.Tel tel : tels) {
                if (isCancelled()) {
                    throw new IOException("cancel detected");
                }

                if (tel.text == null) {
                    continue;
                }

                // Spaces and hyphens are removed, so "03-1234 5678" becomes "0312345678". A later
                // vcard with the same number overwrites the name from an earlier one.
                final String telno = tel.text.replace(" ", "").replace("-", "");
                map.put(telno, name);
            }
        }
        return map;
    }

    @SuppressLint("InlinedApi")
    @SuppressFBWarnings(value={"DB_DUPLICATE_BRANCHES"}, justification="NORMALIZED_NUMBER is defined over API 16 Jelly Bean.")
    private Map<String, String> getContactsMap() throws IOException {
        final HashMap<String, String> map = new HashMap<>();

        // Queries every phone row with all columns.
        final Cursor cursor = context.getContentResolver()
                .query(Phone.CONTENT_URI, null, null, null, null);
        try {
            // getColumnIndex gives -1 for a missing column, and hasItem treats a negative index as
            // absent, so a missing column just skips that value.
            final int index_DISPLAY_NAME = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            final int index_HAS_PHONE_NUMBER = cursor.getColumnIndex(Phone.HAS_PHONE_NUMBER);
            final int index_NUMBER = cursor.getColumnIndex(Phone.NUMBER);

            final int sdkInt = Build.VERSION.SDK_INT;
            final int index_NORMALIZED_NUMBER;
            if (sdkInt >= 16) { // Build.VERSION_CODES.JELLY_BEAN
                index_NORMALIZED_NUMBER = cursor.getColumnIndex(Phone.NORMALIZED_NUMBER);
            } else {
                index_NORMALIZED_NUMBER = cursor.getColumnIndex(Phone.NORMALIZED_NUMBER);
            }

            // 先頭に移動
            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {

                if (isCancelled()) {
                    throw new IOException("cancel detected");
                }

                // Rows with no phone-number flag, or a flag of 0, are skipped. Every skip must
                // call moveToNext, or the loop would spin on the same row.
                final int has_phone_nuber = hasItem(cursor, index_HAS_PHONE_NUMBER) ? cursor.getInt(index_HAS_PHONE_NUMBER) : 0;

                if (has_phone_nuber == 0) {
                    cursor.moveToNext();
                    continue;
                }

                final String display_name = hasItem(cursor, index_DISPLAY_NAME) ? cursor.getString(index_DISPLAY_NAME) : null;

                if (display_name == null) {
                    cursor.moveToNext();
                    continue;
                }

                final String phone_number = hasItem(cursor, index_NUMBER) ? telnoSanitizing(cursor.getString(index_NUMBER)) : null;
                // Both the raw and the normalized number are keyed to the same name, so a caller
                // ID in either form, such as "555-0100" stored as "5550100" or a normalized
                // "+15550100", finds the contact.
                final String phone_number2 = hasItem(cursor, index_NORMALIZED_NUMBER) ? telnoSanitizing(cursor.getString(index_NORMALIZED_NUMBER)) : null;

                if (phone_number != null) {
                    map.put(phone_number, display_name);
                }
                if (phone_number2 != null) {
                    map.put(phone_number2, display_name);
                }
                cursor.moveToNext();
            }
        } finally {
            // Closes the cursor in finally, including when a cancellation throws out of the loop.
            for (final Closeable closeable : Collections.singletonList(cursor)) {
                if (closeable != null) {
                    cursor.close();
                }
            }
        }
        return map;
    }

    private String telnoSanitizing(final String tel) {
        if (tel == null) {
            return null;
        }
        return tel.replace("-", "").replace(" ", "");
    }

    private boolean hasItem(final Cursor cursor, final int index) {
        // True only for a column that exists in this cursor and holds a non-null value in the
        // current row.
        return 0 <= index && cursor.isNull(index) != true;
    }
}

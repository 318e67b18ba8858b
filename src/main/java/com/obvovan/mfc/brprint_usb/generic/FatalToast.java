package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast for errors the app cannot go on after; the text is also logged as an error.
 */
public final class FatalToast {

    private static final String TAG = FatalToast.class.getSimpleName();

    private FatalToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Log.e(TAG, String.valueOf(text));
        return Toast.makeText(context, text, duration);
    }
}

package com.obvovan.mfc.handover;

import android.content.Intent;

/**
 * A fragment that takes the host activity's new intents.
 */
public interface OnNewIntentListener {
    /**
     * @return true when the intent was consumed
     */
    boolean onNewIntent(Intent intent);
}

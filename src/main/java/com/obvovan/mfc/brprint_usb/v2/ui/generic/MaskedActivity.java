/*
 * An activity base that hides menu-key long presses and all search-key events from the rest of key
 * dispatch, while short menu presses pass through.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.view.KeyEvent;

public class MaskedActivity extends TrackedActivityBase {

    public boolean mMenuLongPressFlag = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                // A long press of the menu key and the release that ends it are swallowed
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
                    // The flag links the repeated ACTION_DOWN to its ACTION_UP. A short press
                    // never sets it, so its release goes on to super.
                    mMenuLongPressFlag = true;
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mMenuLongPressFlag) {
                        mMenuLongPressFlag = false;
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_SEARCH:
                // Search-key events are consumed in both directions and never reach super.
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}

package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import android.view.View;

/**
 * Told of each pressed-state change of a PressLinkedButton or PressLinkedImageView, so that
 * linked views can mirror it.
 */
public interface PressLinkedListener {
    void onSetPressed(View view, boolean pressed);
}

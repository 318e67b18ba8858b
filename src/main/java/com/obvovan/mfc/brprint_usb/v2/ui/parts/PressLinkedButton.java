/*
 * A Button that reports each change to its pressed state to an optional PressLinkedListener,
 * passing the button and the new state after the superclass has applied it. Setting the listener
 * to null stops the reports.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.PressLinkedListener;

public class PressLinkedButton extends Button {
    private PressLinkedListener pressLinkedListener = null;

    public PressLinkedButton(Context context) {
        super(context);
    }

    public PressLinkedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressLinkedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The superclass runs first, so the listener sees the view already in the new state.
        super.setPressed(pressed);
        if (this.pressLinkedListener != null) {
            this.pressLinkedListener.onSetPressed(this, pressed);
        }
    }

    public void setPressLinkedListener(PressLinkedListener listener) {
        this.pressLinkedListener = listener;
    }
}

/*
 * Gives the hosting ActivityBase the first say over every touch in this layout, before any child
 * sees it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;

public class CustomTouchRelativeLayout extends RelativeLayout {

    private Context mContext;

    public CustomTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mContext != null) {
            ActivityBase activityBase = ((ActivityBase) mContext);

            // A true result takes the whole gesture away from the children. The context must be an
            // ActivityBase, or the cast throws a ClassCastException.
            if (activityBase.onClickDismissPanel()) {
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}

/*
 * Extends ScrollView to report when the scrolled content reaches the bottom and, once, when it
 * leaves the bottom again. On each scroll change it compares the last child's bottom edge with the
 * visible bottom, updates a flag and calls the optional listener before passing the event on to
 * ScrollView.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    private ScrollEndedListener onScrollEndedListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    /**
     * True from reaching the bottom until the first scroll away from it; it makes onScrollNotEnded
     * fire once per departure rather than on every scroll.
     */
    private boolean trueIfSendScrollEnd = false;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Assumes at least one child; with none, getChildAt(-1) yields null and getBottom throws.
        View view = getChildAt(getChildCount() - 1);

        // Zero means the visible bottom lines up with the child's bottom, for example child bottom
        // 2000, height 800, scrollY 1200. onScrollEnded fires on every scroll change that lands
        // there, not only the first.
        if ((view.getBottom() - (getHeight() + getScrollY())) == 0) {
            // scrolled to the bottom
            trueIfSendScrollEnd = true;
            if(onScrollEndedListener != null){
                onScrollEndedListener.onScrollEnded(this,l,t,oldl,oldt);
            }
        }else {
            if(trueIfSendScrollEnd) {
                trueIfSendScrollEnd = false;
                if(onScrollEndedListener != null) {
                    onScrollEndedListener.onScrollNotEnded(this,l,t,oldl,oldt);
                }
            }
        }

        // The listener is notified before ScrollView's own handling of the change.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public ScrollEndedListener getOnScrollEndedListener() {
        return onScrollEndedListener;
    }

    public void setOnScrollEndedListener(ScrollEndedListener onScrollEndedListener) {
        this.onScrollEndedListener = onScrollEndedListener;
    }

    public interface ScrollEndedListener {
        void onScrollEnded(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
        void onScrollNotEnded(ObservableScrollView scrollView,int l,int t,int oldl,int oldt);
    }
}

/*
 * Reports the page's full scrollable width and height through the horizontal and vertical scroll
 * ranges, not the view's own on-screen size.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }

    public int getCustomHeight() {
        return computeVerticalScrollRange();
    }
}

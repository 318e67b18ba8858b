package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: Robolectric's WebView has no renderer, so its content has no size and a capture
 * of it is empty. This one reports a laid-out page (800 x 1000 CSS pixels at scale 1); it still
 * draws nothing, so the capture is a white page of that size.
 */
@Implements(WebView.class)
public class ShadowLaidOutWebView extends ShadowWebView {

    @Implementation
    protected int computeHorizontalScrollRange() {
        return 800;
    }

    @Implementation
    protected int getContentHeight() {
        return 1000;
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }
}

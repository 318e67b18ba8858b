/*
 * Takes a shared image intent and forwards it to PrintPreviewActivity, marked as coming from a
 * share.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ImageIntentActivity extends IntentActivityBase {
    private boolean isFromMapApp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate runs, so it is already in place for the rest of
        // creation.
        String appName = getIntent().getStringExtra("BrotherAppName");
        if ("com.obvovan.mfc.mapprint".equals(appName)) {
            isFromMapApp = true;
        }

        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(2130968584)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreateContinue() {
        // For the app named in that extra, the base continuation is skipped, but the preview still
        // starts.
        if (!isFromMapApp)
            super.onCreateContinue();

        Intent intent = getIntent();
        // The flag is forwarded under the package-name key so the preview can see where the image
        // came from.
        intent.putExtra("com.obvovan.mfc.mapprint", isFromMapApp);
        intent.putExtra(PrintPreviewActivity.EXTRA_O_FROM_SHARE, true);
        intent.setClass(this, PrintPreviewActivity.class);
        safeStartActivity(intent);
    }
}

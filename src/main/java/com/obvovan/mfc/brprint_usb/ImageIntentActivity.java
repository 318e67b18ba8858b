/*
 * Acts as a pass-through: it re-sends the launching intent to the v2 print ImageIntentActivity and
 * then finishes itself.
 */
package com.obvovan.mfc.brprint_usb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ImageIntentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 画面の向きが縦固定の画面の時
		if (!getResources().getBoolean(R.bool.hasApplicationOrientation)) {
			// 強制的に縦にする
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Intent intent = getIntent();
		// setClass only swaps the target component, so the original action, data and extras travel
		// along unchanged.
		intent.setClass(getBaseContext(), com.obvovan.mfc.brprint_usb.v2.ui.print.ImageIntentActivity.class);
		startActivity(intent);
		if (isFinishing()) {
			return;
		}
		finish();
	}

}

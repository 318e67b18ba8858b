/*
 * Shows a fixed agreement layout that has no actions of its own: onCreate requests a title-less
 * window, locks portrait unless auto_orientation is set and inflates the annotated layout, whose
 * views the overridden setContentView then autowires.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.obvovan.mfc.brprint_usb.R;
import com.cardinalsolutions.android.arch.autowire.AndroidAutowire;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;

@AndroidLayout(R.layout.info_activity_eula)
public class InfoEulaActivity extends FragmentActivity {

	private static final String TAG = ""
			+ InfoEulaActivity.class.getSimpleName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.auto_orientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// layout関連初期化
		setContentView(
				AndroidAutowire.getLayoutResourceByAnnotation(this, this,
						InfoEulaActivity.class));

	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		AndroidAutowire.autowire(this, InfoEulaActivity.class);
	}
}

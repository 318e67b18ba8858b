/*
 * An about screen that shows the app's version name after a version label. It locks to portrait
 * when landscape is not supported.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.MaskedActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;

@AndroidLayout(R.layout.settings_about_brotherlookprint)
public class AboutActivity extends MaskedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The resource flag decides orientation. When it is false, the screen is locked to
		// portrait.
		if ( 		!getResources().getBoolean(R.bool.ma_is_land_supported)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		/**
		 * show about version
		 */
		String versionName = "";
		PackageManager manager=getPackageManager();
		try {
			// The version is read from the package manager for a fixed package name. If that name
			// is not found, the exception is swallowed and the label is followed by a blank
			// version.
			PackageInfo info =manager.getPackageInfo("com.obvovan.mfc.brprint_usb", 0);
			versionName =info.versionName;
		} catch (NameNotFoundException e) {
		}
		TextView version = (TextView) findViewById(R.id.app_version_number_textview);
		version.setText(getString(R.string.ma_version) + " " + versionName);
	}

}

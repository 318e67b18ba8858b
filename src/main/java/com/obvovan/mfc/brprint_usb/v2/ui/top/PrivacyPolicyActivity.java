/*
 * Shows the privacy policy layout with the analytics notice filled in by language. After locking
 * portrait unless auto_orientation is set, it formats about_analytics with a Japanese-language
 * address when the locale's language code equals that of Locale.JAPANESE, and with a general
 * address otherwise. The result is set as plain text.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.MaskedActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;

import java.util.Locale;

@AndroidLayout(R.layout.activity_privacy_policy)
public class PrivacyPolicyActivity extends MaskedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.auto_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		final String lang = getResources().getConfiguration().locale
				.getLanguage();
		String analytics_format = getString(R.string.about_analytics);
		// A device set to "ja" gets the first address, while one set to "en" or "fr" gets the
		// second.
		String analytics = lang.equals(Locale.JAPANESE.toString()) ? String
				.format(analytics_format, "<http://www.google.co.jp/intl/ja/analytics/privacyoverview.html>")
				: String.format(analytics_format,
						"<http://www.google.com/analytics/learn/privacy.html>");
		TextView textView = (TextView) findViewById(R.id.analyticsTextView);
		textView.setText(analytics);
	}
}

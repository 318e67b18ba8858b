/*
 * Shows the license agreement screen and records acceptance in the application object. On creation
 * it locks portrait unless auto_orientation is set, inflates the annotated layout and binds views
 * through the overridden setContentView. It then either reports that USB host mode is unsupported
 * or asks for storage permissions under request code 2003. The OK button stays disabled until the
 * scroll view reports its end was reached; pressing it turns on analytics, marks the agreement and
 * finishes. onResume finishes at once when the agreement was already stored, and clicking either
 * error dialog closes the activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.ObservableScrollView;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.FragmentActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.UsbUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.cardinalsolutions.android.arch.autowire.AndroidAutowire;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.Locale;

@AndroidLayout(R.layout.act_eula)
public class EulaActivity extends FragmentActivityBase
        implements AlertDialogFragment.OnClickListener
{
    private static final String TAG = "" + EulaActivity.class.getSimpleName();

    /**
     * Filled by AndroidAutowire from the annotated id when setContentView runs, and null until
     * then.
     */
    @AndroidView(R.id.btn_cancel)
    private Button cancelButton = null;

    @AndroidView(R.id.eulaOkButton)
    private Button
            okButton = null;

    @AndroidView(R.id.scrollViewLicense)
    private ObservableScrollView
            scrollView = null;

    /**
     * Set in onCreate from getApplication and read by the OK handler, while the other paths go
     * through TheApp.getInstance().
     */
    private TheApp theApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before any content view is set, as the platform
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.auto_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.theApp = (TheApp) super.getApplication();

        // layout関連初期化
        setContentView(AndroidAutowire.getLayoutResourceByAnnotation(this, this, EulaActivity.class));
        // initViews dereferences the autowired buttons, so it must come after setContentView,
        // which fills them.
        initViews();

        // The USB check comes first: on a device without host mode no permission request is made,
        // and the dialog's click ends the activity.
        if (!UsbUtility.isUsbHostSupported(this)) {
            DialogFactory.createUsbHostUnsupporteErrorDialog(this)
                    .show(getSupportFragmentManager(), "dialog_usb_host_unsupoorted");
        } else if (PermissionUtil.isNeedCheckPermission) {
            String[] permissions = PermissionUtil.getStoragePermissions();
            int requestCode = 2003;
            // The request code 2003 here must match the one checked in onRequestPermissionsResult.
            PermissionUtil.checkPermissionWithDialog(this, permissions, 23, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == 2003 && grantResults.length > 0) {
            // Only the first entry of grantResults decides between the error dialog and creating
            // the directories. An empty result (an interrupted request) does neither.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                DialogFactory.createNoStoragePermissionDialog(this)
                        .show(getSupportFragmentManager(), "dialog_permission_no_storage");
            } else {
                TheApp.getInstance().initDirsNeedStoragePermission();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // 既にEULAに同意済の場合、ランチャに戻る
        if(TheApp.getInstance().isEulaAgreed())
        {
            startSplashActivity();
        }
    }

    /**
     * Every layout set on this activity also runs autowiring, so the annotated fields are bound
     * right after inflation.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        AndroidAutowire.autowire(this, EulaActivity.class);
    }

    private void initViews() {
        // Looked up again directly, replacing the autowired value with the same view.
        scrollView = (ObservableScrollView) findViewById(R.id.scrollViewLicense);
        // Reaching the end of the text enables OK, and scrolling back up leaves it enabled because
        // onScrollNotEnded does nothing.
        Preconditions.checkNotNull(scrollView).setOnScrollEndedListener(new ObservableScrollView.ScrollEndedListener()
        {
            @Override
            public void onScrollEnded(ObservableScrollView scrollView, int l, int t, int oldl, int oldt)
            {
                Preconditions.checkNotNull(okButton).setEnabled(true);
            }

            @Override
            public void onScrollNotEnded(ObservableScrollView scrollView, int l, int t, int oldl, int oldt)
            {
            }
        });

        // OK starts disabled, so agreeing first needs the text scrolled to its end.
        Preconditions.checkNotNull(okButton).setEnabled(false);
        Preconditions.checkNotNull(okButton).setText(R.string.btn_ok);

        Preconditions.checkNotNull(okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                (Preconditions.checkNotNull(theApp)).setEnableAnalytics(true);
                (Preconditions.checkNotNull(theApp)).setEulaAgreed(true);
                // Both flags are stored before finishing, so a later instance sees the agreement
                // in onResume and closes straight away.
                startSplashActivity();
            }
        });

        Preconditions.checkNotNull(cancelButton).setText(R.string.btn_cancel);
        Preconditions.checkNotNull(cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel acts like the back key and leaves without storing any agreement.
                onBackPressed();
            }
        });

        // set underline
        String str_eula = getString(R.string.about_eula);
        TextView textView = (TextView) findViewById(R.id.eulaTextView);
        // The text is wrapped in u tags and parsed as HTML so the label shows underlined.
        textView.setText(Html.fromHtml("<u>" + str_eula + "</u>"));

        final String lang = getResources().getConfiguration().locale.getLanguage();
        String analytics_format = getString(R.string.about_analytics);
        // The address put into the about_analytics format depends only on the language code: a
        // device set to "ja" gets the Japanese-language page, and any other language gets the
        // general one.
        String analytics = lang.equals(Locale.JAPANESE.toString()) ?
                String.format(analytics_format, "<http://www.google.co.jp/intl/ja/analytics/privacyoverview.html>") :
                String.format(analytics_format, "<http://www.google.com/analytics/learn/privacy.html>");
        textView = (TextView) findViewById(R.id.analyticsTextView);
        // Set as plain text, so the angle-bracketed address is not parsed as markup.
        textView.setText(analytics);

        // set underline
        String str_privacy = getString(R.string.about_analytics_privacy_policy);
        textView = (TextView) findViewById(R.id.textViewPrivacy);
        textView.setText(Html.fromHtml("<u>" + str_privacy + "</u>"));
    }

    /**
     * Opens LicenseActivity on top of this screen, which stays underneath.
     */
    public void onClickLicense(View view)
    {
        startActivity(new Intent(this, LicenseActivity.class));
    }

    private void startSplashActivity()
    {
        // スプラッシュアクティビティの代わりに、ランチャ画面へ
        finish();
    }

    /**
     * The missing-storage-permission dialog and the unsupported-USB dialog both close the activity
     * whichever button was pressed; these tags must match the ones used when showing them.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        String fmTag = dialog.getTag();
        if ("dialog_permission_no_storage".equals(fmTag)) {
            finish();
        }
        if ("dialog_usb_host_unsupoorted".equals(fmTag)) {
            finish();
        }
    }
}

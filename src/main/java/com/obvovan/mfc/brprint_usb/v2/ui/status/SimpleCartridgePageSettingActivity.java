/*
 * Lets the user choose between two page-count modes, stored as the strings "ISO" and "USAGE" in
 * private shared preferences. The preference file name and key are public constants, so other
 * screens can read the choice. On start the stored mode, ISO by default, selects the matching
 * radio and is written back. Tapping either row changes both radios and saves the new mode at
 * once. A third view opens a support page built from the default device's name and the current
 * locale.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.Locale;

/**
 * ページ数定義設定画面
 */
@AndroidLayout(R.layout.activity_simple_cartridge_pagesetting)
public class SimpleCartridgePageSettingActivity extends ActivityBase implements View.OnClickListener{

    /**
     * 印刷枚数設定Key_Prefix名
     */
    public static final String PREF_PAGE_SETTING = SimpleCartridgePageSettingActivity.class.getSimpleName() + ".pagesetting";

    /**
     * 印刷枚数設定モードKey名
     */
    public static final String KEY_PAGE_SETTING_MODE = SimpleCartridgePageSettingActivity.class.getSimpleName() + ".pagesetting.mode";

    /**
     * The rows get the click listener. selectISO and selectUsage set both radio buttons together,
     * so exactly one is checked.
     */
    @AndroidView(R.id.rempageISO)
    private View rempageISO;

    @AndroidView(R.id.rempageUsage)
    private View rempageUsage;

    @AndroidView(R.id.nsrempageISOradio)
    private RadioButton rempageISOCheck;

    @AndroidView(R.id.nsrempageUsageradio)
    private RadioButton rempageUsageCheck;

    @AndroidView(R.id.page_number_more_info)
    private TextView rempageMoreInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not ready the screen closes before any view is touched.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        // Phone-sized screens are locked to portrait, while tablets may rotate.
        if (!getResources().getBoolean(R.bool.TABLET_SIZE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // checkNotNull returns its argument, so the listener is set on the checked view.
        Preconditions.checkNotNull(rempageISO).setOnClickListener(this);
        Preconditions.checkNotNull(rempageUsage).setOnClickListener(this);
        Preconditions.checkNotNull(rempageMoreInfo).setOnClickListener(this);

        // Mode Select
        if ("USAGE".equals(getPageCountMode())) {
            selectUsage();
        } else {
            selectISO();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == rempageISO) {
            // iso selected
            selectISO();
        } else if (v == rempageUsage) {
            // usage selected
            selectUsage();
        } else if (v == rempageMoreInfo) {
            // more info selected
            showMoreInfoPage();
        }
    }

    private void selectISO() {
        Preconditions.checkNotNull(rempageISOCheck).setChecked(true);
        Preconditions.checkNotNull(rempageUsageCheck).setChecked(false);
        setPageCountMode("ISO");
    }

    private void selectUsage() {
        Preconditions.checkNotNull(rempageISOCheck).setChecked(false);
        Preconditions.checkNotNull(rempageUsageCheck).setChecked(true);
        setPageCountMode("USAGE");
    }

    private void showMoreInfoPage() {
        // Failures are swallowed so that a tap never crashes the screen, for example when no
        // activity can handle the link.
        try {
            String url = getPageCountSupportUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

    /**
     * 印刷枚数設定モードの設定関数
     *
     * @param str
     */
    private void setPageCountMode(String str) {
        Context context = this;
        SharedPreferences pref =
                context.getSharedPreferences(PREF_PAGE_SETTING, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PAGE_SETTING_MODE, str);
        // apply writes to disk in the background, but getPageCountMode reads the updated in-memory
        // value at once.
        editor.apply();
    }

    private String getPageCountMode() {
        Context context = this;
        SharedPreferences pref =
                context.getSharedPreferences(PREF_PAGE_SETTING, Activity.MODE_PRIVATE);
        return pref.getString(KEY_PAGE_SETTING_MODE, "ISO");
    }

    private String getPageCountSupportUrl() {
        TheApp theApp = TheApp.getInstance();
        DeviceBase deviceBase = theApp.getDeviceList().getDefault();
        String deviceName = deviceBase.getFriendlyName();
        // Removes a fixed vendor prefix and encodes spaces for the query. For example, "A B 100"
        // becomes "A%20B%20100".
        deviceName = deviceName.replace("Brother ", "").replace(" ", "%20");
        Locale loc = Locale.getDefault();
        // Country and language come from the default locale at the time of the tap.
        String country = loc.getCountry();
        String language = loc.getLanguage();
        return String.format("http://update.vendor.example/device/redirect.aspx?redirecttype=6&country=%s&lang=%s&device=%s&alias=ckfo", country, language, deviceName);
    }
}

/*
 * A firmware update screen for a device. The starting intent supplies the device address and an
 * update flag. With no update, the screen shows only a latest-version message. Otherwise it shows
 * two links: the update link opens the device's own admin firmware page in a browser and then logs
 * the old and new firmware versions, and the FAQ link opens a support page chosen by locale. The
 * autowire annotations name the layout and the view ids.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.firmupdate.FirmVersionInfo;
import com.obvovan.mfc.firmupdate.NewVersionInfo;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.Enumeration;
import java.util.Hashtable;

@AndroidLayout(R.layout.firmware_update_activity)
public class FirmwareUpdateActivity extends ActivityBase {

    @AndroidView(R.id.firmware_update_view)
    private TextView firmUpdate;

    @AndroidView(R.id.firmware_update_faq)
    private TextView firmUpdateFAQ;

    @AndroidView(R.id.layout_firm_ver_update)
    private LinearLayout layoutFirmVerUpdate;

    @AndroidView(R.id.firm_update_latest_ver)
    private TextView firmUpadteLatestVer;

    @AndroidView(R.id.firm_update_scroll_view)
    private ScrollView scrollViewFirmVerUpdate;

    // ip address
    private String mIpAddress = "";

    private boolean mFirmLatestVerAvaliable = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones stay in portrait; tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTitle(getResources().getString(R.string.FirmwareUpdate));

        final Intent intent = getIntent();
        if (intent != null) {
            mIpAddress = intent.getStringExtra("status_inetaddress");
            // Inverted flag with a default of true: only an explicit false marks the installed
            // firmware as latest, so a missing extra still shows the update links.
            mFirmLatestVerAvaliable = !intent.getBooleanExtra("status_firmver_has_update", true);
        }

        initView();
    }

    private void initView() {
        if (mFirmLatestVerAvaliable) {
            firmUpadteLatestVer.setVisibility(View.VISIBLE);
            layoutFirmVerUpdate.setVisibility(View.GONE);
            scrollViewFirmVerUpdate.setVisibility(View.GONE);
        } else {
            firmUpadteLatestVer.setVisibility(View.GONE);
            layoutFirmVerUpdate.setVisibility(View.VISIBLE);
            scrollViewFirmVerUpdate.setVisibility(View.VISIBLE);

            firmUpdate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Uri uri = Uri.parse(getUpdateUri());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    // Logging happens after the browser has been launched.
                    sendLogInfoByUpdate();
                }
            });

            firmUpdateFAQ.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Uri uri = Uri.parse(getFAQUri());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
    }

    /** The device's own page; the setting mfc.device.http.port, when set, names its port. */
    private String getUpdateUri() {
        final String port = System.getProperty("mfc.device.http.port");
        final String fwUri = "http://%s%s/admin/firmwareupdate.html";
        return String.format(fwUri, mIpAddress, port == null ? "" : ":" + port);
    }

    private String getFAQUri() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        String country = getResources().getConfiguration().locale.getCountry();
        final String fwUriFaqJP = "https://support.printer-jp.example/j/d/b7fe/w/%s/";
        final String fwUriFaqNor = "https://support.printer.example/g/d/a7fe/w/%s/";
        String uri = "";
        // Japanese uses its own template, and every other language fills the other template with
        // its language code, for example "de".
        if (lang != null && lang.equals("ja")) {
            uri = String.format(fwUriFaqJP, lang);
        } else {
            uri = String.format(fwUriFaqNor, lang);
        }
        // A null language falls back to "en".
        if (lang == null) {
            uri = String.format(fwUriFaqNor, "en");
        }

        // Checked last so that it overrides the generic result: Taiwan gets "zh-t", while other
        // Chinese locales keep "zh".
        if (lang != null && lang.equals("zh")) {
            if (country != null && country.equals("TW")) {
                uri = String.format(fwUriFaqNor, "zh-t");
            }
        }

        return uri;
    }

    private void sendLogInfoByUpdate() {
        String oldFirmVer = "";
        String newFirmVer = "";
        // A missing extra leaves the matching version as an empty string, and the log is still
        // sent.
        final Intent intent = getIntent();
        if (intent != null) {
            final NewVersionInfo ver = (NewVersionInfo) intent.getSerializableExtra("status_new_version");
            if (ver != null) {
                Hashtable<String, String> versionInfo = ver.getFirmVersions();
                newFirmVer = getVersionFromFirmVersions(versionInfo);

            }
            final FirmVersionInfo firmver = (FirmVersionInfo) intent.getSerializableExtra("status_firm_version");
            if (firmver != null) {
                Hashtable<String, String> firmversionInfo = firmver.getFirmVersions();
                oldFirmVer = getVersionFromFirmVersions(firmversionInfo);
            }
            intent.getStringExtra("status_device_name");
            BfirstLogUtils.sendLogFirmUpdateInfo(oldFirmVer, newFirmVer);
        }
    }

    /**
     * One line per entry, such as "FIRMID=MAIN, FIRMVER=Q\n" for the entry MAIN to Q. Hashtable
     * key order is unspecified, and an empty table gives "".
     */
    private String getVersionFromFirmVersions(Hashtable<String, String> firmversionInfo) {
        StringBuilder builder = new StringBuilder();
        Enumeration<String> keys = firmversionInfo.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String value = firmversionInfo.get(key);
            builder.append("FIRMID=");
            builder.append(key);
            builder.append(", ");
            builder.append("FIRMVER=");
            builder.append(value);
            builder.append("\n");
        }
        return builder.toString();
    }
}

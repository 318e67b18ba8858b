/*
 * Turns an incoming scan request, carried as the intent's data URI, into a Serializable
 * PluginScanParams and forwards it to ScanMainActivity. onCreate only fixes the orientation; the
 * parsing and launch run later in onCreateContinue. A URI that fails parsing makes the activity
 * finish without launching anything.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.print.IntentActivityBase;
import com.obvovan.sdk.common.device.MediaSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a scan request URI and starts {@link ScanMainActivity}.
 *
 */
public class PluginScanIntentActivity extends IntentActivityBase {
    /**
     * Query values parsed from the request URI; it is Serializable so the whole object can travel
     * as an intent extra.
     */
    public static class PluginScanParams implements Serializable {
        private boolean error = false;
        private String  src;
        private String[] mode;
        private String[] size;
        private String[] models;
        private boolean cdLabelScan;

        /**
         * Accepts only a URI whose host is "scan" and that carries src; mode, size and device are
         * optional comma lists, and cdlabel is an optional boolean. For example
         * "?src=app&mode=color,mono" gives mode {"color","mono"} and an empty size list. Any
         * failure, including a null URI, sets error and leaves mode and size empty.
         */
        public PluginScanParams(Uri uri) {
            try {
                if (!"scan".equals(uri.getHost())) throw new Exception();
                src = uri.getQueryParameter("src");
                if (src == null) throw new Exception();
                mode = split(get(uri.getQueryParameter("mode"), ""));
                size = split(get(uri.getQueryParameter("size"), ""));
                models = split(get(uri.getQueryParameter("device"), ""));
                // Only the text "true", in any letter case, gives true; any other value or a
                // missing parameter gives false.
                cdLabelScan = get(uri.getQueryParameter("cdlabel"), false);
            } catch (Exception ex) {
                mode = new String[0];
                size = new String[0];
                error = true;
            }
        }

        public boolean isError() {
            return error;
        }

        public String getSrc() {
            return src;
        }

        public boolean isCdLabelScan() {
            return cdLabelScan;
        }

        private static boolean get(String value, boolean def) {
            return value == null ? def : Boolean.parseBoolean(value);
        }

        private static String get(String value, String def) {
            return value == null ? def : value;
        }

        /**
         * An empty or missing value yields an empty array rather than the one empty element that
         * "".split(",") would produce.
         */
        private static String[] split(String s) {
            return (s == null || s.length() == 0) ? new String[0] : s.split(",");
        }

        public String[] getModels() {
            return this.models.clone();
        }

        /**
         * An empty model list accepts every device. Otherwise the fixed text in the replace call
         * is removed from value, and the rest must match a listed model exactly, including case.
         */
        public boolean hasModel(String value) {
            if ((models == null) || (models.length == 0)) {
                return true;
            }
            if (value == null) {
                return false;
            }
            String removePrefix = value.replace("Brother ", "");
            for(String m : models) {
                if (m.equals(removePrefix)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Unknown size names, which MediaSize.fromName maps to Undefined, are dropped, so the
         * array can be shorter than the size list.
         */
        public MediaSize[] getMediaSizes() {
            List<MediaSize> entryies = new ArrayList<MediaSize>();
            for (String s : size) {
                MediaSize mediaSize = MediaSize.fromName(s);
                if (mediaSize != MediaSize.Undefined) {
                    entryies.add(mediaSize);
                }
            }
            return entryies.toArray(new MediaSize[entryies.size()]);
        }

        public String[] getMode() {
            return this.mode.clone();
        }
    }

    /**
     * Extra keys are built from this class's name; EXTRA_PLUGIN marks the launch as a plugin
     * request and EXTRA_PARAMS carries the parsed parameters.
     */
    public static final String EXTRA_PARAMS = PluginScanIntentActivity.class.getName() + ".Params";
    public static final String EXTRA_PLUGIN = PluginScanIntentActivity.class.getName() + ".PluginFlag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this boolean resource is false, the screen is locked to portrait; otherwise the
        // orientation is left free.
        boolean isTablet = getResources().getBoolean(R.bool.xml_enable_mopria_scan_callback_result);
        if (!isTablet) {
            // フラグが無効な場合はポートレート固定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreateContinue() {
        super.onCreateContinue();
        onCreateStep2();
    }

    private void onCreateStep2() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A missing data URI also ends up as an error here, because the params constructor catches
        // the failure.
        PluginScanParams params = new PluginScanParams(uri);
        if (params.isError()) {
            finish();
            return;
        }

        // Logging happens only for valid requests, before ScanMainActivity is started.
        BfirstLogUtils.sendPluginScanFunctionInfo(params);

        Intent i = new Intent();
        i.setClass(this, ScanMainActivity.class);
        i.putExtra(EXTRA_PLUGIN, true);
        i.putExtra(EXTRA_PARAMS, params);
        safeStartActivity(i);
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int button) {
        super.onClick(dialog, button);
    }
}

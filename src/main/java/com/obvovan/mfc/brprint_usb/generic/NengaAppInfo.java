/*
 * Supplies a lazily created, process-wide description of the nenga printing app for Japan whose
 * notice is limited to November and December. creat builds the instance on first use, or again if
 * its name is empty, and re-reads the display name from resources on every call.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.R;

public class NengaAppInfo extends OtherAppGenericInfo {
    private static NengaAppInfo mNengaAppInfo = null;

    public static NengaAppInfo creat(Context context) {
        if (mNengaAppInfo == null || "".equals(mNengaAppInfo.mAppName)) {
            mNengaAppInfo = new NengaAppInfo(
                    "com.obvovan.mfc.nenga",
                    context.getResources().getString(R.string.nenga_print_app),
                    R.drawable.app_nenga_list_icon,
                    "JP",
                    new NoticeTimeClass(11, 12)
            );
        }
        // Refreshed on each call so the name follows the current resources.
        mNengaAppInfo.mAppName = context.getResources().getString(R.string.nenga_print_app);
        return mNengaAppInfo;
    }

    public NengaAppInfo(String packageName, String appName, int appIconId, String region, NoticeTimeClass timeClass) {
        super(packageName, appName, appIconId, region, timeClass);
    }

    /**
     * True when Build.MANUFACTURER is exactly "Amazon".
     */
    public boolean isNotSupportDevice() {
        return super.isNotSupportDevice("Amazon");
    }
}

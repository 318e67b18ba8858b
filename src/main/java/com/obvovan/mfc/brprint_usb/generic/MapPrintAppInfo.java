/*
 * Supplies a lazily created, process-wide description of the map printing app for Japan, with no
 * notice-month limit. create builds the instance on first use, or again if its name is empty, and
 * re-reads the display name from resources on every call so the cached object follows the current
 * string resources.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.R;

public class MapPrintAppInfo extends OtherAppGenericInfo {
    private static MapPrintAppInfo mapAppInfo = null;

    public static MapPrintAppInfo create(Context context) {
        // The cached instance is rebuilt when it is missing or its name is empty.
        if (mapAppInfo == null || "".equals(mapAppInfo.mAppName)) {
            mapAppInfo = new MapPrintAppInfo(
                    "com.obvovan.mfc.mapprint",
                    context.getResources().getString(R.string.map_print_app),
                    R.drawable.app_mapprint_list_icon,
                    "JP",
                    new OtherAppGenericInfo.NoticeTimeClass(0, 0)
            );
        }
        // Refreshed on every call so the name follows the current resources, for example after a
        // locale change.
        mapAppInfo.mAppName = context.getResources().getString(R.string.map_print_app);
        return mapAppInfo;
    }

    public MapPrintAppInfo(String packageName, String appName, int appIconId, String region, NoticeTimeClass timeClass) {
        super(packageName, appName, appIconId, region, timeClass);
    }

    /**
     * True when Build.MANUFACTURER is exactly "Amazon".
     */
    public boolean isNotSupportDevice() {
        return super.isNotSupportDevice("Amazon");
    }
}

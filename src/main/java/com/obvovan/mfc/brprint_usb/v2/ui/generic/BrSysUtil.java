/*
 * Returns the versionName of one fixed installed package. If the lookup throws for any reason,
 * including the package being absent, it returns the hard-coded default.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.content.pm.PackageInfo;

public class BrSysUtil {

    public static String getVersioName(Context context) {
        String versioName = "6.1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.obvovan.mfc.brprint", 0);
            versioName = packageInfo.versionName;
        } catch (Exception e) {

        }
        return versioName;
    }
}

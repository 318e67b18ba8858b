/*
 * Checks whether an app package is installed, and launches an app either by its package name or by
 * handing a URL to whatever handles ACTION_VIEW. Each method returns quietly on a null context or
 * an empty argument. A missing package or an unmatched intent leads to false or to no action, not
 * to an exception. Other throwables raised while launching go to TheApp.failThrowable under the
 * "BrAppUtil" tag.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.obvovan.mfc.brprint_usb.TheApp;

public class BrAppUtil {

    public static boolean isBrAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return false;
        }

        try {
            // Flags 0 asks only for basic package data. A NameNotFoundException means the package
            // is absent, so control falls through to false.
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    public static void startBrAppByPackageName(Context context, String packageName) {
        try {
            if (context == null || TextUtils.isEmpty(packageName)) {
                return;
            }

            // getLaunchIntentForPackage gives null when the package has no launchable activity, so
            // nothing is started.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return;
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        } catch (Throwable tr) {
            TheApp.failThrowable("BrAppUtil", tr);
        }
    }

    public static void startBrAppByUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        Intent launchApp = new Intent(Intent.ACTION_VIEW, uri);

        // With no app able to view the URI's scheme, ActivityNotFoundException is caught and only
        // printed.
        try {
            context.startActivity(launchApp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable tr) {
            TheApp.failThrowable("BrAppUtil", tr);
        }
    }
}

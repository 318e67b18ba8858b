/*
 * Builds the ESPrint work path under the app's cache directory, but only when
 * write-external-storage permission is granted.
 */
package com.obvovan.sdk.esprint

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker

class ESPrintUtil {
    companion object {
        /**
         * Get the workPath for ESPrint
         *
         * @param context Context to use.
         * @return WorkPath.
         */
        @JvmStatic
        fun getWorkPath(context: Context): String {
            // An empty string means the permission is denied, and no path is returned.
            if (!checkStoragePermission(context)) return ""
            // For example, a cacheDir of /data/user/0/app/cache yields /data/user/0/app/cache/sdk;
            // the directory is not created here.
            return context.cacheDir.path + "/sdk"
        }

        private fun checkStoragePermission(context: Context): Boolean {
            // API 23 (M) and above use ContextCompat, older levels use PermissionChecker.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            } else {
                PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }
}

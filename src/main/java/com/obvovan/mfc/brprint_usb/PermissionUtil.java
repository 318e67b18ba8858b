/*
 * Builds the lists of runtime permissions the app needs and checks whether they are granted. A
 * flag set once at class load (API 16 and up) decides whether each getter returns permission names
 * or an empty array. The two checkers take such an array, skip all checks when the device is below
 * the caller's minimum API, and either only report or also open the system request dialog.
 */
package com.obvovan.mfc.brprint_usb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static boolean isNeedCheckPermission;
    static {
        isNeedCheckPermission = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    // SDカードへの書き込みを行う為の権限
    public static String[] getStoragePermissions() {
        if (isNeedCheckPermission) {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            return new String[]{};
        }
    }

    // アカウントを取得する為の権限
    public static String[] getAccountPermissions() {
        if (isNeedCheckPermission) {
            return new String[]{
                    Manifest.permission.GET_ACCOUNTS,
            };
        } else {
            return new String[]{};
        }
    }

    // 位置情報を取得する為の権限
    public static String[] getLocationPermissions() {
        if (isNeedCheckPermission) {
            // P is API 28, so fine location is added from API 29 upward, while API 28 and below
            // ask for coarse only.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                return new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                };
            }
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        } else {
            return new String[]{};
        }
    }

    // 連絡先へアクセスする為の権限
    public static String[] getContactsPermissions() {
        if (isNeedCheckPermission) {
            return new String[]{
                    Manifest.permission.READ_CONTACTS,
            };
        } else {
            return new String[]{};
        }
    }

    // ダイアログ表示する許可を確認
    public static boolean checkPermissionWithDialog(Activity activity, String[] permissions, int minApi, int requestCode) {
        // Below minApi nothing is checked and true is returned, e.g. minApi 23 on an API 22
        // device.
        if (minApi <= Build.VERSION.SDK_INT) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity.getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    // 権限ダイアログの表示後requestCodeを使って onRequestPermissionsResult を実行する。
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    return false;
                }
            }
        }
        // 許可されていない権限が一つも無かった場合
        return true;
    }

    // ダイアログ表示しない許可を確認
    // 指定した名前の許可がそろっていたらtrue 一つでも無い場合はfalse
    public static boolean checkPermissionNoDialog(Context context, String[] permissions, int minApi) {

        // An empty array, as the getters return below API 16, loops zero times and yields true.
        if (minApi <= Build.VERSION.SDK_INT) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }
}

/*
 * Reports whether the device's location service is on, choosing the check by API level. It also
 * keeps one-off flags about location prompts in the private preferences file
 * "shared_pref_name_location_util". Each flag has a reader and a writer that share one key. A flag
 * that was never written reads as false, so a fresh install reports that no prompt was shown and
 * that asking is still allowed. The OS permission flag switches keys across API levels, so a value
 * saved under one key is never read under the other.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class BrLocationUtil {

    public static boolean isLocationServiceEnabled(Context context) {
        // A null context counts as enabled, unlike the flag readers below, which return false for
        // it.
        if (context == null) {
            return true;
        }

        // From API 28, LocationManager answers the question directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // If the LOCATION_MODE setting is missing, the method returns false instead of using
            // this starting value.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }

            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            // Before KitKat, the comma-separated list of allowed providers is searched. Only the
            // GPS provider counts, so a list holding just "network" returns false.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                return false;
            }

            return locationProviders.contains(LocationManager.GPS_PROVIDER);
        }
    }

    public static boolean isAskLocationPermissionShown(Context context) {
        if (context == null) {
            return false;
        }

        return getBoolean(context, "shared_pref_key_ask_location_premission_shown");
    }

    public static void saveAskLocationPermissionShown(Context context, boolean isShown) {
        if (context == null) {
            return;
        }

        saveBoolean(context, "shared_pref_key_ask_location_premission_shown", isShown);
    }

    public static boolean isDontAskLocationPermissionAgain(Context context) {
        if (context == null) {
            return false;
        }

        return getBoolean(context, "shared_pref_key_dont_ask_location_premission_again");
    }

    public static void saveDontAskLocationPermissionAgain(Context context, boolean doNotAskAnymore) {
        if (context == null) {
            return;
        }

        saveBoolean(context, "shared_pref_key_dont_ask_location_premission_again", doNotAskAnymore);
    }

    /**
     * The service-prompt flags use keys of their own, so the service prompt and the permission
     * prompt are tracked separately.
     */
    public static boolean isAskLocationServiceShown(Context context) {
        return getBoolean(context, "shared_pref_key_ask_location_service_shown");
    }

    public static void saveAskLocationServiceShown(Context context, boolean isShown) {
        saveBoolean(context, "shared_pref_key_ask_location_service_shown", isShown);
    }

    public static boolean isDontAskLocationServiceAgain(Context context) {
        return getBoolean(context, "shared_pref_key_dont_ask_location_service_again");
    }

    public static void saveDontAskLocationServiceAgain(Context context, boolean doNotAskAnymore) {
        saveBoolean(context, "shared_pref_key_dont_ask_location_service_again", doNotAskAnymore);
    }

    public static boolean isOSLocationPermissionShown(Context context) {
        if (context == null) {
            return false;
        }

        return getBoolean(context, getKeyOSLocationPermissionShown());
    }

    public static void saveOSLocationPermissionShown(Context context, boolean isShown) {
        if (context == null) {
            return;
        }

        saveBoolean(context, getKeyOSLocationPermissionShown(), isShown);
    }

    private static String getKeyOSLocationPermissionShown() {
        // Levels above P (API 29 and up) use the "_q" key, and P or lower uses the plain key.
        // After crossing that boundary the flag therefore starts out false again.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? "shared_pref_key_os_location_premission_shown_q" : "shared_pref_key_os_location_premission_shown";
    }

    //region SharedPreferences

    private static boolean getBoolean(Context context, String key) {
        // Reads and writes use the same file name and MODE_PRIVATE, so every flag lives in one
        // app-private preferences file.
        SharedPreferences prefs = context.getSharedPreferences("shared_pref_name_location_util", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    private static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("shared_pref_name_location_util", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getBoolean right after sees the new value.
        editor.apply();
    }

    //endregion
}

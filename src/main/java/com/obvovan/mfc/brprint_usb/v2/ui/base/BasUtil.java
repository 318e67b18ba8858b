/*
 * Fetches per-country service registration data (registration URLs, display texts and image URLs)
 * from a remote API and keeps it in SharedPreferences stores that other screens read by
 * enum-defined keys. A response is saved with saveRegistrationInfo either to the live store or to
 * a separate after-update store. copyRegistrationInfo later moves the after-update store into the
 * live store and empties it. Each request, whatever its outcome, sets a "call completed" flag,
 * plus a per-country flag when the device country is in the supported list.
 * checkCountryNameChanged wipes the live store and BocUtil's UI state when the saved country no
 * longer matches the device locale.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvovan.mfc.brprint_usb.v2.ui.generic.BrSysUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BasUtil {

    /**
     * Blocks the calling thread on a synchronous Retrofit call and returns the parsed body only
     * for HTTP 200. Null context, an empty country or model, any other status, or an IOException
     * all yield null.
     */
    public static ServiceRegistrationInfo requestRegistrationInfoSync(Context context,
                                                                      String countryName,
                                                                      String modelName) {
        if (context == null || TextUtils.isEmpty(countryName) ||
                TextUtils.isEmpty(modelName)) {
            return null;
        }
        // The Retrofit instance is shared and built lazily by RetrofitHolder; create builds a
        // proxy for the service interface on each call.
        BasService service = getRetrofit().create(BasService.class);
        // The User-Agent carries the app version, e.g. version 4.1 gives "iPrintScan/4.1
        // (Android)".
        String userAgent = String.format("iPrintScan/%s (Android)",
                BrSysUtil.getVersioName(context));
        Call<ServiceRegistrationInfo> call = service.getServiceRegistrationInfo(userAgent,
                countryName, modelName);
        try {
            Response<ServiceRegistrationInfo> response = call.execute();
            int statsCode = response.code();
            if (statsCode == HttpURLConnection.HTTP_OK) {
                return response.body();
            }
        } catch (IOException e) {
            // A network failure is only logged; the caller sees null, the same as for a non-200
            // reply.
            e.printStackTrace();
        } finally {
            // Runs on success, on non-200 and on IOException alike, so the completed flag means a
            // request was attempted, not that data was received.
            saveCallBasApiCompleted(context, true);
        }
        return null;
    }
    public static ServiceRegistrationInfo requestRegistrationInfoSync(Context context, String modelName) {
        // Derives the country from the device locale rather than taking it from the caller.
        return requestRegistrationInfoSync(context, getCountryNameForBasApi(), modelName);
    }

    public static String getCountryNameForBasApi() {
        // Lowercases the locale's region code, e.g. a UK locale gives "GB" and then "gb". This is
        // the form stored under key_country and compared by checkCountryNameChanged.
        return Locale.getDefault().getCountry().toLowerCase();
    }

    public static void saveRegistrationInfo(Context context, ServiceRegistrationInfo info) {
        // Writes to the live store that getRegistrationUrl and getDisplayText read.
        saveRegistrationInfo(context, info, Name.shared_key_url);
    }

    public static void saveRegistrationInfoAfterUpdate(Context context, ServiceRegistrationInfo info) {
        // Writes to the after-update store; nothing here reads it until copyRegistrationInfo moves
        // it over.
        saveRegistrationInfo(context, info, Name.shared_key_url_after_update);
    }

    public static void clearRegistrationInfoAfterUpdate(Context context) {
        if (context == null) {
            return;
        }
        // Empties the after-update store; apply() persists asynchronously.
        SharedPreferences shared = context.getSharedPreferences(Name.shared_key_url_after_update,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.apply();
    }

    //将更新后保存的注册信息复制到当前使用的注册信息中,并清空更新后的信息
    public static void copyRegistrationInfo(Context context) {
        // Moves staged data into the live store key by key, then clears the staging store. An
        // empty staging store leaves the live store untouched. Only the country and the keys
        // defined by the three enums are copied. A key absent from staging is written as "" in the
        // live store rather than left as it was, while live keys outside the enums are kept.
        if (context == null) {
            return;
        }
        SharedPreferences sharedAfterUpdate = context.getSharedPreferences(Name.shared_key_url_after_update,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editorAfterUpdate = sharedAfterUpdate.edit();
        Map<String, ?> allInfo = sharedAfterUpdate.getAll();
        // With nothing staged, the loops below would overwrite every live value with an empty
        // string, so the copy stops here.
        if (allInfo == null || allInfo.size() == 0) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Name.shared_key_url,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(Name.key_country, sharedAfterUpdate.getString(Name.key_country, ""));
        for (RegistrationUrlType type : RegistrationUrlType.values()) {
            String value = sharedAfterUpdate.getString(type.getSharedKey(), "");
            editor.putString(type.getSharedKey(), value);
        }
        for (DisplayTextType type : DisplayTextType.values()) {
            String value = sharedAfterUpdate.getString(type.getSharedKey(), "");
            editor.putString(type.getSharedKey(), value);
        }
        for (ImageUrlType type : ImageUrlType.values()) {
            // ImageUrlType has no getter, so its private field is read directly, which the
            // enclosing class is allowed to do.
            String value = sharedAfterUpdate.getString(type.sharedKey, "");
            editor.putString(type.sharedKey, value);
        }
        // The staging clear is queued before the live write; both are asynchronous apply() calls
        // on different files.
        editorAfterUpdate.clear();
        editorAfterUpdate.apply();
        editor.apply();
    }

    //保存的国家与当前国家不同时,清空注册信息和Boc画面信息
    public static void checkCountryNameChanged(Context context) {
        // Compares the stored lowercase country with the current one. With nothing stored, the
        // saved value is empty and nothing is cleared.
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Name.shared_key_url,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        String countryName = shared.getString(Name.key_country, "");
        String currentCountryName = getCountryNameForBasApi();
        // Example: stored "gb" with the device now set to "us" clears the live registration store
        // and resets BocUtil's teaser and banner state.
        if (!TextUtils.isEmpty(countryName) && !countryName.equals(currentCountryName)) {
            editor.clear().apply();
            BocUtil.clearBocServiceUIInfo(context);
        }
    }



    /**
     * A null info clears the target store instead of writing to it. Entries are stored under the
     * names given in the response, so only names that match an enum's sharedKey become readable
     * through getRegistrationUrl or getDisplayText. Existing keys that the response does not
     * mention are kept.
     */
    private static void saveRegistrationInfo(Context context,
                                             ServiceRegistrationInfo info,
                                             String nameKey) {
        if (context == null || TextUtils.isEmpty(nameKey)) {
            return;
        }
        if (info == null) {
            context.getSharedPreferences(nameKey, Context.MODE_PRIVATE).edit().clear().apply();
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(nameKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // Tags the data with the device country at save time; checkCountryNameChanged compares
        // against this later.
        editor.putString(Name.key_country, getCountryNameForBasApi());
        List<ServiceRegistrationInfo.ServiceRegistrationUrl> registrationUrls =
                info.getServiceRegistrationUrls();
        if (registrationUrls != null && registrationUrls.size() > 0) {
            // Null entries are skipped. A duplicate name overwrites the earlier value in the same
            // editor, so the last one wins.
            for (ServiceRegistrationInfo.ServiceRegistrationUrl url : registrationUrls) {
                if (url == null) {
                    continue;
                }
                editor.putString(url.getName(), url.getUrl());
            }
        }
        List<ServiceRegistrationInfo.DisplayMessageText> displayMessageTexts =
                info.getDisplayMessageTexts();
        if (displayMessageTexts != null && displayMessageTexts.size() > 0) {
            for (ServiceRegistrationInfo.DisplayMessageText text : displayMessageTexts) {
                if (text == null) {
                    continue;
                }
                editor.putString(text.getName(), text.getMessage());
            }
        }
        List<ServiceRegistrationInfo.ServiceImageUrl> serviceImageUrl =
                info.getServiceImageUrls();
        if (serviceImageUrl != null && serviceImageUrl.size() > 0) {
            for (ServiceRegistrationInfo.ServiceImageUrl url : serviceImageUrl) {
                if (url == null) {
                    continue;
                }
                editor.putString(url.getName(), url.getUrl());
            }
        }
        // A single apply() commits the country and all entries together.
        editor.apply();
    }

    public static void clearRegistrationInfo(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Name.shared_key_url,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns "" when nothing is stored or context is null; BocUtil.isServiceSupported treats ""
     * as unsupported. Only the live store is read, never the after-update store.
     */
    public static String getRegistrationUrl(Context context, RegistrationUrlType type) {
        if (context == null) {
            return "";
        }
        String name = Name.shared_key_url;
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared.getString(type.getSharedKey(), "");
    }

    public static String getDisplayText(Context context, DisplayTextType type) {
        if (context == null) {
            return "";
        }
        String name = Name.shared_key_url;
        SharedPreferences shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return shared.getString(type.getSharedKey(), "");
    }

    //记录是否已经调用过BasApi
    public static void saveCallBasApiCompleted(Context context, boolean isCompleted) {
        // Records a global flag and, for supported countries, a second per-country flag in the
        // same preference file. Passing false still sets the per-country flag to true, because
        // that helper always writes true.
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Name.name_call_bas_api_completed,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(Name.key_call_bas_api_completed, isCompleted);
        editor.apply();

        //当前国家是支持的国家时,按国家保存调用记录
        if (BasUtil.getCurrentCountryIsSupported()) {
            BasUtil.saveCallBasApiCompletedBySupportedCountry(context);
        }
    }

    public static boolean getCallBasApiCompleted(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences shared = context.getSharedPreferences(Name.name_call_bas_api_completed,
                Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been saved.
        return shared.getBoolean(Name.key_call_bas_api_completed, false);
    }

    private static Retrofit getRetrofit() {
        return RetrofitHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when the class is first initialized, and JVM class
     * initialization makes that happen once even across threads. The base URL can be overridden
     * through a system property, and Gson maps the JSON body to ServiceRegistrationInfo.
     */
    private static final class RetrofitHolder {
        private static final Retrofit INSTANCE = new Retrofit.Builder()
                .baseUrl(System.getProperty("mfc.bas.url", "https://adaptive.example"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each sharedKey must equal the name the API returns for that URL, since saveRegistrationInfo
     * stores entries under the response's names.
     */
    public enum RegistrationUrlType {
        Login("login_url"),
        TeaserPage("teaser_page_url"),
        InitialSetup("initial_setup_page_url"),
        ManagementPage("management_page_url"),
        ;
        private String sharedKey;

        RegistrationUrlType(String sharedKey) {
            this.sharedKey = sharedKey;
        }

        public String getSharedKey() {
            return sharedKey;
        }
    }

    /**
     * Follows the same key contract as RegistrationUrlType, for message texts.
     */
    public enum DisplayTextType {
        HomeScreenBanner("home_screen_banner_link"),
        InformationScreen("information_screen_link"),
        StatusScreenPreInstallation("status_screen_preinstallation_link"),
        StatusScreenPostInstallation("status_screen_postinstallation_link"),
        ;

        private String sharedKey;

        DisplayTextType(String sharedKey) {
            this.sharedKey = sharedKey;
        }

        public String getSharedKey() {
            return sharedKey;
        }
    }

    /**
     * Follows the same key contract for image URLs; with no getter, copyRegistrationInfo reads the
     * field directly.
     */
    public enum ImageUrlType {
        AmazonUs("amazon_us"),
        BrSuppliesUs("brsupplies_us"),
        ;
        private String sharedKey;
        ImageUrlType(String sharedKey) {
            this.sharedKey = sharedKey;
        }
    }
    /**
     * Holds uppercase region codes; currently only "GB", taken from Locale.UK.
     */
    private static ArrayList<String> getSupportedCountries() {
        ArrayList<String> countries = new ArrayList<>();
        countries.add(Locale.UK.getCountry());
        return countries;
    }
    private static String getCurrentCountry() {
        Locale systemDefault = Locale.getDefault();
        return systemDefault.getCountry();
    }
    /**
     * Linear scan using a case-sensitive equals, so it relies on getCurrentCountry staying
     * uppercase, unlike getCountryNameForBasApi.
     */
    private static boolean getCurrentCountryIsSupported() {
        String current = getCurrentCountry();
        if (current != null) {
            ArrayList<String> countries = getSupportedCountries();
            for (String item : countries) {
                if (current.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }
    //当前国家是否已经调用过BasApi,不支持的国家返回true
    public static boolean getCallBasApiCompletedBySupportedCountry(Context context) {
        // Countries outside the supported list report true, as if the call had been made. For a
        // supported country, the per-country key is read, e.g. "key_call_bas_api_completedGB" for
        // the UK.
        if (context == null) {
            return false;
        }

        if (BasUtil.getCurrentCountryIsSupported()) {
            SharedPreferences shared = context.getSharedPreferences(Name.name_call_bas_api_completed,
                    Context.MODE_PRIVATE);
            return shared.getBoolean(Name.key_call_bas_api_completed + getCurrentCountry(), false);
        }

        return true;
    }

    private static void saveCallBasApiCompletedBySupportedCountry(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Name.name_call_bas_api_completed,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        // The key is the global key plus the uppercase region code, so each supported country gets
        // its own flag in the same file.
        editor.putBoolean(Name.key_call_bas_api_completed + getCurrentCountry(), true);
        editor.apply();
    }

    /**
     * Holds preference file names and keys; the registration keys themselves come from the enums.
     */
    private interface Name {
        String shared_key_url = "service_registration_info";
        String shared_key_url_after_update = "service_registration_info_after_update";
        String key_country = "country_name";

        //调用BasApi记录
        String name_call_bas_api_completed = "name_call_bas_api_completed";
        String key_call_bas_api_completed = "key_call_bas_api_completed";
    }
}

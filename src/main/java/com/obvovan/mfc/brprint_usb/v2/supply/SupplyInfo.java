/*
 * Holds the model, locale, site code and last check result that drive the supply-page lookup, and
 * persists them as one JSON string in private shared preferences. save serializes the whole object
 * with Gson. load reads it back and copies each field into this instance, falling back to defaults
 * when nothing is stored or the text is not valid JSON.
 */
package com.obvovan.mfc.brprint_usb.v2.supply;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil.CheckerResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

public class SupplyInfo {
    String modelName;
    Locale locale;
    String site = "OS";
    CheckerResult result;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getSite() {
        return site;
    }

    public CheckerResult getResult() {
        return result;
    }

    public void setResult(CheckerResult result) {
        this.result = result;
    }

    public SupplyInfo() {
        modelName = "NoDevice";
        locale = Locale.getDefault();
        site = "OS";
        result = CheckerResult.None;
    }


    /**
     * Resets to the same defaults as the constructor, so a reused instance forgets the previous
     * device.
     */
    public void init() {
        modelName = "NoDevice";
        locale = Locale.getDefault();
        site = "OS";
        result = CheckerResult.None;
    }

    /**
     * Trims a full printer name down to the model: it drops a fixed vendor prefix, then everything
     * from " series" on. Null gives an empty string, and a name with neither marker comes back
     * unchanged.
     */
    public static String extractModelNameOnly(String modelNames) {
        if (modelNames == null) return "";

        //e.g. "Brother MFC1234 series (Color Inkjet)" to "MFC1234"
        if (modelNames.contains("Brother ")) {
            modelNames = modelNames.substring("Brother ".length());
        }
        if (modelNames.contains(" series")) {
            modelNames = modelNames.substring(0, modelNames.indexOf(" series"));
        }
        return modelNames;
    }

    //serialize JSON

    private static final String PREF_NAME = "SupplyInfoSharedPrefKey";
    private static final String PREF_INFO = PREF_NAME+"_SupplyInfo";

    public void save(Context context) {
        // SharedPref setting
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // serial to save.
        Gson gson = new Gson();
        // commit writes synchronously and blocks the caller until the preference file is updated.
        pref.edit().putString(PREF_INFO, gson.toJson(this)).commit();
    }

    public void load(Context context) {
        // SharedPref setting
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // read and deserial
        SupplyInfo info;
        Gson gson = new Gson();
        try {
            String json = pref.getString(PREF_INFO, "");
            info = gson.fromJson(json, SupplyInfo.class);
        } catch (JsonSyntaxException e) {
            info = new SupplyInfo();
        }

        // An empty stored string makes Gson return null rather than throw, so this check supplies
        // the defaults on first run.
        if (info == null) info = new SupplyInfo();
        modelName = info.modelName;
        locale = info.locale;
        site = info.site;
        result = info.result;
    }
}

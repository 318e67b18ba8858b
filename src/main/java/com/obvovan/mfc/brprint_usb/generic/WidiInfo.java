/*
 * Holds a device name, MAC address and IP address, each "NONE" until set, and persists them as one
 * JSON string in private shared preferences through Gson. load copies the saved values into this
 * object and falls back to the defaults when nothing valid is stored.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class WidiInfo {

    private String mDeviceName = "NONE";
    private String mMacAddress = "NONE";
    private String mIpAddress = "NONE";

    /**
     * Accessor
     * @return device name
     */
    public String getDeviceName() {
        return mDeviceName;
    }
    /**
     * Accessor
     * @param DeviceName device name
     */
    public void setDeviceName(String DeviceName) {
        // Null is refused with a NullPointerException whose message names the field; the other two
        // setters do the same.
        if (DeviceName == null) {
            throw new NullPointerException("mDeviceName");
        }
        mDeviceName = DeviceName;
    }
    /**
     * Accessor
     * @return mac address
     */
    public String getMacAddress() {
        return mMacAddress;
    }
    /**
     * Accessor
     * @param MacAddress mac address
     */
    public void setMacAddress(String MacAddress) {
        if (MacAddress == null) {
            throw new NullPointerException("mMacAddress");
        }
        mMacAddress = MacAddress;
    }
    /**
     * Accessor
     * @return ip address
     */
    public String getIpAddress() {
        return mIpAddress;
    }
    /**
     * Accessor
     * @param IpAddress ip address
     */
    public void setIpAddress(String IpAddress) {
        if (IpAddress == null) {
            throw new NullPointerException("mIpAddress");
        }
        mIpAddress = IpAddress;
    }

    public WidiInfo() {}

    //////////////////////////////////////////////////////////////////
    // preferences
    public void save(Context context) {
        SharedPreferences pref = context.getSharedPreferences("WidiInfoSharedPrefKey", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // commit writes synchronously, and the whole object, with all three fields, is stored
        // under one key.
        pref.edit().putString("WidiInfoSharedPrefKey_WidiInfo", gson.toJson(this)).commit();
    }

    public void load(Context context) {
        // get json
        SharedPreferences pref = context.getSharedPreferences("WidiInfoSharedPrefKey", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        WidiInfo data;
        // convert
        try {
            // The empty default string makes Gson return null, which is handled below; malformed
            // JSON throws and is replaced by a fresh default object.
            data = gson.fromJson(pref.getString("WidiInfoSharedPrefKey_WidiInfo", ""), WidiInfo.class);
        } catch (JsonSyntaxException e) {
            data = new WidiInfo();
        }
        // Both the unset case and the unreadable case end here with all three values set to
        // "NONE".
        if (data == null) {
            data = new WidiInfo();
        }
        // Set data
        mMacAddress = data.mMacAddress;
        mIpAddress = data.mIpAddress;
        mDeviceName = data.mDeviceName;
    }
}

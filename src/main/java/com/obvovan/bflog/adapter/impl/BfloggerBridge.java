/*
 * Keeps the Android Application passed to setApplication and answers device questions for
 * ClientController: screen size, MAC address, CPU and memory text, NFC, and network availability.
 * Display size and MAC address are cached in static fields and also persisted in the private
 * "bflogInfo" shared preferences, where a stored value wins over a freshly measured one.
 * setApplication must run before those methods, because the preference helpers use the application
 * context directly. WINDOW_SERVICE, CONNECTIVITY_SERVICE and MODE_PRIVATE are Context constants
 * inherited through Activity.
 */
package com.obvovan.bflog.adapter.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class BfloggerBridge extends Activity {
    private static Application application;
    private static Context applicationContext;
    private static WindowManager windowManager;
    private static ConnectivityManager connectivityManager;
    private static Integer displayHeight;
    private static Integer displayWidth;
    private static String macAddress;
    private static final String MAC_ADDRESS = "macAddress";
    private static final String PREFERENCE_NAME = "bflogInfo";
    private static final String DISPLAY_WIDTH = "displayWidth";
    private static final String DISPLAY_HEIGHT = "displayHeight";
    private static String clientIdFilePath;
    private static String cpuInfo;
    private static Boolean hasNfcDevice;
    private BfloggerBridge(){       
    }
    
    public static void setApplication(Application _application){
        application = _application;
        setManagers();
    }
    
    /**
     * Returns false and leaves the managers untouched when no application has been set.
     */
    private static boolean setManagers(){
        if(application != null) {
            applicationContext = application.getApplicationContext();
            windowManager = (WindowManager)applicationContext.getSystemService(WINDOW_SERVICE);
            connectivityManager = (ConnectivityManager)applicationContext.getSystemService(CONNECTIVITY_SERVICE);    
            return true;
        }
        return false;
    }
    
    /**
     * If all three references are already cached nothing is fetched again; otherwise it retries
     * setManagers, which keeps failing until setApplication has been called.
     */
    private static boolean refreshManagers(){
        boolean notNullAll = true;
        notNullAll = notNullAll && connectivityManager != null;
        notNullAll = notNullAll && windowManager != null;
        notNullAll = notNullAll && applicationContext != null;
        if(notNullAll) {
            return true;
        }
        return setManagers();
    }
    
    public static void setClientIdFile(String filePath){
        clientIdFilePath = filePath;
    }
    
    static String getClientIdFilePath(){
        return clientIdFilePath;
    }
    
    /**
     * hasNfcDevice is only ever assigned false in this class, so this always returns false.
     */
    static boolean hasNfc(){
        if (hasNfcDevice == null) {
            hasNfcDevice = false;
        }
        return hasNfcDevice;
    }
    
    /**
     * The manager is queried on every miss because its result is the default argument. A
     * previously stored preference still overrides it, and the chosen value, even 0, is written
     * back.
     */
    static int getDisplayHeight(){
        if(displayHeight == null || displayHeight == 0) {
            int savedDisplayHeight = getPreference(DISPLAY_HEIGHT, getDisplayHeightFromManager());
            displayHeight = savedDisplayHeight;
            savePreference(DISPLAY_HEIGHT, displayHeight);
        }
       return displayHeight;
    }
    
    private static int getDisplayHeightFromManager(){
        if(!refreshManagers()) {
            return 0;
        }
        return windowManager.getDefaultDisplay().getHeight();
        
    }
    
    /**
     * Same scheme as getDisplayHeight, using the width key and the display width.
     */
    static int getDisplayWidth(){
        if(displayWidth == null || displayWidth == 0) {
            int savedDisplayWidth = getPreference(DISPLAY_WIDTH, getDisplayWidthFromManager());
            displayWidth = savedDisplayWidth;
            savePreference(DISPLAY_WIDTH, displayWidth);
        }
       return displayWidth;
    }
    
    private static int getDisplayWidthFromManager(){
       if (!refreshManagers()) {
           return 0;
       }
       return windowManager.getDefaultDisplay().getWidth();
    }
    
    /**
     * With no application set, this call throws a NullPointerException.
     */
    public static AssetManager getAssetManager(){
        return application.getAssets();
    }
    
    
    /**
     * As with the display size, a stored preference beats the interface lookup, which runs on
     * every cache miss, and the chosen value is saved back.
     */
    static String getMacAddress(){    
        if(macAddress == null || macAddress == ""){
            String cachedMacAddress = getPreference(MAC_ADDRESS, getMacAddressFromNIF());
            macAddress = cachedMacAddress;
            savePreference(MAC_ADDRESS, cachedMacAddress);
        }  
        return macAddress;
    }
    
    // Hardware address of the first named network interface that has one, or "" if none.
    private static String getMacAddressFromNIF(){
        String macAddress = "";
        try{
            Enumeration<NetworkInterface> networkInterfaceList = NetworkInterface.getNetworkInterfaces();
            NetworkInterface networkInterface = null;
            while(networkInterfaceList.hasMoreElements()) {
                networkInterface = networkInterfaceList.nextElement();
                // Interfaces without a name or without a hardware address are skipped, and the
                // loop stops at the first usable one.
                if(networkInterface.getName()==null) {
                    continue;
                }
                if(networkInterface.getHardwareAddress()==null) {
                    continue;
                }
                macAddress = getHexString(networkInterface.getHardwareAddress());
                break;
            }
            
        }catch(Throwable ex) {
            macAddress = "";
        }
        return macAddress;
    }
    
    /**
     * Two lowercase hex digits per byte with no separators; Formatter prints negative bytes as
     * unsigned, so {0x0A, (byte)0xFF} becomes "0aff".
     */
    private static String getHexString(byte[] bytes) {
        StringBuilder bytesString = new StringBuilder();
        for(byte b: bytes) {
            bytesString.append(String.format("%02x", b));
        }
        return bytesString.toString();
    }
    
    
    
    /**
     * Returns false when the managers cannot be obtained, when there is no active network, or when
     * the active network reports itself unavailable.
     */
    static boolean isNetworkAvailable(){
       if (!refreshManagers()) {
           return false;
       }
	   NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	   if( networkInfo != null && networkInfo.isAvailable()){
	       return true;
	   }
       return false;
    }
    
    static String getCpuInfo(){
        // Only a non-null result is cached; after an IOException cpuInfo stays null, so null is
        // returned and the file is read again on the next call.
        if(cpuInfo != null) return cpuInfo;
        try{
            // Every line of the file is joined into one string with ";" between lines.
            cpuInfo = StringUtils.join(FileUtils.readLines(new File("/proc/cpuinfo")), ";");
        }catch(IOException e){
        }
        return cpuInfo;
    }
    
    static String getMemoryInfo(){
        String memoryInfo = "";
        try{
            // Not cached, so the file is re-read on each call.
            List<String> lines = FileUtils.readLines(new File("/proc/meminfo"));
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                // Every space is removed and each line gets a trailing ";", so "MemTotal:   2048
                // kB" becomes "MemTotal:2048kB;".
                sb.append(line.replaceAll(" ",""));
                sb.append(";");
            }
            memoryInfo = sb.toString();
        }catch(IOException e){
        }
        return memoryInfo;
    }
    
    /**
     * commit writes synchronously; the int and String overloads share one private preferences
     * file.
     */
    private static void savePreference(final String key, final int value){
        SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putInt(key, value);
        e.commit();
    }
    
    private static int getPreference(final String key, final int defaultValue){
        SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }
    
    private static void savePreference(final String key, final String value){
        SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString(key, value);
        e.commit();
    }
    
    private static String getPreference(final String key, final String defaultValue){
        SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

}

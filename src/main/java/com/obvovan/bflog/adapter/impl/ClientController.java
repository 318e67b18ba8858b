/*
 * Singleton that assembles device attributes into a flat string map via BfAdapterLogModel, for
 * merging into log records. On first use getInstance collects the common values: client id,
 * Android build fields, display size and network data, mostly read through BfloggerBridge, which
 * should therefore be configured first. getSystemValues then returns a new map on each call, with
 * the current default locale's language and country added over the cached values.
 */
package com.obvovan.bflog.adapter.impl;

import android.os.Build;

import com.obvovan.bflog.adapter.models.BfAdapterLogModel;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ClientController {
    private static ClientController instance = new ClientController();
    String clientId;
    private Map<String, String> commonLogValues;
    private ClientController() {
        clientId = "";
    }

    public static ClientController getInstance(){
        // Values are collected once; if setCommonLogValues throws, the field stays null and the
        // next call tries again.
        if(instance.commonLogValues == null){
            instance.setCommonLogValues();
        }
        return instance;
    }

    public String getClientId(){
        if(StringUtils.isBlank(this.clientId)) {
            this.clientId = readOrCreateClientId();
        }
        return clientId;
    }
      
    /**
     * A fresh UUID is made up front, and readable non-blank file content replaces it. The chosen
     * id is rewritten to the file so later runs reuse it. With no path set, the File constructor
     * throws on null; the exception is swallowed and the unsaved fresh UUID is returned.
     */
    private String readOrCreateClientId(){
        String newClientId = UUID.randomUUID().toString();
        String clientId = newClientId;
        try{
            String filePath = BfloggerBridge.getClientIdFilePath();
            File clientIdFile = new File(filePath);
            if(clientIdFile.canRead()){
                clientId = FileUtils.readFileToString(clientIdFile);
            }
            if(StringUtils.isBlank(clientId)){
                clientId = newClientId;
            }
            FileUtils.deleteQuietly(clientIdFile);
            FileUtils.writeStringToFile(clientIdFile, clientId);
        }catch(Exception e){
        }
        return clientId;
    }
    
    public Map<String,String> getSystemValues(){
        Map<String,String> ret = new HashMap<String, String>();
        // Locale entries go in last, so they override same-named cached keys; the locale is read
        // on each call, so a changed default shows up.
        ret.putAll(commonLogValues);
        ret.putAll(getLocaleMap());
        return ret;
    }

    private void setCommonLogValues(){
        BfAdapterLogModel logModel = new BfAdapterLogModel();
        logModel.common.terminal.clientId = this.getClientId();
        setAndroidInfoValues(logModel);
        setDisplayInfoValues(logModel);
        setNetworkInfo(logModel);
        this.commonLogValues = logModel.toMap();
    }
    
    private void setAndroidInfoValues(BfAdapterLogModel logModel){
        logModel.common.terminal.modelName = Build.MODEL;
        logModel.common.terminal.os = "android";
        logModel.common.terminal.osVersion = Build.VERSION.RELEASE;
        logModel.misc.put("terminal.product", Build.PRODUCT);
        logModel.misc.put("terminal.manufacturer", Build.MANUFACTURER);
    }
    
    /**
     * A failure leaves the display keys out instead of aborting collection; if only the height
     * lookup fails, the width already added stays.
     */
    private void setDisplayInfoValues(BfAdapterLogModel logModel){
        try{
            logModel.misc.put("terminal.display.width", String.valueOf(BfloggerBridge.getDisplayWidth()));
            logModel.misc.put("terminal.display.height", String.valueOf(BfloggerBridge.getDisplayHeight()));
        }catch(Exception e){
        }
    }
    private void setCpuInfoValues(BfAdapterLogModel logModel){
        try{
            logModel.common.terminal.cpuInfo = BfloggerBridge.getCpuInfo();
        }catch(Exception e){
        }
    }
    
    private void setNfcIsExists(BfAdapterLogModel logModel){
        boolean hasNfc = BfloggerBridge.hasNfc();
        logModel.misc.put("terminal.nfc.exists", String.valueOf(hasNfc));
    }
    
    private void setNetworkInfo(BfAdapterLogModel logModel){
        // The IP address is a fixed marker string, not a looked-up address.
        logModel.common.terminal.ipAddress = "____IP_ADDRESS_FOR_REPLACEMENT____";
        logModel.common.terminal.macAddress = BfloggerBridge.getMacAddress();
    }

    private Map<String,String> getLocaleMap(){
        BfAdapterLogModel logModel = new BfAdapterLogModel();
        Locale locale = Locale.getDefault();
        logModel.common.terminal.language = locale.getLanguage();
        logModel.common.terminal.country = locale.getCountry();
        return logModel.toMap();
    }

}

/*
 * Builds log records by merging four sources: the caller's values, defaults from
 * BfLogger.properties, constructor overrides and the device values from ClientController. The
 * constructor stores the directory and permission and copies the overrides. initialize then loads
 * the properties, fills in missing defaults, creates the file controller and finally the queue
 * that wraps it. That order matters because the controller's app id is read through the merged
 * values, and the queue needs the controller. Revoking permission, or calling forceUpload, hands
 * the queue to a runner on a new thread.
 */
package com.obvovan.bflog;

import com.obvovan.bflog.adapter.impl.ClientController;
import com.obvovan.bflog.queue.BfLogQueue;
import com.obvovan.bflog.queue.ClearLogsRunner;
import com.obvovan.bflog.queue.ForceUploadRunner;
import com.obvovan.bflog.queue.JSONLogFileController;
import com.obvovan.bflog.utils.ResourceUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

public class BfLogger implements Cloneable{
    private Map<String, String> commonSettingValuesMap;
    private BfLogQueue queue;
    private Map<String,String> overridedCommonValues;
    private JSONLogFileController fileController;
    private String _logDirectory;
    private boolean _isPermitted;
    private SimpleDateFormat sdf;

    public BfLogger(String logDirectory, Boolean isPermitted ,Map<String, String> commonLogValues) throws IOException{
        overridedCommonValues = new HashMap<String, String>();
        _logDirectory = logDirectory;
        // isPermitted is unboxed into a primitive field, so passing null throws a
        // NullPointerException here.
        _isPermitted = isPermitted;
        checkPermission();
        if (commonLogValues != null) {
            overridedCommonValues.putAll(commonLogValues);
        }
        this.initialize();
    } 
    
    /**
     * Only false has an effect, starting ClearLogsRunner on a new thread; true just records the
     * flag.
     */
    public void setPermission(boolean isPermitted){
    	_isPermitted = isPermitted;
    	checkPermission();
    }
    
    private void checkPermission(){
    	if(!_isPermitted){
    		new Thread(new ClearLogsRunner(queue)).start();
    	}
    }
    
    public BfLogger(String logDirectory, boolean isPermitted) throws IOException{
        this(logDirectory, isPermitted, new HashMap<String,String>());
    }
    
    public void forceUpload(){
        new Thread(new ForceUploadRunner(queue)).start();
    }

    /**
     * Later putAll calls overwrite earlier keys, so precedence rises from the caller's values
     * through properties defaults and constructor overrides to device values. For example, if both
     * logValues and the properties set common.appId, the properties value is kept unless an
     * override supplies one.
     */
    private Map<String,String> getMergedLog(Map<String, String> logValues){
        Map<String,String> returnMap = new HashMap<String, String>();
        returnMap.putAll(logValues); 
        returnMap.putAll(commonSettingValuesMap);
        returnMap.putAll(this.overridedCommonValues);
        returnMap.putAll(ClientController.getInstance().getSystemValues());
        return returnMap;
    }
    
    private void initialize() throws IOException{
        this.commonSettingValuesMap = ResourceUtils.getDefalutValuesForLog("BfLogger.properties");
    	setDefaultValuesIfMissing();
    	sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
    	sdf.setTimeZone(DateUtils.UTC_TIME_ZONE);		
    	generateLogFileController();
        resetRelationalObjects();
    }
    
    private void setDefaultValuesIfMissing(){
    	// Only keys absent from the properties get these values; a key present with an empty value
    	// is kept.
    	setDefaultValue("common.appId", "MISSING_APP");
    	setDefaultValue("common.logVersion", "1.00");    	
    }

    private void setDefaultValue(String key, String defaultValue){
    	if(this.commonSettingValuesMap.containsKey(key)==false){
    		this.commonSettingValuesMap.put(key, defaultValue);
    	}
    }
    
    private void resetRelationalObjects(){
        queue = new BfLogQueue(this.fileController);
    }

    private void generateLogFileController() throws NumberFormatException, IOException{		
		int rotateLines = Integer.parseInt(ResourceUtils.getStringProperty("BfLogger.properties", "rotateLines").toString());
		long remainingHour = Long.parseLong(ResourceUtils.getStringProperty("BfLogger.properties","remainingHours").toString());
		// Hours to milliseconds, computed in long: for example 24 hours gives 24*60*60*1000 =
		// 86,400,000.
		long remainingMilliSecond = remainingHour * 60 * 60 * 1000;
		// The app id comes from a full merge of an empty record, so an override or device value
		// for common.appId replaces the properties value. This call also triggers
		// ClientController's one-time collection of device values.
		fileController = new JSONLogFileController(this._logDirectory, getMergedLog(new HashMap<String, String>()).get("common.appId"), rotateLines, remainingMilliSecond);
	}
}

/*
 * Holds one device's firmware-update check state as a Gson-mapped bean: the firmware version read
 * from the device, the newest version offered, whether an update exists, two "already shown" UI
 * flags, whether this device has been checked, and the time of the last check. Every field has a
 * default, so a fresh instance or a JSON document lacking a key still yields non-null info
 * objects, false flags and a zero time.
 */
package com.obvovan.mfc.brprint_usb.generic;

import com.obvovan.mfc.firmupdate.FirmVersionInfo;
import com.obvovan.mfc.firmupdate.NewVersionInfo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Plain getter/setter bean; nothing is validated, so setters accept null for the two info objects
 * and replace the defaults.
 */
public class FirmVersionUpdateInfo {
    @Expose
    @SerializedName("firmversionInfo")
    private FirmVersionInfo firmversionInfo = new FirmVersionInfo();

    @Expose
    @SerializedName("newVersionInfo")
    private NewVersionInfo newVersionInfo = new NewVersionInfo();

    @Expose
    @SerializedName("isFirmVersionHasUpdate")
    private boolean isFirmVersionHasUpdate = false;

    /**
     * The JSON key omits "OnTop" from the field name, so the field can be renamed freely, but
     * changing this key would stop Gson from reading flags already saved under it.
     */
    @Expose
    @SerializedName("hasFirmUpdateDialogAlreadyShows")
    private boolean hasFirmUpdateDialogOnTopAlreadyShows = false;

    @Expose
    @SerializedName("hasFirmUpdateStatusAlreadyShows")
    private boolean hasFirmUpdateStatusAlreadyShows = false;

    @Expose
    @SerializedName("isCurrentDeviceFirmVerChecked")
    private boolean isCurrentDeviceFirmVerChecked = false;

    /**
     * Compared by FirmVersionUpdateUtil.hasTimeThroughOneWeek, which divides by milliseconds per
     * day; the default 0 therefore makes any current time count as more than seven days since the
     * last check.
     */
    @Expose
    @SerializedName("lastCheckVersionTime")
    private long lastCheckVersionTime = 0;

    public FirmVersionInfo getFirmversionInfo() {
        return firmversionInfo;
    }

    public void setFirmversionInfo(FirmVersionInfo firmversionInfo) {
        this.firmversionInfo = firmversionInfo;
    }

    public NewVersionInfo getNewVersionInfo() {
        return newVersionInfo;
    }

    public void setNewVersionInfo(NewVersionInfo newVersionInfo) {
        this.newVersionInfo = newVersionInfo;
    }

    public boolean isFirmVersionHasUpdate() {
        return isFirmVersionHasUpdate;
    }

    public void setFirmVersionHasUpdate(boolean firmVersionHasUpdate) {
        isFirmVersionHasUpdate = firmVersionHasUpdate;
    }

    public boolean isHasFirmUpdateDialogOnTopAlreadyShows() {
        return hasFirmUpdateDialogOnTopAlreadyShows;
    }

    public void setHasFirmUpdateDialogOnTopAlreadyShows(boolean hasFirmUpdateDialogOnTopAlreadyShows) {
        this.hasFirmUpdateDialogOnTopAlreadyShows = hasFirmUpdateDialogOnTopAlreadyShows;
    }

    public boolean isHasFirmUpdateStatusAlreadyShows() {
        return hasFirmUpdateStatusAlreadyShows;
    }

    public void setHasFirmUpdateStatusAlreadyShows(boolean hasFirmUpdateStatusAlreadyShows) {
        this.hasFirmUpdateStatusAlreadyShows = hasFirmUpdateStatusAlreadyShows;
    }

    public boolean isCurrentDeviceFirmVerChecked() {
        return isCurrentDeviceFirmVerChecked;
    }

    public void setCurrentDeviceFirmVerChecked(boolean currentDeviceFirmVerChecked) {
        isCurrentDeviceFirmVerChecked = currentDeviceFirmVerChecked;
    }

    public long getLastCheckVersionTime() {
        return lastCheckVersionTime;
    }

    public void setLastCheckVersionTime(long lastCheckVersionTime) {
        this.lastCheckVersionTime = lastCheckVersionTime;
    }

}

/*
 * Collects printer status, supply levels, fax memory state and firmware update state from the
 * current device, and turns them into a badge and visibility for the settings entry on the top
 * screen. onDeviceChanged resets the cached values and decides visibility through
 * updateVisibility, which reads the fixed values (updateConstInfo) and the changing ones
 * (updateVariableInfo, updateAlertStatus). onUiPolling then refreshes the changing values on each
 * poll and starts a firmware check against the server or the device MIB. Both firmware paths
 * reload and save a FirmVersionUpdateInfo through SaveLoadUtility. The fields annotated with
 * Expose are persisted through the two nested Gson adapters, which store the maintenance list as
 * raw bytes and the fax memory as named numbers and enum names.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateInfo;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateUtil;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.UIPollingInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.AlertCodeEnum;
import com.obvovan.mfc.firmupdate.CheckException;
import com.obvovan.mfc.firmupdate.FirmVersionInfo;
import com.obvovan.mfc.firmupdate.MibCheckCallbackIfc;
import com.obvovan.mfc.firmupdate.MibCheckException;
import com.obvovan.mfc.firmupdate.NewVersionInfo;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.func.MfcFuncFaxRxMemory;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.CharsetUnknown;
import com.obvovan.mfc.mfcpcontrol.mib.TypeValuePair;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueCountWithType;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueLifeStatusWithType;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueList;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValuePercentWithType;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValues;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mib.brim.LifeStatus;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@ExposeClass
public class SettingFunc extends FuncBase implements UIPollingInterface, TopFuncButtonAdapter {

    private static final String TAG = "" + SettingFunc.class.getSimpleName();

    /**
     * Fixed identifier that the constructor registers through setUuid; the function list is keyed
     * by these UUIDs, as updateVariableInfo shows when it looks up FaxRxFunc.
     */
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("9cd05b40-4ec2-11e4-916c-0800200c9a66"));

    /**
     * Device IP address as text; updateConstInfo keeps the previous value when the MIB read gives
     * nothing.
     */
    @Expose
    @SerializedName("inetAddressStr")
    private String inetAddressStr = "";

    @Expose
    @SerializedName("serialNumber")
    private String serialNum = "";

    @Expose
    @SerializedName("firmVersion")
    private String firmVer = "";

    /**
     * Maintenance values read from brInfoMaintenance; for every supply type this is the primary
     * list.
     */
    @Expose
    @SerializedName("infoMaintenanceValueList")
    private BrIMValueListJsonAdapter.BrIMValueListWrapper infoMaintenanceValueList = new BrIMValueListJsonAdapter.BrIMValueListWrapper();

    /**
     * Second maintenance list, filled only for SimpleCartridge supplies and merged after the first
     * one by getInfoMaintenanceValueList.
     */
    @Expose
    @SerializedName("infoMaintenanceValueList2")
    private BrIMValueListJsonAdapter.BrIMValueListWrapper infoMaintenanceValueList2 = new BrIMValueListJsonAdapter.BrIMValueListWrapper();

    /**
     * Held as the wrapper subtype so that its JsonAdapter annotation controls how it is persisted.
     */
    @Expose
    @SerializedName("faxRxMemory")
    private MfcFuncFaxRxMemoryJsonAdapter.MfcFuncFaxRxMemoryWrapper faxRxMemory = new MfcFuncFaxRxMemoryJsonAdapter.MfcFuncFaxRxMemoryWrapper();

    /**
     * Toner or ink life values in colorant order for supply types other than SimpleCartridge; may
     * hold up to four entries with trailing nulls.
     */
    private List<BrIMValues.TonerInkLife> inkTonerLifeList = new ArrayList<>();

    /**
     * Starts as Offline, and updateAlertStatus falls back to Offline whenever a MIB read fails.
     */
    private AlertCodeEnum deviceAlertCode = AlertCodeEnum.Offline;

    private String alertDescription = "";

    private OidFactory.DeviceStatus deviceStatus = OidFactory.DeviceStatus.Unknown;

    /**
     * Cartridge model text per color, reordered by sortCartridgeModels; updateVisibility shows the
     * function when the Black entry is non-empty.
     */
    @Expose
    @SerializedName("cartridgeNumbers")
    private Map<CMYK, String> cartridgeModels = new HashMap<>();

    /**
     * Charset for alert descriptions, resolved once from the device localization; it stays null
     * while the device reports a charset that is not supported, so the lookup is tried again on
     * the next poll.
     */
    private Charset mibvalPrtLocalizationCharacter = null;

    /**
     * Firmware update state; reloaded from storage on each poll and by each check callback, so
     * this in-memory copy is replaced rather than edited across calls.
     */
    private FirmVersionUpdateInfo mFirmVersionUpdateInfo;

    @Expose
    @SerializedName("supplyType")
    private OidFactory.BrSupplyType supplyType = OidFactory.BrSupplyType.Cartridge;

    /**
     * Read from brLifePagecntFunction only for SimpleCartridge supplies.
     */
    private OidFactory.BrVisible lifePageCntVibility = OidFactory.BrVisible.Invisible;

    /**
     * These five lists are refilled in colorant order only when the supply type is
     * SimpleCartridge.
     */
    private List<BrIMValues.CartridgeLife> cartridgeLifeList = new ArrayList<>();

    private List<BrIMValues.SubTankLife> subTankLifeList = new ArrayList<>();

    private List<BrIMValues.TonerInk> inkConditionList = new ArrayList<>();

    private List<BrIMValues.ISOLifePageCount> isoLifePageCountList = new ArrayList<>();

    private List<BrIMValues.CoverageLifePageCount> coverageLifePageCountList = new ArrayList<>();

    private List<BrIMValues.ISOCartridgeMaxPageCount> isoCartridgeMaxPageCountList = new ArrayList<>();

    private List<BrIMValues.CoverageCartridgeMaxPageCount> coverageCartridgeMaxPageCountList = new ArrayList<>();


    @Override
    public String toString() {
        return "SettingFunc(inetAddressStr=" + this.inetAddressStr + ", serialNum=" + this.serialNum + ", firmVer=" + this.firmVer + ", infoMaintenanceValueList=" + this.infoMaintenanceValueList
                + ", infoMaintenanceValueList2=" + this.infoMaintenanceValueList2 + ", faxRxMemory=" + this.faxRxMemory + ", inkTonerLifeList=" + this.inkTonerLifeList
                + ", deviceAlertCode=" + this.deviceAlertCode + ", alertDescription=" + this.alertDescription + ", deviceStatus=" + this.deviceStatus + ", cartridgeModels=" + this.cartridgeModels
                + ", mibvalPrtLocalizationCharacter=" + this.mibvalPrtLocalizationCharacter + ", mFirmVersionUpdateInfo=" + this.mFirmVersionUpdateInfo + ", supplyType=" + this.supplyType
                + ", lifePageCntVibility=" + this.lifePageCntVibility + ", cartridgeLifeList=" + this.cartridgeLifeList + ", subTankLifeList=" + this.subTankLifeList + ", inkConditionList="
                + this.inkConditionList + ", isoLifePageCountList=" + this.isoLifePageCountList + ", coverageLifePageCountList=" + this.coverageLifePageCountList + ", isoCartridgeMaxPageCountList="
                + this.isoCartridgeMaxPageCountList + ", coverageCartridgeMaxPageCountList=" + this.coverageCartridgeMaxPageCountList + ")";
    }


    public SettingFunc() {
        // Registers the fixed UUID so the function list can find this instance.
        super.setUuid(UUID_SELF);
    }


    public String getInetAddressStr() {
        return this.inetAddressStr;
    }


    public String getSerialNum() {
        return this.serialNum;
    }


    public String getFirmVer() {
        return this.firmVer;
    }


    public List<BrIMValues.TonerInkLife> getInkTonerLifeList() {
        return this.inkTonerLifeList;
    }


    public AlertCodeEnum getDeviceAlertCode() {
        return this.deviceAlertCode;
    }


    /**
     * アラートコード．
     *
     * @return アラートコートの説明
     */
    public String getAlertDescription() {
        return this.alertDescription;
    }


    public OidFactory.DeviceStatus getDeviceStatus() {
        return this.deviceStatus;
    }


    /**
     * Returns the stored map itself, so callers see later replacements only by calling again.
     */
    public Map<CMYK, String> getCartridgeModels() {
        return this.cartridgeModels;
    }


    public OidFactory.BrSupplyType getSupplyType() {
        return this.supplyType;
    }


    public OidFactory.BrVisible getLifePageCntVibility() {
        return this.lifePageCntVibility;
    }


    public List<BrIMValues.CartridgeLife> getCartridgeLifeList() {
        return this.cartridgeLifeList;
    }


    public List<BrIMValues.SubTankLife> getSubTankLifeList() {
        return this.subTankLifeList;
    }


    public List<BrIMValues.TonerInk> getInkConditionList() {
        return this.inkConditionList;
    }


    public List<BrIMValues.ISOLifePageCount> getIsoLifePageCountList() {
        return this.isoLifePageCountList;
    }


    public List<BrIMValues.CoverageLifePageCount> getCoverageLifePageCountList() {
        return this.coverageLifePageCountList;
    }


    public List<BrIMValues.ISOCartridgeMaxPageCount> getIsoCartridgeMaxPageCountList() {
        return this.isoCartridgeMaxPageCountList;
    }


    public List<BrIMValues.CoverageCartridgeMaxPageCount> getCoverageCartridgeMaxPageCountList() {
        return this.coverageCartridgeMaxPageCountList;
    }


    public MfcFuncFaxRxMemory getFaxRxMemory() {
        return this.faxRxMemory;
    }


    /**
     * For SimpleCartridge the two stored lists are copied into a new list, first list then second;
     * for any other type the stored first list is returned directly, so changes to it affect this
     * object.
     */
    public BrIMValueList getInfoMaintenanceValueList() {
        if (this.supplyType == OidFactory.BrSupplyType.SimpleCartridge) {
            BrIMValueList brIMValueList = new BrIMValueList();
            brIMValueList.addAll(this.infoMaintenanceValueList.brIMValueList);
            brIMValueList.addAll(this.infoMaintenanceValueList2.brIMValueList);
            return brIMValueList;
        } else {
            return this.infoMaintenanceValueList.brIMValueList;
        }
    }


    @Override
    public boolean onDeviceChanged(DeviceBase device) {
        // A true result from the base class means the device changed, and only then are the cached
        // device values cleared and the function hidden until updateVisibility decides again.
        boolean result = super.onDeviceChanged(device);
        if (result) {
            this.inetAddressStr = "";
            this.serialNum = "";
            this.firmVer = "";
            this.faxRxMemory = new MfcFuncFaxRxMemoryJsonAdapter.MfcFuncFaxRxMemoryWrapper();
            this.deviceAlertCode = AlertCodeEnum.Offline;
            this.alertDescription = "";
            this.deviceStatus = OidFactory.DeviceStatus.Unknown;
            this.cartridgeModels = new HashMap<>();
            this.mibvalPrtLocalizationCharacter = null;
            this.supplyType = OidFactory.BrSupplyType.Cartridge;
            this.lifePageCntVibility = OidFactory.BrVisible.Invisible;
            this.infoMaintenanceValueList = new BrIMValueListJsonAdapter.BrIMValueListWrapper();
            this.infoMaintenanceValueList2 = new BrIMValueListJsonAdapter.BrIMValueListWrapper();
            // The five SimpleCartridge lists are not reset here; they are refilled by the next
            // updateVariableInfo for a SimpleCartridge device.
            this.inkTonerLifeList = new ArrayList<>();
            super.setVisibility(View.GONE);
        }
        // Firmware state is replaced on every call, changed device or not; onUiPolling reloads it
        // from storage on the next poll.
        mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();

        // Visibility is worked out again after a device change, and also when the same device is
        // kept but the function is not currently visible, so a device that was hidden gets another
        // chance on each call.
        if (result || this.getVisibility() != View.VISIBLE) {
            this.updateVisibility(device);
        }
        return result;
    }


    private void updateVisibility(DeviceBase device) {
        // Order of the checks matters: no device shows the entry, NFC and USB devices always hide
        // it, and any other device must have the adapter named by hasPhoenixAdapter before any MIB
        // value is read.
        if (device instanceof NoDevice) {
            super.setVisibility(View.VISIBLE);
        } else if (device instanceof NfcDevice) {
            super.setVisibility(View.GONE);
        } else if (device instanceof USBDevice) {
            super.setVisibility(View.GONE);
        } else if (device.hasPhoenixAdapter() == false) {
            super.setVisibility(View.GONE);
        } else {
            // On this path the function is never VISIBLE yet, so updateAlertStatus returns at once
            // and the alert fields keep their Offline and Unknown values until the next poll.
            updateConstInfo(device);
            updateVariableInfo(device);
            updateAlertStatus();

            // A non-empty Black cartridge model shows the entry for any device type; without it
            // only a GcpDevice is hidden, while every other device is still shown.
            String blackModel = this.cartridgeModels.get(CMYK.Black);
            if (blackModel != null && !blackModel.equals("")) {
                super.setVisibility(View.VISIBLE);
            } else if (device instanceof GcpDevice) {
                super.setVisibility(View.GONE);
            } else {
                super.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Polls without the GONE check that onUiPolling has; the null device makes updateVariableInfo
     * use the current device.
     */
    public void onSettingPolling() {
        Log.d(TAG, "onSettingPolling");
        this.updateAlertStatus();
        this.updateVariableInfo(null);
        super.notifyObservers();
    }


    @Override
    public void onUiPolling() {
        // A hidden function does no MIB traffic at all on UI polls.
        if (super.getVisibility() == View.GONE) {
            return;
        }

        Log.d(TAG, "onUiPolling");
        this.updateAlertStatus();
        this.updateVariableInfo(null);
        // Observers are notified after both updates so they see the new alert and supply values
        // together.
        super.notifyObservers();

        DeviceBase device = super.getDevice();
        // While offline, a Wi-Fi device is asked once to refresh its address; isUpdatedIp is set
        // first so later offline polls skip the refresh for as long as it stays true.
        if (deviceAlertCode.equals(AlertCodeEnum.Offline) && !isUpdatedIp) {
            isUpdatedIp = true;
            if (device instanceof WifiDevice) {
                WifiDevice wifiDevice = (WifiDevice) device;
                wifiDevice.updateInetAddress();
            }
        }

        if (device instanceof WifiDevice) {
            WifiDevice wifiDevice = (WifiDevice) device;
            String selectPrinterType = wifiDevice.getSelectPrinterType();
            // Firmware checks run only for a Wi-Fi printer whose selected type is exactly
            // "WiFiDevice" and only while the entry is visible.
            if ("WiFiDevice".equals(selectPrinterType) && this.getVisibility() == View.VISIBLE) {
                try {
                    mFirmVersionUpdateInfo = SaveLoadUtility.loadFirmVerUpdateInfo();
                } catch (FileNotFoundException e) {
                    // No saved file yet means no check has been made, so a fresh info object leads
                    // to a server check below.
                    mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();
                }
                if (mFirmVersionUpdateInfo == null) {
                    return;
                }
                long currentTime = System.currentTimeMillis();
                if (InetUtil.isNetWorkConnected(super.getContext())) {
                    // Choice of check: with a network, a device that was never checked or was last
                    // checked more than a week ago goes to the server, otherwise only the device
                    // MIB is read; without a network only the MIB is read.
                    if (mFirmVersionUpdateInfo.isCurrentDeviceFirmVerChecked()) {
                        if (FirmVersionUpdateUtil.hasTimeThroughOneWeek(currentTime, mFirmVersionUpdateInfo.getLastCheckVersionTime())) {
                            checkFirmVerUpdateFromServer(device, wifiDevice.getHandler());
                        } else {
                            checkFirmVerUpdateFromMIBOnly(device, wifiDevice.getHandler());
                        }
                    } else {
                        checkFirmVerUpdateFromServer(device, wifiDevice.getHandler());
                    }
                } else {
                    checkFirmVerUpdateFromMIBOnly(device, wifiDevice.getHandler());
                }
            }
        }
    }


    /**
     * Asks the update server whether a newer firmware exists for the device; the handler is passed
     * on to FirmVersionUpdateUtil together with the callback.
     */
    private void checkFirmVerUpdateFromServer(DeviceBase device, Handler handler) {
        FirmVersionUpdateUtil firmVersionUpdateUtil = new FirmVersionUpdateUtil();

        firmVersionUpdateUtil.checkFirmVerUpdateInfoFromServer(device, handler, new FirmVersionUpdateUtil.CheckFirmVersionCallbackIfc() {
            @Override
            public void onCheckResultSuccess(boolean hasUpdated, NewVersionInfo newVersionInfo, FirmVersionInfo firmVersionInfo) {
                // The callback reloads the saved info instead of using the field, so values
                // written by another path in the meantime are kept and only the fields below are
                // overwritten.
                try {
                    mFirmVersionUpdateInfo = SaveLoadUtility.loadFirmVerUpdateInfo();
                } catch (FileNotFoundException e) {
                    mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();
                }

                if (mFirmVersionUpdateInfo == null) {
                    return;
                }
                mFirmVersionUpdateInfo.setFirmVersionHasUpdate(hasUpdated);
                mFirmVersionUpdateInfo.setCurrentDeviceFirmVerChecked(true);
                mFirmVersionUpdateInfo.setFirmversionInfo(firmVersionInfo);
                mFirmVersionUpdateInfo.setNewVersionInfo(newVersionInfo);
                // Stores the time of this check; onUiPolling compares it with the current time to
                // decide when to ask the server again.
                mFirmVersionUpdateInfo.setLastCheckVersionTime(System.currentTimeMillis());
                setChanged();
                notifyObservers();

                // Observers are notified before the save, so the badge can change even if saving
                // fails to persist anything.
                SaveLoadUtility.save(mFirmVersionUpdateInfo);
            }


            @Override
            public void onCheckResultFailure(CheckException e) {
            }
        });
    }


    /**
     * Reads only the firmware version reported by the device and reconciles it with the saved
     * result of the last server check, without contacting the server.
     */
    private void checkFirmVerUpdateFromMIBOnly(DeviceBase device, Handler handler) {
        FirmVersionUpdateUtil firmVersionUpdateUtil = new FirmVersionUpdateUtil();
        firmVersionUpdateUtil.checkFirmVerInfoFromMIB(device, handler, new MibCheckCallbackIfc() {
            @Override
            public void onMibCheckResultSuccess(FirmVersionInfo newFirmVerInfo) {
                try {
                    mFirmVersionUpdateInfo = SaveLoadUtility.loadFirmVerUpdateInfo();
                } catch (FileNotFoundException e) {
                    mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();
                }
                if (mFirmVersionUpdateInfo == null) {
                    return;
                }
                FirmVersionInfo oldFiremVerInfo = mFirmVersionUpdateInfo.getFirmversionInfo();
                // When an update was pending and the device still reports the stored version, the
                // pending flag is kept; when the version differs the flag is cleared, since the
                // stored server result was for another version. When no update was pending nothing
                // is saved.
                if (mFirmVersionUpdateInfo.isFirmVersionHasUpdate() && oldFiremVerInfo.equalsVersion(newFirmVerInfo)) {
                    mFirmVersionUpdateInfo.setFirmVersionHasUpdate(true);
                    mFirmVersionUpdateInfo.setFirmversionInfo(newFirmVerInfo);
                    invalidateUIAndSaveInfo();
                } else if (mFirmVersionUpdateInfo.isFirmVersionHasUpdate() && !oldFiremVerInfo.equalsVersion(newFirmVerInfo)) {
                    mFirmVersionUpdateInfo.setFirmVersionHasUpdate(false);
                    mFirmVersionUpdateInfo.setFirmversionInfo(newFirmVerInfo);
                    invalidateUIAndSaveInfo();
                }
            }


            @Override
            public void onMibCheckResultFailure(MibCheckException e) {
            }
        });
    }


    private void invalidateUIAndSaveInfo() {
        // setChanged marks this object as changed before observers are told, then the info is
        // saved so the next poll reloads the same state.
        setChanged();
        notifyObservers();
        SaveLoadUtility.save(mFirmVersionUpdateInfo);
    }


    /**
     * Refreshes the alert code, the alert description and the device status from the MIB; every
     * field is replaced only when the new value differs, and setChanged is called only then.
     */
    private void updateAlertStatus() {
        DeviceBase device = super.getDevice();
        try {
            // Reads are skipped while the function is not visible, so a hidden entry keeps its
            // last alert values.
            if (this.getVisibility() != View.VISIBLE) {
                return;
            }

            if (device.hasMibPortAdapter() == false) {
                // A device without a MIB port is handled as a failed read, which leads into the
                // Offline and Unknown branch of the catch below.
                throw new MibControlException();
            }

            // Raw alert code of the most serious alert; it may be replaced below by the battery
            // status for some scanners before it is mapped to AlertCodeEnum.
            int _deviceAlertCode = device.getOid().prtAlertLocationMostSerious().getValue();

            if (mibvalPrtLocalizationCharacter == null) {
                Integer prtLocalizationCode = device.getOid().prtGeneralCurrentLocalization().getValue();
                // The current localization code selects an entry of the device charset table; a
                // CharsetUnknown with -1 is the default when that entry is missing.
                mibvalPrtLocalizationCharacter = device.getOid()
                        .prtLocalizationCharacterSet()
                        .getValueOrDefault(prtLocalizationCode,
                                new CharsetUnknown(-1));
                if (mibvalPrtLocalizationCharacter instanceof CharsetUnknown) {
                    CharsetUnknown temp = (CharsetUnknown) mibvalPrtLocalizationCharacter;
                    Log.w(TAG, "prtLocalizationCharacterSet unsupported code=" + temp.getMibval());
                    mibvalPrtLocalizationCharacter = null;
                }
            }
            if (mibvalPrtLocalizationCharacter != null) {
                String beforeAlertDesc = alertDescription;
                // Without a charset the description cannot be decoded, so it is left unchanged;
                // when the read gives no value the default keeps the previous description.
                alertDescription = device.getOid()
                        .prtAlertDescriptionMostSerious(mibvalPrtLocalizationCharacter)
                        .getValueOrDefault(alertDescription);
                if (beforeAlertDesc.equals(alertDescription) == false) {
                    setChanged();
                }
            }

            // Models for which ModelUtility.isMDS3Scanner is true report a battery fault through
            // brInfoPrinterUStatus rather than through the alert table.
            if (device != null && device.getConnector() != null && ModelUtility.isMDS3Scanner(device.getConnector())) {
                int deviceU = device.getOid().brInfoPrinterUStatus().getValue();
                String alertDesc = alertDescription;

                // Only a U status equal to the BatteryError code is used; the alert code then
                // becomes that status, and an empty description is filled from the string resource
                // when a context is available.
                if (AlertCodeEnum.BatteryError.getCode() == deviceU) {
                    if (TextUtils.isEmpty(alertDesc)) {
                        if (getContext() != null) {
                            alertDesc = getContext().getString(R.string.st_battery_needs_to_be_charged);
                        }
                        alertDescription = alertDesc;
                        setChanged();
                    }
                    _deviceAlertCode = deviceU;
                }
            }

            // The raw code is mapped once for the comparison and mapped again for the assignment,
            // so both give the same enum value.
            AlertCodeEnum alertCodeEnum = AlertCodeEnum.getEnum(_deviceAlertCode);
            if (deviceAlertCode.equals(alertCodeEnum) == false) {
                deviceAlertCode = AlertCodeEnum.getEnum(_deviceAlertCode);
                setChanged();
            }

            OidFactory.DeviceStatus _deviceStatus = device.getOid().hrDeviceStatus().getValue();
            if (deviceStatus.equals(_deviceStatus) == false) {
                deviceStatus = _deviceStatus;
                setChanged();
            }
        } catch (MibControlException e) {
            if (deviceAlertCode.equals(AlertCodeEnum.Offline) == false) {
                deviceAlertCode = AlertCodeEnum.Offline;
                setChanged();
            }
            if (deviceStatus.equals(OidFactory.DeviceStatus.Unknown) == false) {
                deviceStatus = OidFactory.DeviceStatus.Unknown;
                setChanged();
            }
        }
    }


    /**
     * Reads values that do not change while the same device is selected; each read keeps the
     * previous value when the device gives nothing, so a failed read never blanks a field.
     */
    private void updateConstInfo(DeviceBase device) {
        serialNum = device.getOid()
                .brInfoSerialNumber()
                .getValueOrDefault(serialNum);
        inetAddressStr = device.getOid()
                .ipAddress()
                .getValueOrDefault(inetAddressStr);

        try {
            String _firmVer = device.getOid().psMainVersion().getValue();
            // Null or empty firmware text leaves the previous version in place.
            if (_firmVer != null && !_firmVer.equals("")) {
                firmVer = _firmVer;
            }
        } catch (MibControlException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            Map<CMYK, String> _cartridgeModels = device.getOid().brSupplyCartridge().getValueMap();
            // An empty or null model map keeps the old models; otherwise the map is reordered to
            // the device colorant order before it is stored.
            if (_cartridgeModels != null && _cartridgeModels.size() > 0) {
                this.cartridgeModels = sortCartridgeModels(device, _cartridgeModels);
            }
        } catch (MibControlException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Refreshes fax memory, maintenance values, supply type and the per-color lists; a null device
     * means the currently selected device.
     */
    private void updateVariableInfo(DeviceBase device) {
        if (device == null) {
            device = super.getDevice();
        }

        // Fax memory is read only while the fax receive function is visible, to avoid the MIB
        // calls when fax is not shown.
        if (TheApp.getInstance().getFuncList().get(FaxRxFunc.UUID_SELF).getVisibility() == View.VISIBLE) {
            try {
                MfcFuncFaxRxMemoryJsonAdapter.MfcFuncFaxRxMemoryWrapper _faxRxMemory = faxRxMemory;

                // The status text before and after the reads is compared, so observers are marked
                // changed only when the state moves between NORMAL, NEAR FULL and FULL.
                String beforeStatus = getFaxRxMemoryStatus(_faxRxMemory);
                // Both calls fill the same wrapper object that is passed as their first argument,
                // and the field is then pointed at it.
                _faxRxMemory.executeGetCaps(_faxRxMemory, device.getOid());
                _faxRxMemory.executeCmdGetFaxStorageStatus(_faxRxMemory, device.getOid());

                if (beforeStatus.equals(getFaxRxMemoryStatus(_faxRxMemory)) == false) {
                    setChanged();
                }
                faxRxMemory = _faxRxMemory;
            } catch (MibControlException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // The maintenance list must be read before the supply type test below, because every sort
        // helper reads it through getInfoMaintenanceValueList.
        this.infoMaintenanceValueList.brIMValueList = device.getOid().brInfoMaintenance().getValueOrDefault(this.infoMaintenanceValueList.brIMValueList);
        this.supplyType = device.getOid().brInfoSupplyType().getValueOrDefault(this.supplyType);

        // Colorant names in device order; an empty list makes the sort helpers return their values
        // unsorted.
        List<TypeValuePair<String, Integer>> typeValuePairList = device.getOid().prtMarkerSuppliesColorant().getValueListOrDefault(new ArrayList<TypeValuePair<String, Integer>>());

        if (this.supplyType == OidFactory.BrSupplyType.SimpleCartridge) {
            // The second list must be stored before the sorts below, since
            // getInfoMaintenanceValueList merges it in only for SimpleCartridge.
            this.infoMaintenanceValueList2.brIMValueList = device.getOid().brInfoMaintenance2().getValueOrDefault(this.infoMaintenanceValueList2.brIMValueList);
            this.lifePageCntVibility = device.getOid().brLifePagecntFunction().getValueOrDefault(this.lifePageCntVibility);
            this.cartridgeLifeList = sortCartridgeLife(BrIMValues.CartridgeLife.class, typeValuePairList);
            this.subTankLifeList = sortCartridgeLife(BrIMValues.SubTankLife.class, typeValuePairList);
            this.inkConditionList = sortCartridgeStatus(BrIMValues.TonerInk.class, typeValuePairList);
            this.isoLifePageCountList = sortCartridgePageLife(BrIMValues.ISOLifePageCount.class, typeValuePairList);
            this.coverageLifePageCountList = sortCartridgePageLife(BrIMValues.CoverageLifePageCount.class, typeValuePairList);
            this.isoCartridgeMaxPageCountList = sortCartridgePageLife(BrIMValues.ISOCartridgeMaxPageCount.class, typeValuePairList);
            this.coverageCartridgeMaxPageCountList = sortCartridgePageLife(BrIMValues.CoverageCartridgeMaxPageCount.class, typeValuePairList);
        } else {
            // For other supply types, toner life values are picked in colorant order into a fixed
            // array of four; the count check stops any match beyond four.
            int count = 0;
            BrIMValueList brIMValueList = getInfoMaintenanceValueList();
            List<BrIMValues.TonerInkLife> tonerLifeList = brIMValueList.subList(BrIMValues.TonerInkLife.class, false);
            if (typeValuePairList != null && typeValuePairList.size() > 0 && tonerLifeList != null) {
                BrIMValues.TonerInkLife[] inkTonerLifes = new BrIMValues.TonerInkLife[4];

                for (TypeValuePair<String, Integer> inkTonerTypeValuepair : typeValuePairList) {
                    for (BrIMValues.TonerInkLife brIMValueWithTypeAndValue : tonerLifeList) {
                        // Example: colorants black then cyan and toner values Black, Cyan, Magenta
                        // give an array of Black, Cyan, null, null.
                        if (count < inkTonerLifes.length && brIMValueWithTypeAndValue.getType().name().equalsIgnoreCase(inkTonerTypeValuepair.type)) {
                            inkTonerLifes[count] = brIMValueWithTypeAndValue;
                            count++;
                        }
                    }
                }
                // Arrays.asList gives a fixed-size list of length four backed by the array, with
                // null in each unfilled slot; when no colorants or no values exist the previous
                // list is kept.
                inkTonerLifeList = Arrays.asList(inkTonerLifes);
            }
        }
    }


    /**
     * Reorders the page count values of the given class to follow the colorant order; values whose
     * type matches no colorant are dropped, and a value matched by two colorants appears twice.
     */
    private <T extends BrIMValueCountWithType> List<T> sortCartridgePageLife(Class<T> clazz, List<TypeValuePair<String, Integer>> typeValuePairList) {
        BrIMValueList brIMValueList3 = getInfoMaintenanceValueList();
        List<T> brIMValueList = brIMValueList3.subList(clazz, false);
        // With no colorants or no values the sublist is returned as read, in maintenance list
        // order.
        if (typeValuePairList == null || typeValuePairList.size() == 0 || brIMValueList == null || brIMValueList.size() == 0) {
            return brIMValueList;
        }
        List<T> reslutList = new ArrayList<>();
        for (TypeValuePair<String, Integer> typeValuePair : typeValuePairList) {
            for (T brIMValueWithTypeAndValue : brIMValueList) {
                // Colorant text and enum name are compared without case, so "black" matches Black.
                if (brIMValueWithTypeAndValue.getType().name().equalsIgnoreCase(typeValuePair.type)) {
                    reslutList.add(brIMValueWithTypeAndValue);
                }
            }
        }
        return reslutList;
    }


    /**
     * Same reordering as sortCartridgePageLife, for percent values: colorants yellow then black
     * and values Black, Yellow give Yellow, Black.
     */
    private <T extends BrIMValuePercentWithType> List<T> sortCartridgeLife(Class<T> clazz, List<TypeValuePair<String, Integer>> typeValuePairList) {
        BrIMValueList brIMValueList3 = getInfoMaintenanceValueList();
        List<T> brIMValueList = brIMValueList3.subList(clazz, false);
        if (typeValuePairList == null || typeValuePairList.size() == 0 || brIMValueList == null || brIMValueList.size() == 0) {
            return brIMValueList;
        }
        List<T> reslutList = new ArrayList<>();
        for (TypeValuePair<String, Integer> typeValuePair : typeValuePairList) {
            for (T brIMValueWithTypeAndValue : brIMValueList) {
                if (brIMValueWithTypeAndValue.getType().name().equalsIgnoreCase(typeValuePair.type)) {
                    reslutList.add(brIMValueWithTypeAndValue);
                }
            }
        }
        return reslutList;
    }


    /**
     * Same reordering for life status values.
     */
    private <T extends BrIMValueLifeStatusWithType> List<T> sortCartridgeStatus(Class<T> clazz, List<TypeValuePair<String, Integer>> typeValuePairList) {
        BrIMValueList brIMValueList3 = getInfoMaintenanceValueList();
        List<T> brIMValueList = brIMValueList3.subList(clazz, false);
        if (typeValuePairList == null || typeValuePairList.size() == 0 || brIMValueList == null || brIMValueList.size() == 0) {
            return brIMValueList;
        }
        List<T> reslutList = new ArrayList<>();
        for (TypeValuePair<String, Integer> typeValuePair : typeValuePairList) {
            for (T brIMValueWithTypeAndValue : brIMValueList) {
                if (brIMValueWithTypeAndValue.getType().name().equalsIgnoreCase(typeValuePair.type)) {
                    reslutList.add(brIMValueWithTypeAndValue);
                }
            }
        }
        return reslutList;
    }


    /**
     * Works out a status text used only to detect changes: FULL when the device flag says full,
     * NEAR FULL when free slots are within the near-full count, otherwise NORMAL.
     */
    private String getFaxRxMemoryStatus(MfcFuncFaxRxMemory faxRxMemory) {
        String ret = "NORMAL";
        Integer total = faxRxMemory.getFaxStorageCount();
        Integer fixed = faxRxMemory.getFaxStorageMaxCount();
        Integer nearFull = faxRxMemory.getFaxStorageNearFullCount();

        if (faxRxMemory.getFaxStorageMemoryFull().equals(OidFactory.BrFaxStorageMemory.Full)) {
            ret = "FULL";
        } else if (fixed != null && fixed > 0 && total != null) {
            // Example: a maximum of 100, a count of 95 and a near-full count of 10 give 100 - 95 =
            // 5, which is not above 10, so the status is NEAR FULL.
            if (fixed - total <= nearFull) {
                ret = "NEAR FULL";
            }
        }
        return ret;
    }


    /**
     * Rebuilds the model map in colorant order using a LinkedHashMap, so iteration follows the
     * device order; colors not named by any colorant are dropped.
     */
    private Map<CMYK, String> sortCartridgeModels(DeviceBase device, Map<CMYK, String> cartridgeModels) {
        if (device == null) {
            device = super.getDevice();
        }
        Map<CMYK, String> result = new LinkedHashMap<>();

        List<TypeValuePair<String, Integer>> typeValuePairList = device.getOid().prtMarkerSuppliesColorant().getValueListOrDefault(new ArrayList<TypeValuePair<String, Integer>>());
        // Without colorant data the map is returned unchanged, in the order of the map that was
        // read.
        if (typeValuePairList == null || typeValuePairList.size() <= 0) {
            return cartridgeModels;
        }

        for (TypeValuePair<String, Integer> typevalueTemp : typeValuePairList) {
            Iterator<Map.Entry<CMYK, String>> iterator = cartridgeModels.entrySet().iterator();
            if (cartridgeModels.size() > 0) {
                while (iterator.hasNext()) {
                    Map.Entry<CMYK, String> entry = iterator.next();
                    // Enum name and colorant text are compared without case after lowercasing
                    // both, so "Cyan" and "CYAN" match CMYK.Cyan.
                    if (entry.getKey().name().toLowerCase(Locale.getDefault()).equalsIgnoreCase(
                            typevalueTemp.type.toLowerCase(Locale.getDefault()))) {
                        result.put(entry.getKey(), cartridgeModels.get(entry.getKey()));
                    }
                }
            }
        }
        return result;
    }


    @Override
    public TopFuncBadge onGetBadge() {
        if (AlertCodeEnum.Offline.equals(deviceAlertCode)) {
            return TopFuncBadge.OFFLINE;
        }

        if (this.getVisibility() != View.VISIBLE) {
            return TopFuncButtonAdapter.NULL_OBJ;
        }
        // A firmware update whose status has not yet been shown outranks every error and warning
        // except offline.
        if (mFirmVersionUpdateInfo != null && !mFirmVersionUpdateInfo.isHasFirmUpdateStatusAlreadyShows() && mFirmVersionUpdateInfo.isFirmVersionHasUpdate()) {
            return TopFuncBadge.FIRMWARE_UPDATE;
        }
        if (faxRxMemory.getFaxStorageMemoryFull().equals(OidFactory.BrFaxStorageMemory.Full)) {
            return TopFuncBadge.ERROR;
        }
        if (this.isWarning()) {
            return TopFuncBadge.WARNING;
        }
        if (this.deviceAlertCode.isError()) {
            return TopFuncBadge.ERROR;
        }
        if (mFirmVersionUpdateInfo != null && mFirmVersionUpdateInfo.isFirmVersionHasUpdate()) {
            return TopFuncBadge.FIRMWARE_UPDATE;
        }
        return TopFuncButtonAdapter.NULL_OBJ;
    }


    /**
     * A Down device never counts as a warning; otherwise InkLow is a warning, ReplaceInk is not,
     * and after those a non-full toner or ink state or near-full fax memory is.
     */
    public boolean isWarning() {
        boolean ret = false;

        if (this.deviceStatus.equals(OidFactory.DeviceStatus.Down)) {
            return ret;
        }

        if (this.deviceAlertCode.equals(AlertCodeEnum.InkLow)) {
            ret = true;
        } else if (this.deviceAlertCode.equals(AlertCodeEnum.ReplaceInk)) {
            ret = false;
        } else if (brIMValueHasWarning() || isFaxMemoryNearFull()) {
            ret = true;
        } else if (!this.deviceAlertCode.isError() && this.deviceAlertCode.equals(AlertCodeEnum.BatteryError)) {
            ret = true;
        }
        return ret;
    }


    /**
     * Same free-slot test as getFaxRxMemoryStatus without the full flag; a maximum of zero or
     * unknown counts give false.
     */
    private boolean isFaxMemoryNearFull() {
        Integer total = faxRxMemory.getFaxStorageCount();
        Integer fixed = faxRxMemory.getFaxStorageMaxCount();
        Integer nearFull = faxRxMemory.getFaxStorageNearFullCount();

        if (fixed != null && fixed > 0 && total != null) {
            if (fixed - total <= nearFull) {
                return true;
            }
        }
        return false;
    }


    /**
     * Looks only at the primary maintenance list; the first toner or ink entry whose status is not
     * OK_Full makes this true.
     */
    private boolean brIMValueHasWarning() {
        boolean ret = false;
        BrIMValueList brIMValueList = this.infoMaintenanceValueList.brIMValueList;
        for (BrIMValues.TonerInk tonerInk : brIMValueList.subList(BrIMValues.TonerInk.class, false)) {
            if (tonerInk != null && !tonerInk.getValue().equals(LifeStatus.OK_Full)) {
                ret = true;
                break;
            }
        }
        return ret;
    }


    /**
     * Convert from {@literal byte[]} to {@link BrIMValueList}.
     */
    public static class BrIMValueListJsonAdapter extends TypeAdapter<BrIMValueListJsonAdapter.BrIMValueListWrapper> {

        /**
         * Rebuilds the maintenance list from the "rawByteArray" number array that write produces,
         * and decodes it with BrIMValueAdapter.
         */
        @Override
        public BrIMValueListWrapper read(JsonReader in) throws IOException {
            List<Byte> rawBytes = new ArrayList<>();

            if (in != null) {
                in.beginObject();
                while (in.hasNext()) {
                    final String name = in.nextName();
                    switch (name) {
                        case "rawByteArray":
                            in.beginArray();
                            while (in.hasNext()) {
                                // Each number is narrowed to a byte, which keeps the low eight
                                // bits, so the signed values written by write come back unchanged;
                                // 200 would become -56.
                                byte c = (byte) in.nextInt();
                                rawBytes.add(c);
                            }
                            in.endArray();
                            break;
                        default:
                            break;
                    }
                }
                in.endObject();
            }

            // With a null reader or no array the data is empty, and the empty array is still
            // passed to BrIMValueAdapter.
            byte[] data = new byte[rawBytes.size()];
            for (int i = 0; i < rawBytes.size(); i++) {
                data[i] = rawBytes.get(i);
            }
            BrIMValueList brIMValueList = BrIMValueAdapter.getBrIMValueList(data);
            BrIMValueListWrapper wrapper = new BrIMValueListWrapper();
            wrapper.brIMValueList = brIMValueList;
            return wrapper;
        }


        @Override
        public void write(JsonWriter out, BrIMValueListWrapper wrapper) throws IOException {
            if (out == null) {
                throw new IOException("JsonWriter is null");
            }
            out.beginObject();
            if (wrapper != null) {

                out.name("rawByteArray");
                out.beginArray();

                byte[] rawByteArray = wrapper.brIMValueList.getRawByteArray();
                for (byte b : rawByteArray) {
                    // Each byte is written as a signed number, which matches the cast in read.
                    out.value(b);
                }
                out.endArray();
            }
            out.endObject();
        }


        /**
         * Wrapper of {@link BrIMValueList}.
         */
        @JsonAdapter(BrIMValueListJsonAdapter.class)
        static class BrIMValueListWrapper {

            /**
             * Not final, because updateVariableInfo replaces it after every maintenance read.
             */
            BrIMValueList brIMValueList = new BrIMValueList();

        }    //BrIMValueListWrapper

    }    //BrIMValueListJsonAdapter

    /**
     * Persists fax memory as an object of named counts and enum names, and rebuilds it as a
     * wrapper instance on read.
     */
    public static class MfcFuncFaxRxMemoryJsonAdapter extends TypeAdapter<MfcFuncFaxRxMemory> {

        @Override
        public MfcFuncFaxRxMemory read(JsonReader in) throws IOException {
            if (in == null) {
                throw new IOException("JsonReader is null");
            }

            InetAddress inetAddress = null;
            // Any key missing from the stored object keeps these defaults: -1 for counts, INVALID
            // for the full flag and Disable for the enable flag.
            Integer faxStorageMaxCount = -1;
            Integer faxStorageCount = -1;
            Integer faxStorageNearFullCount = -1;
            OidFactory.BrFaxStorageMemory faxStorageMemoryFull = OidFactory.BrFaxStorageMemory.INVALID;
            OidFactory.BrEnable phoenixEnable = OidFactory.BrEnable.Disable;
            Integer newFaxMemoryReceiveCount = -1;

            in.beginObject();
            while (in.hasNext()) {
                final String name = in.nextName();
                if (name.equals("inetAddress")) {
                    String inetAddressStr = in.nextString();
                    // The stored text is the numeric address written by write, so getByName parses
                    // it without a name lookup.
                    inetAddress = InetAddress.getByName(inetAddressStr);
                } else if (name.equals("faxStorageMaxCount")) {
                    faxStorageMaxCount = in.nextInt();
                } else if (name.equals("faxStorageCount")) {
                    faxStorageCount = in.nextInt();
                } else if (name.equals("faxStorageNearFullCount")) {
                    faxStorageNearFullCount = in.nextInt();
                } else if (name.equals("faxStorageMemoryFull")) {
                    String faxStorageMemoryFullStr = in.nextString();
                    // valueOf throws IllegalArgumentException for a name that is not a constant,
                    // which fails the whole read.
                    faxStorageMemoryFull = OidFactory.BrFaxStorageMemory.valueOf(faxStorageMemoryFullStr);
                } else if (name.equals("phoenixEnable")) {
                    String phoenixEnableStr = in.nextString();
                    phoenixEnable = OidFactory.BrEnable.valueOf(phoenixEnableStr);
                } else if (name.equals("newFaxMemoryReceiveCount")) {
                    newFaxMemoryReceiveCount = in.nextInt();
                }
            }
            in.endObject();

            return new MfcFuncFaxRxMemoryWrapper(inetAddress, faxStorageMaxCount, faxStorageCount, faxStorageNearFullCount, faxStorageMemoryFull, phoenixEnable, newFaxMemoryReceiveCount);
        }


        @Override
        public void write(JsonWriter out, MfcFuncFaxRxMemory value) throws IOException {
            if (out == null) {
                throw new IOException("JsonWriter is null");
            }
            out.beginObject();

            MfcFuncFaxRxMemory faxRxMemory = value;
            if (value == null) {
                throw new IOException("MfcFuncFaxRxMemory is null");
            }

            // InetAddress.toString gives "hostname/address", with an empty hostname part when none
            // is known, so the last part after splitting on "/" is the numeric address.
            InetAddress inetAddress = faxRxMemory.getInetAddress();
            String[] regex = new String[0];
            if (inetAddress != null) {
                regex = inetAddress.toString().split("/");
            }

            // With no address the key is left out, and read then leaves the address null.
            if (regex.length > 0) {
                out.name("inetAddress").value(regex[regex.length - 1]);
            }
            out.name("faxStorageMaxCount").value(faxRxMemory.getFaxStorageMaxCount());
            out.name("faxStorageCount").value(faxRxMemory.getFaxStorageCount());
            out.name("faxStorageNearFullCount").value(faxRxMemory.getFaxStorageNearFullCount());
            out.name("faxStorageMemoryFull").value(faxRxMemory.getFaxStorageMemoryFull().toString());
            out.name("phoenixEnable").value(faxRxMemory.getPhoenixEnable().toString());
            out.name("newFaxMemoryReceiveCount").value(faxRxMemory.getNewFaxMemoryReceiveCount());

            out.endObject();
        }


        /**
         * Exists so the JsonAdapter annotation can point at this adapter and so the adapter can
         * set the protected fields of MfcFuncFaxRxMemory.
         */
        @JsonAdapter(MfcFuncFaxRxMemoryJsonAdapter.class)
        static class MfcFuncFaxRxMemoryWrapper extends MfcFuncFaxRxMemory {
            MfcFuncFaxRxMemoryWrapper() {
                super();
            }


            /**
             * Each null argument keeps the value the superclass constructor set; read never passes
             * null counts, only a null address when none was stored.
             */
            MfcFuncFaxRxMemoryWrapper(InetAddress inetAddress, Integer faxStorageMaxCount, Integer faxStorageCount, Integer faxStorageNearFullCount, OidFactory.BrFaxStorageMemory faxStorageMemoryFull, OidFactory.BrEnable phoenixEnable, Integer newFaxMemoryReceiveCount) {
                super();
                setInetAddress(inetAddress);
                this.faxStorageMaxCount = faxStorageMaxCount == null ? this.faxStorageMaxCount : faxStorageMaxCount;
                this.faxStorageCount = faxStorageCount == null ? this.faxStorageCount : faxStorageCount;
                this.faxStorageNearFullCount = faxStorageNearFullCount == null ? this.faxStorageNearFullCount : faxStorageNearFullCount;
                this.faxStorageMemoryFull = faxStorageMemoryFull == null ? this.faxStorageMemoryFull : faxStorageMemoryFull;
                this.phoenixEnable = phoenixEnable == null ? this.phoenixEnable : phoenixEnable;
                this.newFaxMemoryReceiveCount = newFaxMemoryReceiveCount == null ? this.newFaxMemoryReceiveCount : newFaxMemoryReceiveCount;
            }

        }
    }
}

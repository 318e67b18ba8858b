/*
 * Models the fax-send function. It holds the send ticket, the preview pages and destination
 * numbers for the job being prepared, and the device's station ID, station name and dial prefix
 * read over MIB. onDeviceChanged reads the device's character set first, because the dial prefix
 * number and station strings are decoded with it. It then updates the dial prefix, the station
 * info and the visibility. Fields marked @Expose carry Gson names, and changes are flagged through
 * setChanged. The reset and recycle methods clear the working files and lists between jobs.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.view.View;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPreviewImageList;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxPhoneBookListAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.CharsetUnknown;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@ExposeClass
public class FaxTxFunc extends FuncBase implements TopFuncButtonAdapter {
    /**
     * Fixed identity of this function, applied in the constructor through setUuid.
     */
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("a682cf10-4ec2-11e4-916c-0800200c9a66"));
    private static final String TAG = "" + FaxTxFunc.class.getSimpleName();

    /**
     * Both lock flags are exposed through getters, and their setters notify observers; onGetBadge
     * does not consult them.
     */
    private boolean mIsFaxTxLocked = false;
    private boolean mIsScanLocked = false;

    @SerializedName("CloudJobTicket")
    @Expose
    private CJT.CloudJobTicket cloudJobTicket = Preconditions.checkNotNull(TicketHelper.createDefaultFaxTicket(Locale.getDefault()));

    /**
     * 送信 FAX プレビューデータのリスト
     */
    private final FaxTxPreviewImageList previewImageList = new FaxTxPreviewImageList();

    /**
     * FAX の送信先番号リスト
     */
    private final FaxTxPhoneBookListAdapter.FaxNumList sendFaxNumList = FaxTxPhoneBookListAdapter.FaxNumList.getInstance();

    // Device 情報
    /**
     * OID: brStations (Fax)
     */
    @SerializedName("PhoneID")
    @Expose
    private String stationId = "";
    /**
     * OID: brStations (Name)
     */
    @SerializedName("UserName")
    @Expose
    private String stationName = "";
    /**
     * OID: brDialPrefix
     */
    @SerializedName("DialPrefixMode")
    @Expose
    private OidFactory.BrDialPrefix dialPrefixMode = OidFactory.BrDialPrefix.UNKNOWN;
    @SerializedName("DialPrefixNum")
    @Expose
    private String dialPrefixNum = "";
    /**
     * Null means there is no usable character set; reads of the station info and dial prefix
     * number are then skipped.
     */
    private Charset mibvalPrtLocalizationCharacter = null;

    public boolean isMIsFaxTxLocked() {
        return mIsFaxTxLocked;
    }

    public boolean isMIsScanLocked() {
        return mIsScanLocked;
    }

    public void setFaxTxLocked(boolean isLocked) {
        mIsFaxTxLocked = isLocked;
        setChanged();
        notifyObservers();
    }

    public void setScanLocked(boolean isLocked) {
        mIsScanLocked = isLocked;
        setChanged();
        notifyObservers();
    }

    public CJT.CloudJobTicket getCloudJobTicket() {
        return cloudJobTicket;
    }

    public void setCloudJobTicket(CJT.CloudJobTicket ticket) {
        if (ticket == null) {
            throw new NullPointerException("cloudJobTicket");
        }
        this.cloudJobTicket = ticket;
    }

    public FaxTxPreviewImageList getPreviewImageList() {
        return previewImageList;
    }

    public FaxTxPhoneBookListAdapter.FaxNumList getSendFaxNumList() {
        return sendFaxNumList;
    }

    public FaxTxFunc() {
        super.setCategory(Category.SubLaunch);
        super.setUuid(UUID_SELF);
    }

    public OidFactory.BrDialPrefix getDialPrefixMode() {
        return dialPrefixMode;
    }

    public String getDialPrefixNum() {
        return dialPrefixNum;
    }

    public TheDir getTheDir() {
        return theDir;
    }

    /**
     * Working directory whose files recycle deletes.
     */
    private TheDir theDir = TheDir.FaxTxFunc;

    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        boolean isFirstCall = super.onDeviceChanged(newDevice);
        // This must run first, since updateDialPrefixInfo and updateStationInfo both depend on the
        // character set it sets.
        updatePrtLocalizationCharacter(newDevice);
        updateDialPrefixInfo(newDevice);
        updateStationInfo(newDevice);
        updateVisiblity(newDevice);
        return isFirstCall;
    }

    private void updateStationInfo(DeviceBase device) {
        try {
            // Without a character set no read happens, and stationId and stationName keep their
            // previous values.
            if (mibvalPrtLocalizationCharacter == null) return;

            String id = "";
            String name = "";
            // 値が空の場合は最大 3 回まで取得し直す
            for (int i = 0; i < 3; i++) {
                try {
                    Map<OidFactory.BrStationIDType, String> map = device.getOid().brStations(mibvalPrtLocalizationCharacter).getValueMap();
                    // Concatenating with "" turns a missing map entry into the text "null", which
                    // counts as non-empty for the check below.
                    id = "" + map.get(OidFactory.BrStationIDType.Fax);
                    name = "" + map.get(OidFactory.BrStationIDType.Name);

                    if (!id.isEmpty() || !name.isEmpty()) {
                        break;
                    }
                }
                catch (MibControlException ex) {
                    // Exceptions on the first two attempts are swallowed and the read is retried;
                    // the third is rethrown to the outer catch. If all three reads come back
                    // empty, the empty strings are stored.
                    if (i == 2) throw ex;
                }
            }

            boolean changed = false;
            // setChanged is called only if either value actually differs from the stored one.
            if (!id.equals(stationId)) {
                stationId = id;
                changed = true;
            }
            if (!name.equals(stationName)) {
                stationName = name;
                changed = true;
            }
            if (changed) setChanged();
        }
        catch (MibControlException ignore) {
            // Any read failure clears both station values and flags a change.
            stationId = "";
            stationName = "";
            setChanged();
        }
    }

    private void updatePrtLocalizationCharacter(DeviceBase device) {
        try {
            Integer localization = device.getOid().prtGeneralCurrentLocalization().getValue();
            // The current localization index selects the character set; an unknown index yields
            // the CharsetUnknown(-1) default.
            mibvalPrtLocalizationCharacter = device.getOid().prtLocalizationCharacterSet().getValueOrDefault(localization, new CharsetUnknown(-1));

            // An unsupported code is treated like a missing character set.
            if (mibvalPrtLocalizationCharacter instanceof CharsetUnknown) {
                CharsetUnknown charset = (CharsetUnknown) mibvalPrtLocalizationCharacter;
                Log.w(TAG, "prtLocalizationCharacterSet unsupported code=" + charset.getMibval());
                mibvalPrtLocalizationCharacter = null;
            }
            return;
        }
        catch (MibControlException ignore) {
            mibvalPrtLocalizationCharacter = null;
            // Only the failure path flags a change; the success path returns at the line above
            // without one.
            setChanged();
        }
    }

    /**
     * Public entry point that refreshes the dial prefix for the currently bound device.
     */
    public void updateDialPrefixInfo() {
        updateDialPrefixInfo(getDevice());
    }

    private void updateDialPrefixInfo(DeviceBase device) {
        /** brDialPrefixNumber(mibvalPrtLocalizationCharacter) */
        if (mibvalPrtLocalizationCharacter != null) {
            String oldDialPrefixNum = dialPrefixNum;
            // The current number serves as the default, so a failed read leaves it unchanged.
            dialPrefixNum = "" + device.getOid().brDialPrefixNumber(mibvalPrtLocalizationCharacter).getValueOrDefault(dialPrefixNum);

            if (!oldDialPrefixNum.equals(dialPrefixNum)) {
                setChanged();
            }
        }

        /** brDialPrefix() */
        OidFactory.BrDialPrefix val = device.getOid().brDialPrefix().getValueOrDefault(OidFactory.BrDialPrefix.UNKNOWN);
        if (val != null) {
            dialPrefixMode = val;
            return;
        }
    }
    private void updateVisiblity(final DeviceBase checkDevice) {
        // Unlike FaxRxFunc, this check has no current-device guard; visibility depends only on the
        // fax-send adapter.
        if (!checkDevice.hasFaxTxAdapter()) {
            super.setVisibility(View.GONE);
            return;
        }
        super.setVisibility(View.VISIBLE);
    }

    /**
     * 送信する FAX イメージと送信先番号のリストをクリアする
     */
    public void resetSendFaxImageAndNums() {
        previewImageList.clearAll();
        sendFaxNumList.reset();
    }

    /**
     * 作業ディレクトリ内のファイルを削除し、プレビューデータのリストをクリアする。
     */
    public void recycle() {
        Log.d(TAG, "recycle");

        // Files inside the working directory are deleted before the preview list is cleared.
        java.io.File theDirpath = theDir.getDir();
        FileUtility.deleteFileInDirectory(theDirpath);

        previewImageList.clear();
    }

    /**
     * 送信する FAX イメージのリストをクリアする
     */
    public void resetSendFaxImage(){
        previewImageList.clearAll();
    }

    @Override
    public TopFuncBadge onGetBadge() {
        // This function never shows a badge.
        return Preconditions.checkNotNull(TopFuncButtonAdapter.NULL_OBJ);
    }
}

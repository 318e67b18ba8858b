/*
 * Models the fax-receive function on the top screen. It tracks whether the device can store
 * received faxes in memory and how many new ones are waiting, and it downloads a received fax
 * image to a file. onDeviceChanged refreshes the supported receive modes and sets visibility.
 * onUiPolling, while the function is visible, rereads the new-fax count, and onGetBadge turns that
 * count into a number badge unless receive is locked. Changes reach observers through the
 * setChanged and notifyObservers pair inherited from FuncBase, and getFaxTiff wraps each download
 * in its own device session and marks the entry as read.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.view.View;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.UIPollingInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.rx.FaxPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@ExposeClass
public class FaxRxFunc extends FuncBase implements UIPollingInterface, TopFuncButtonAdapter {
    private static final String TAG = "" + FaxRxFunc.class.getSimpleName();

    /**
     * Fixed identity of this function; the constructor hands it to setUuid, and FuncBase sends it
     * as the "extra.uuid" intent extra when the button is tapped.
     */
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("b3eb1ef0-4ec2-11e4-916c-0800200c9a66"));
    /**
     * FaxRxLockedフラグ
     */
    private boolean mIsFaxRxLocked = false;

    /**
     * FaxPrintLockedフラグ
     */
    private boolean mIsPrintLocked = false;

    /**
     * OID: brNewFaxMemoryReceiveCount
     */
    private int brNewFaxMemoryReceiveCount = 0;
    /**
     * OID: brSupportedFaxMemoryReceiveMode
     */
    @SerializedName("BrSupportedFaxMemoryReceiveMode")
    @Expose
    private List<OidFactory.BrSupportedFaxMemoryReceiveMode> mibvalBrSupportedFaxMemoryReceiveModeList;
    @SerializedName("CloudJobTicket")
    @Expose
    private CJT.CloudJobTicket cloudJobTicket = TicketHelper.createDefaultInkPrintTicket(
            CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Fax);
    /**
     * Null until a caller passes a list to setFaxItemList; nothing in this class fills it.
     */
    private List<FaxPreviewItem> faxItemList = null;

    public boolean isMIsFaxRxLocked() {
        return mIsFaxRxLocked;
    }

    public boolean isMIsPrintLocked() {
        return mIsPrintLocked;
    }

    /**
     * setChanged must come first, because notifyObservers delivers nothing unless the changed flag
     * is set.
     */
    public void setFaxRxLocked(boolean isLocked) {
        mIsFaxRxLocked = isLocked;
        setChanged();
        notifyObservers();
    }

    public void setPrintLocked(boolean isLocked) {
        mIsPrintLocked = isLocked;
        setChanged();
        notifyObservers();
    }

    public CJT.CloudJobTicket getCloudJobTicket() {
        return cloudJobTicket;
    }

    /**
     * Rejecting null keeps getCloudJobTicket non-null for the life of the object.
     */
    public void setCloudJobTicket(CJT.CloudJobTicket ticket) {
        if (ticket == null) {
            throw new NullPointerException("cloudJobTicket");
        }
        this.cloudJobTicket = ticket;
    }

    public List<FaxPreviewItem> getFaxItemList() {
        return faxItemList;
    }

    public void setFaxItemList(List<FaxPreviewItem> faxItemList) {
        this.faxItemList = faxItemList;
    }

    public FaxRxFunc() {
        super.setCategory(Category.SubLaunch);
        super.setUuid(UUID_SELF);
        cloudJobTicket = TicketHelper.createDefaultInkPrintTicket(
            CJT.CloudJobTicket.getDefaultInstance(), Locale.getDefault(), TicketHelper.SourceType.Fax);
    }

    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        // FuncBase returns true only when an earlier device existed and differs from newDevice, so
        // cached values read from the old device are dropped only on a real switch.
        boolean isFirstCall = super.onDeviceChanged(newDevice);
        if (isFirstCall) {
            if (mibvalBrSupportedFaxMemoryReceiveModeList != null) mibvalBrSupportedFaxMemoryReceiveModeList.clear();
            brNewFaxMemoryReceiveCount = 0;
        }

        updateVisiblity(newDevice);
        // Observers are called only if something set the changed flag, such as setDevice or
        // setVisibility in this call.
        notifyObservers();
        return isFirstCall;
    }

    @Override
    public void onUiPolling() {
        // A hidden function (no adapter, or no Storage mode) is not polled at all.
        int visibility = getVisibility();
        if (visibility == View.GONE) {
            Log.d(TAG, "onUiPolling skip View.GONE");
            return;
        }

        DeviceBase device = super.getDevice();
        Log.d(TAG, "onUiPolling");
        onUiPolling(device);
        notifyObservers();
    }

    @Override
    public TopFuncBadge onGetBadge() {
        // A locked receive hides the badge even when faxes are waiting.
        if (mIsFaxRxLocked) return Preconditions.checkNotNull(TopFuncButtonAdapter.NULL_OBJ);
        // For example, a count of 3 gives the badge "3", while a count of 0 gives NULL_OBJ.
        return Preconditions.checkNotNull(brNewFaxMemoryReceiveCount != 0
            ? new TopFuncBadge.StringBadge("" + brNewFaxMemoryReceiveCount)
            : TopFuncButtonAdapter.NULL_OBJ
        );
    }

    private void updateVisiblity(final DeviceBase checkDevice) {
        // Calls for any device other than the one currently bound are ignored.
        if(!super.getDevice().equals(checkDevice)) {
            return;
        }

        // Without the adapter getFaxTiff cannot work, so the function is hidden.
        if (!checkDevice.hasPhoenixAdapter()) {
            super.setVisibility(View.GONE);
            return;
        }

        // For example, a cached list [Storage, X] and a fresh read [X] keep the cached list, so a
        // null or shorter read never replaces a fuller earlier one.
        mibvalBrSupportedFaxMemoryReceiveModeList = max(
            checkDevice.getOid().brSupportedFaxMemoryReceiveMode().getValueList(),
            mibvalBrSupportedFaxMemoryReceiveModeList
        );

        // The function is visible only when Storage is among the supported modes.
        if (mibvalBrSupportedFaxMemoryReceiveModeList == null) {
            super.setVisibility(View.GONE);
        } else if (!mibvalBrSupportedFaxMemoryReceiveModeList.contains(OidFactory.BrSupportedFaxMemoryReceiveMode.Storage)) {
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(View.VISIBLE);
        }
    }

    private List<OidFactory.BrSupportedFaxMemoryReceiveMode> max(List<OidFactory.BrSupportedFaxMemoryReceiveMode> a,
                                                                 List<OidFactory.BrSupportedFaxMemoryReceiveMode> b)
    {
        if (a == null || b == null) {
            // For example, if a is null and b is [Storage], the result is b; if both are null, the
            // result is null.
            return a == null ? b : a;
        }
        // On equal sizes b wins, which in updateVisiblity's call is the cached list.
        return a.size() <= b.size() ? b : a;
    }

    private void onUiPolling(DeviceBase device) {
        try {
            // While receive is locked, the last count read is kept unchanged.
            if (!mIsFaxRxLocked) {
                Log.i(TAG, "update brNewFaxMemoryReceiveCount");
                Integer val = device.getOid().brNewFaxMemoryReceiveCount().getValue();
                // setChanged is called only on a difference, so onUiPolling's notifyObservers
                // stays quiet when the count is the same.
                if (val != brNewFaxMemoryReceiveCount) {
                    brNewFaxMemoryReceiveCount = val;
                    setChanged();
                }
            }
        } catch (MibControlException ignore) {
        }
    }

    public File getFaxTiff(File savePath, FaxEntry feature) throws IOException {
        PhoenixControl phoenixControl = getDevice().getPhoenixAdapter();
        // The file is registered for deletion when the JVM exits, so callers should copy it if
        // they need it longer.
        savePath.deleteOnExit();
        FileOutputStream fileOutputStream = new FileOutputStream(savePath);

        try {
            // Every transfer needs an open session; the inner finally ends it even when the
            // download or update throws.
            phoenixControl.createSession();
            try {
                phoenixControl.executeGetFaxImage(fileOutputStream, feature);
                FaxIsRead faxIsRead = feature.getRead();
                // Only Unread changes to Read; any other state is written back as it was.
                feature.setRead(FaxIsRead.Unread.equals(faxIsRead) ? FaxIsRead.Read : faxIsRead);
                FaxFeed feed = new FaxFeed();
                // A feed holding just this entry is sent so the device records the new read state.
                feed.setFaxEntryList(new ArrayList<>(Arrays.asList(new FaxEntry[]{feature})));
                phoenixControl.executeUpdateFaxFeed(feed);
                // The stream is closed before returning so the file is complete when the caller
                // opens it.
                fileOutputStream.close();

                return savePath;
            }
            finally {
                phoenixControl.deleteSession();
            }
        }
        finally {
            if (Collections.singletonList(fileOutputStream).get(0) != null) {
                fileOutputStream.close();
            }
        }
    }

    public OidFactory.BrSupportedFaxMemoryReceiveMode execGetBrCurrentFaxMemoryReceiveMode() {
        DeviceBase device = getDevice();
        // Reads the current receive mode, falling back to UNKNOWN held in
        // refBrSupportedFaxMemoryReceiveMode.
        return Preconditions.checkNotNull(device.getOid().brCurrentFaxMemoryReceiveMode().getValueOrDefault(refBrSupportedFaxMemoryReceiveMode));
    }

    private OidFactory.BrSupportedFaxMemoryReceiveMode refBrSupportedFaxMemoryReceiveMode = OidFactory.BrSupportedFaxMemoryReceiveMode.UNKNOWN;

    public String getFriendlyName(String defaultFriendlyName) {
        DeviceBase device = getDevice();
        return device.getFriendlyName();
    }
}

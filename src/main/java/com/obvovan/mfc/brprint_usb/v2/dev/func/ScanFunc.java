/*
 * Holds a device's scan function: two scan job tickets, one for plugin use and one otherwise,
 * chosen by a boolean. It also keeps a scan-lock flag that drives the top button's badge and click
 * behaviour, and setting the lock notifies observers. A device change shows the function only when
 * the new device has a scanner adapter.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

@ExposeClass
public class ScanFunc extends FuncBase implements ScanFuncInterface, TopFuncButtonAdapter {

    /**
     * Every instance takes the fixed UUID_SELF, so all instances identify as one function.
     */
    public ScanFunc() {
        super.setUuid(UUID_SELF);
    }

    public static final UUID UUID_SELF = Preconditions
            .checkNotNull(UUID.fromString("a192ec60-4ec2-11e4-916c-0800200c9a66"));

    /**
     * Same pattern as the print lock: the changed flag is set first because notifyObservers does
     * nothing without it.
     */
    public void setScanLocked(boolean isScanLocked) {
        this.mIsScanLocked = isScanLocked;
        this.setChanged();
        this.notifyObservers();
    }

    private boolean mIsScanLocked = false;

    @Override
    public TheDir getTheDir() {
        return theDir;
    }

    private TheDir theDir = TheDir.ScanFunc;

    @Expose
    @SerializedName("CloudJobTicket")
    private CJT.CloudJobTicket cloudJobTicket = Preconditions.checkNotNull(TicketHelper.createDefaultScanTicket());

    private CJT.CloudJobTicket pluginCloudJobTicket = Preconditions.checkNotNull(TicketHelper
            .createDefaultScanTicket());

    private ImagePrintPreviewItemList imagePrintPreviewItemList = new ImagePrintPreviewItemList();

    /**
     * Passes the base result through; visibility then follows only hasScannerAdapter on the new
     * device.
     */
    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        final boolean SHOWABLE = super.onDeviceChanged(newDevice);
        updateVisiblity(newDevice);
        return SHOWABLE;
    }

    private void updateVisiblity(DeviceBase newDevice) {
        if (!newDevice.hasScannerAdapter()) {
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public TopFuncBadge onGetBadge() {
        if (mIsScanLocked) {
            return Preconditions.checkNotNull(TopFuncBadge.LOCKED_LARGE);
        }
        return Preconditions.checkNotNull(NULL_OBJ);
    }

    /**
     * When locked, it shows the locked dialog tagged "scan_locked" and does nothing else.
     * Otherwise it calls the base one-argument handler, since this class defines no version of its
     * own.
     */
    @Override
    public void onClickTopFuncButton(FragmentManager fm, Context context) {
        if (this.mIsScanLocked) {
            this.showDeviceFuncLockedDialog(fm, context,
                    context.getString(R.string.main_top_disabled_msg_main),
                    context.getString(R.string.main_top_disabled_msg_sub),
                    "scan_locked");
        } else {
            super.onClickTopFuncButton(context);
        }
    }

    /**
     * true selects the plugin ticket and false the regular one. The setter stores its argument as
     * given.
     */
    @Override
    public CJT.CloudJobTicket getCloudJobTicket(boolean isPlugin) {
        return isPlugin ? pluginCloudJobTicket : cloudJobTicket;
    }

    @Override
    public void setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket, boolean isPlugin) {
        if (isPlugin) {
            pluginCloudJobTicket = cloudJobTicket;
        } else {
            this.cloudJobTicket = cloudJobTicket;
        }
    }

}

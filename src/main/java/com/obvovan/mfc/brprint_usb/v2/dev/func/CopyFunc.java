/*
 * Models the copy function shown as a top-screen button. It holds a Gson-annotated copy job
 * ticket, two lock flags and a fixed UUID. onDeviceChanged shows the button only when the device
 * has both printer and scanner adapters and reports copy-quality support for both scanning and
 * printing. The lock setters notify observers, so the badge and the click action can switch to
 * their locked forms.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.mfcpcontrol.mib.OidValueReadOnly;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.UUID;

@ExposeClass
public class CopyFunc extends FuncBase implements TopFuncButtonAdapter {
    /**
     * A fixed identity for this function, set on every instance by the constructor.
     */
    public static final UUID UUID_SELF = Preconditions.checkNotNull(UUID.fromString("af5a2520-4ec2-11e4-916c-0800200c9a66"));

    private boolean mIsPrintLocked = false;

    private boolean mIsScanLocked = false;

    /**
     * Stored under the JSON key "CloudJobTicket"; it starts as the default copy ticket for the
     * default locale at construction time.
     */
    @Expose
    @SerializedName("CloudJobTicket")
    private CJT.CloudJobTicket cloudJobTicket = Preconditions.checkNotNull(TicketHelper.createDefaultCopyTicket(Locale.getDefault()));

    private TheDir theDir = TheDir.CopyFunc;

    public CopyFunc() {
        super.setUuid(UUID_SELF);
    }

    /**
     * Observers are notified on every call, even when the value does not change.
     */
    public void setPrintLocked(boolean isPrintLocked) {
        mIsPrintLocked = isPrintLocked;

        setChanged();
        notifyObservers();
    }

    public void setScanLocked(boolean isScanLocked) {
        mIsScanLocked = isScanLocked;

        setChanged();
        notifyObservers();
    }

    public CJT.CloudJobTicket getCloudJobTicket() {
        return cloudJobTicket;
    }

    /**
     * Rejects null, so getCloudJobTicket never returns null, since the initial value is also
     * checked.
     */
    public void setCloudJobTicket(final CJT.CloudJobTicket cloudJobTicket) {
        if (cloudJobTicket == null) {
            throw new NullPointerException("cloudJobTicket");
        }

        this.cloudJobTicket = cloudJobTicket;
    }

    public TheDir getTheDir() {
        return theDir;
    }

    /**
     * Visibility is recomputed only when the base reports a device change or the button is hidden.
     * A NoDevice shows the button. A missing printer or scanner adapter, or an NfcDevice, hides
     * it. Otherwise the two copy-quality OIDs decide, and a NotSupported value on either, or a MIB
     * read failure, hides it. The returned flag is the base's result, not whether visibility
     * changed.
     */
    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        boolean changed = super.onDeviceChanged(newDevice);

        if (changed || getVisibility() != View.VISIBLE) {
            if (newDevice instanceof NoDevice) {
                super.setVisibility(View.VISIBLE);
            } else if (!newDevice.hasPrinterAdapter()) {
                super.setVisibility(View.GONE);
            } else if (!newDevice.hasScannerAdapter()) {
                super.setVisibility(View.GONE);
            } else if (newDevice instanceof NfcDevice) {
                super.setVisibility(View.GONE);
            } else {
                //コピー可能か
                OidValueReadOnly brCopyQualityScanSuported = newDevice.getOid().brCopyQualityScanSupported();
                OidValueReadOnly brCopyQualityPrintSuported = newDevice.getOid().brCopyQualityPrintSupported();
                try {
                    if (brCopyQualityScanSuported.getValue() == OidFactory.BrSupported.NotSupported) {
                        super.setVisibility(View.GONE);
                    } else if (brCopyQualityPrintSuported.getValue() == OidFactory.BrSupported.NotSupported) {
                        super.setVisibility(View.GONE);
                    } else {
                        super.setVisibility(View.VISIBLE);
                    }
                } catch (MibControlException e) {
                    super.setVisibility(View.GONE);
                }
            }
        }

        return changed;
    }

    @Override
    public TopFuncBadge onGetBadge() {
        // Either lock alone is enough for the locked badge.
        if (mIsPrintLocked || mIsScanLocked) {
            return Preconditions.checkNotNull(TopFuncBadge.LOCKED_NORMAL);
        }

        return Preconditions.checkNotNull(TopFuncButtonAdapter.NULL_OBJ);
    }

    @Override
    public void onClickTopFuncButton(FragmentManager fragmentManager, Context context) {
        // When locked, shows a dialog titled and worded from string resources under the tag
        // "copy_locked" instead of opening copy.
        if (mIsScanLocked || mIsPrintLocked) {
            final String errorTitle = context.getString(2131624356);
            final String errorMessage = context.getString(2131624357);
            final String tag = "copy_locked";

            showDeviceFuncLockedDialog(fragmentManager, context, errorTitle, errorMessage, tag);
        } else {
            super.onClickTopFuncButton(context);
        }
    }
}

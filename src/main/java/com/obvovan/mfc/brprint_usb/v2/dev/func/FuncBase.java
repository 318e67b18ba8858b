/*
 * Base class for each top-screen function. It holds the function's UUID, its bound device,
 * visibility, button icon, label resource, context, entry activity and launch category, each with
 * a fluent setter that returns this. Each setter ignores an assignment of the same value, compared
 * by reference for objects, and otherwise calls setChanged. A subclass's later notifyObservers
 * therefore reaches observers only after an actual change. onDeviceChanged swaps the bound device
 * and reports whether an existing device was replaced, and onClickTopFuncButton starts the entry
 * activity with the UUID as an extra.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.SFLInfo;
import com.obvovan.mfc.brprint_usb.generic.SFLInfoUtil;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceChangedInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.UUIDInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.WeakReferenceObservable;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.UUID;

public class FuncBase extends WeakReferenceObservable implements DeviceChangedInterface, UUIDInterface {

    /**
     * Default identity; subclasses replace it through setUuid in their constructors.
     */
    public static final UUID UUID_SELF;

    static {
        UUID newUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
        UUID_SELF = Preconditions.checkNotNull(newUUID);
    }

    private static final String TAG = FuncBase.class.getSimpleName();

    @SerializedName("uuid")
    @Expose
    private UUID uuid;

    @SerializedName("device")
    @Expose
    private DeviceBase device;

    @SerializedName("visibility")
    @Expose
    private int visibility;

    private Drawable buttonIcon;

    private String funcString = null;
    private int funcStringId;
    private String badgeString;

    private Context context;
    private Class<?> entryActivityClass;
    private Category category;

    protected boolean isUpdatedIp = false;

    /**
     * Defaults are visible, the TopLaunch category and empty badge text; subclasses change the
     * category and uuid.
     */
    public FuncBase() {
        uuid = FuncBase.UUID_SELF;
        visibility = View.VISIBLE;
        funcStringId = 2131624542;
        badgeString = "";
        category = Category.TopLaunch;
    }

    public Context getContext() {
        return context;
    }

    @Override // UUIDInterface.getUuid
    public UUID getUuid() {
        return uuid;
    }

    public FuncBase setUuid(UUID uuid) {
        if (uuid == null) throw new NullPointerException("uuid");
        this.uuid = uuid;
        return this;
    }

    public int getVisibility() {
        return visibility;
    }

    public Drawable getButtonIcon() {
        return buttonIcon;
    }

    public Class<?> getEntryActivityClass() {
        return entryActivityClass;
    }

    public Category getCategory() {
        return category;
    }

    public boolean hasEntryActivityClass() {
        return entryActivityClass != null;
    }

    public FuncBase setContext(Context context) {
        // The comparison is by reference, so passing the same context again sets no changed flag.
        if (this.context == context) return this;
        this.context = context;
        super.setChanged();
        return this;
    }

    public FuncBase setDevice(DeviceBase device) {
        if (this.device == device) return this;
        this.device = device;
        super.setChanged();
        return this;
    }

    public FuncBase setVisibility(int visibility) {
        Log.i(TAG, this.getClass().getSimpleName() + ":setVisibility(" + visibility);
        // The log line comes before the same-value check, so every call is logged even when
        // nothing changes.
        if (this.visibility == visibility) return this;
        this.visibility = visibility;
        super.setChanged();
        return this;
    }

    public FuncBase setButtonIcon(Drawable buttonIcon) {
        if (this.buttonIcon == buttonIcon) return this;
        this.buttonIcon = buttonIcon;
        super.setChanged();
        return this;
    }

    public FuncBase setFuncStringId(int funcStringId) {
        if (funcStringId == this.funcStringId) return this;
        this.funcStringId = funcStringId;
        super.setChanged();
        return this;
    }

    public String getFuncString() {
        if (context == null) {
            TheApp.failThrowable(TAG, new Throwable("Context is null@getFuncString()"));
        }
        // Plugin functions return their stored funcString text; all others resolve funcStringId
        // against the context's resources.
        if (this instanceof PluginGenericFunc) {
            return funcString;
        } else {
            return Preconditions.checkNotNull(context.getResources().getString(funcStringId));
        }
    }

    public FuncBase setEntryActivityClass(Class<?> entryActivityClass) {
        if (this.entryActivityClass == entryActivityClass) return this;
        this.entryActivityClass = entryActivityClass;
        super.setChanged();
        return this;
    }

    public FuncBase setCategory(Category category) {
        if (this.category == category) return this;
        this.category = category;
        super.setChanged();
        return this;
    }

    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {
        DeviceBase oldDevice = this.device;
        setDevice(newDevice);
        // For example, a first assignment (old device null) returns false, a switch from A to a
        // different B returns true, and an equal device returns false.
        return oldDevice != null && !newDevice.equals(oldDevice);
    }

    public DeviceBase getDevice() {
        return Preconditions.checkNotNull(device);
    }

    public void onClickTopFuncButton(FragmentManager fragmentManager, Context context) {
        // The base version ignores fragmentManager and delegates to the overload that takes only a
        // context.
        onClickTopFuncButton(context);
    }

    public void onClickTopFuncButton(Context context) {
        Intent i = new Intent();
        // The entry activity class must be set; hasEntryActivityClass lets callers check
        // beforehand.
        i.setClass(context, this.getEntryActivityClass());
        i.putExtra("extra.uuid", this.getUuid());
        context.startActivity(i);
        BfirstLogUtils.sendTopMenuFunctionInfo(this.getEntryActivityClass());
    }

    /**
     * Func の機能毎の onResume()
     */
    public void onResume(Activity activity) {
        // 各 Func が必要であれば @Override
    }

    public void stopUpdateInetAddress() {
        // Only a WifiDevice has address updates to stop; for any other device this does nothing.
        if (device instanceof WifiDevice) ((WifiDevice)device).stopUpdateInetAddress();
    }

    public SFLInfo getSFLInfo(DeviceBase device) throws IOException {
        // Uses the device passed in, not the bound one.
        return new SFLInfoUtil(device).getSFLInfo();
    }

    public enum Category {TopLaunch, SubLaunch, TopSmallLaunch}

    public void showDeviceFuncLockedDialog(FragmentManager fragmentManager, Context context, String title, String message, String dlgTag) {
        AlertDialogFragment fragment = DialogFactory.createDeviceFuncLockedDialog(context, title, message);
        // If a fragment already exists under dlgTag, no second copy is shown; otherwise the new
        // dialog is shown under that tag.
        if (fragmentManager.findFragmentByTag(dlgTag) != null) {
            if (fragment.isAdded()) fragment.dismiss();
        } else {
            fragment.show(fragmentManager, dlgTag);
        }
    }
}

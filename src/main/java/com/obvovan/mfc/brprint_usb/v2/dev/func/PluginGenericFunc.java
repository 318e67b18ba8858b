/*
 * A top-screen button for a plugin app described by a PluginPackageInfo. Visibility is recomputed
 * on device change and on resume from info.isExists and a region check on the default locale's
 * country. For one named package in the US and one in the UK, BocUtil's version and service checks
 * are also required. A click opens the app through the info object, with no lock check.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.plugin.PluginPackageInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;

import java.util.Locale;

public class PluginGenericFunc extends FuncBase implements TopFuncButtonAdapter {

    /**
     * While null, the button stays GONE, hasEntryActivityClass is false and clicks do nothing.
     */
    private PluginPackageInfo info = null;

    public PluginPackageInfo getInfo() {
        return info;
    }

    @Override
    public boolean hasEntryActivityClass() {
        // Requires a scheme and a package name as well as info; visibility is not consulted here.
        return info != null &&
                info.getScheme() != null &&
                info.getPackageName() != null;
    }

    /*
     * (non-Javadoc)
     * @see com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter#onClickTopFuncButton(android.support.v4.app.FragmentManager,
     * android.content.Context)
     */
    @Override
    public void onClickTopFuncButton(FragmentManager manager, Context context) {
        // The fragment manager is unused, since this func shows no lock dialog.
        onClickTopFuncButton(context);
    }

    /*
     * (non-Javadoc)
     * @see com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter#onClickTopFuncButton(android.content.Context)
     */
    @Override
    public void onClickTopFuncButton(Context context) {

        if (info != null) {
            info.openApp(context);
        }
    }

    @Override
    public TopFuncBadge onGetBadge() {
        return Preconditions.checkNotNull(TopFuncButtonAdapter.NULL_OBJ);
    }

    //------------------------------------------------------------------------------
    //  DeviceChanged Event
    //------------------------------------------------------------------------------

    @Override
    public boolean onDeviceChanged(DeviceBase newDevice) {

        // Unlike PluginFunc, the device is not stored; only its context is used for the visibility
        // check. Returns true when visibility flipped.
        super.onDeviceChanged(newDevice);

        int bef = super.getVisibility();
        updateVisibility(newDevice.getContext());
        return bef != super.getVisibility();
    }

    //------------------------------------------------------------------------------
    //  Activity Event
    //------------------------------------------------------------------------------

    @Override
    public void onResume(Activity activity) {
        updateVisibility(activity);
    }

    public void updateVisibility(Context context) {

        if (info == null) {
            super.setVisibility(View.GONE);
            return;
        }
        // In the US, the one package matched case-insensitively also needs the Android version and
        // service checks; the UK branch does the same for its own package. Every other case needs
        // only info.isExists and region support.
        if (BocUtil.isUSCountry()) {
            if ("com.obvovan.printerproplus".equalsIgnoreCase(info.getPackageName())) {
                super.setVisibility(info.isExists(context) && isSupportCountry() && BocUtil.isValidAndroidVersion() && BocUtil.isServiceSupported(context) ? View.VISIBLE : View.GONE);
            } else {
                super.setVisibility(info.isExists(context) && isSupportCountry() ? View.VISIBLE : View.GONE);
            }
        } else if (BocUtil.isUKCountry()) {
            if ("com.obvovan.mysupplies".equalsIgnoreCase(info.getPackageName())) {
                super.setVisibility(info.isExists(context) && isSupportCountry() && BocUtil.isValidAndroidVersion() && BocUtil.isServiceSupported(context) ? View.VISIBLE : View.GONE);
            } else {
                super.setVisibility(info.isExists(context) && isSupportCountry() ? View.VISIBLE : View.GONE);
            }
        } else {
            super.setVisibility(info.isExists(context) && isSupportCountry() ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * サポートの国有無.
     */
    private boolean isSupportCountry() {
        String country = Locale.getDefault().getCountry();
        // Uses the default locale's country, e.g. a locale with country GB passes only if
        // info.isSupportRegion("GB") returns true.
        return info != null && country != null && info.isSupportRegion(country);
    }
}

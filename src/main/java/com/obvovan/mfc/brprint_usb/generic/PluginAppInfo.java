/*
 * Supplies one shared app-information entry for plugins, with a fixed package name and default
 * icon, and refreshes its display name from resources on each create call.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.R;

/**
 * Application information of "Plugins".
 */
public class PluginAppInfo extends OtherAppGenericInfo
{
    private static PluginAppInfo pluginAppInfo;

    public static PluginAppInfo create(Context context)
    {
        // The entry is rebuilt when it is absent or when an earlier build stored an empty name.
        if(pluginAppInfo == null || "".equals(pluginAppInfo.mAppName))
        {
            pluginAppInfo = new PluginAppInfo(
                "com.obvovan.printservice",
                context.getResources().getString(R.string.str_plugins),
                R.drawable.ic_screen_default,
                "",
                new NoticeTimeClass(0, 0));
        }
        // The name is re-read on every call so it follows the current resource configuration, for
        // example after a language change.
        pluginAppInfo.mAppName = context.getResources().getString(R.string.str_plugins);
        return pluginAppInfo;
    }

    public PluginAppInfo(
            String in_packageName, String in_AppName,
            int in_AppIconId, String in_supportRegion, NoticeTimeClass start)
    {
        super(in_packageName, in_AppName, in_AppIconId, in_supportRegion, start);
    }
    
    // Not supported on Amazon devices
    public boolean isNotSupportDevice()
    {
        return isNotSupportDevice("Amazon");
    }

    // Always treated as a supported region
    @Override
    public boolean isSupportRegion() {
        // The parent check still runs, but its result is dropped.
        super.isSupportRegion();
        return true;
    }
}

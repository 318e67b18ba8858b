/*
 * Wraps a plugin package's metadata as app information and keeps one instance per package name in
 * a static map, so repeated create calls for the same package return the same object. The
 * constructor maps the title, the upper-cased region list and an optional icon onto the parent
 * fields.
 */
package com.obvovan.mfc.brprint_usb.generic;

import com.obvovan.mfc.brprint_usb.v2.plugin.PluginPackageInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Application information built from a plugin package, cached by package name.
 */
public class PluginAppGenericInfo extends OtherAppGenericInfo
{
    private PluginPackageInfo packageInfo;
    private static Map<String, PluginAppGenericInfo> cache = new HashMap<String, PluginAppGenericInfo>();

    public PluginPackageInfo getPackageInfo()
    {
        return this.packageInfo;
    }

    public static PluginAppGenericInfo create(final PluginPackageInfo packageInfo)
    {
        // A hit returns the earlier instance unchanged, even when the packageInfo passed now
        // differs from the one it was built from.
        if (cache.containsKey(packageInfo.getPackageName()))
        {
            return cache.get(packageInfo.getPackageName());
        }
        else
        {
            final PluginAppGenericInfo info = new PluginAppGenericInfo(packageInfo);
            // The key is the instance's stored package name, which later lookups compare against
            // getPackageName().
            cache.put(info.mPackageName, info);
            return info;
        }
    }

    public PluginAppGenericInfo(PluginPackageInfo packageInfo)
    {
        super(packageInfo.getPackageName(),
                packageInfo.getTitle(),
                0,
                packageInfo.getSupportRegionsString().toUpperCase(),
                new NoticeTimeClass(0, 0));

        this.packageInfo = packageInfo;
        // An icon id of 0 means none was supplied, so the parent keeps the 0 passed above.
        if (packageInfo.getIconDrawable() != 0)
        {
            this.mAppIconId = packageInfo.getIconDrawable();
        }
    }

    // Not supported on Amazon devices
    public boolean isNotSupportDevice()
    {
        return isNotSupportDevice("Amazon");
    }
}

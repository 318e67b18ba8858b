/*
 * Plugin entry for a second app that is found and opened only through its own fixed URI scheme.
 * isExists resolves an ACTION_VIEW intent for the bare scheme with the package manager, and
 * openApp runs that check and then starts the activity. It does not read the default device or
 * build query parameters, unlike the base class. The Builder writes straight into one instance,
 * including the protected title maps.
 */
package com.obvovan.mfc.brprint_usb.v2.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.TheApp;

import java.util.Arrays;
import java.util.List;

public class EasyBuyBocPackageInfo extends PluginPackageInfo {

    @Override
    public boolean isExists(Context context) {
        final Uri uri = Uri.parse(getScheme());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        // A single resolving activity is enough to count as present, whatever its package.
        if (list.size() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public void openApp(final Context context) {
        final String scheme = getScheme();
        if (scheme == null) return;
        // Launching is skipped silently when nothing handles the scheme, so the caller gets no
        // error.
        if (!isExists(context)) return;

        {
            final Uri uri = Uri.parse(scheme);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed when the context is an application context; SINGLE_TOP avoids
            // stacking a second copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            catch (Throwable e) {
                // Every other throwable goes to TheApp.failThrowable instead of propagating.
                TheApp.failThrowable("BocPackageInfo", e);
            }
        }
    }

    @Override
    public String getScheme(){
        return "brothermysupplies://";
    }

    public static class Builder {

        /**
         * build returns this instance and does not copy it, so later builder calls keep changing
         * the object already returned.
         */
        private EasyBuyBocPackageInfo data = new EasyBuyBocPackageInfo();

        public EasyBuyBocPackageInfo build() {
            return data;
        }

        public Builder setLocal(boolean local) {
            data.setLocal(local);
            return this;
        }

        public Builder setPackageName(String packageName) {
            data.setPackageName(packageName);
            return this;
        }

        public Builder setPluginId(int pluginId) {
            data.setId(pluginId);
            return this;
        }

        public Builder setIconDrawable(int iconDrawable) {
            data.setIconDrawable(iconDrawable);
            return this;
        }

        public Builder setLaunchIconDrawable(int launchIconDrawable) {
            data.setLaunchIconDrawable(launchIconDrawable);
            return this;
        }

        public Builder setSupportRegions(String... regions) {
            // The region list is fixed-size, because Arrays.asList wraps the varargs array.
            data.setSupportRegions(Arrays.asList(regions));
            return this;
        }

        public Builder addTitle(String country, String title) {
            // Titles are keyed by country code, and repeating a code overwrites the earlier title.
            data.titles.put(country, title);
            return this;
        }

        public Builder addShortTitle(String country, String title) {
            data.shortTitles.put(country, title);
            return this;
        }

    }
}

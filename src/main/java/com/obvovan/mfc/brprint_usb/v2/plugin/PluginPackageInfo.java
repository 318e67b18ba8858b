/*
 * Describes one plugin app, with its id, package name, icons, titles per country and supported
 * regions, and says how to detect and launch it. The default scheme is built from the id. isExists
 * resolves an ACTION_VIEW intent for that scheme plus "://open/?", and openApp repeats that check
 * before adding a query built from the app's current default device by createDeviceParam and
 * escapeString. Identity for equals and hashCode is the id alone. Instances are filled by the
 * nested Builder, and subclasses replace getScheme, isExists and openApp.
 */
package com.obvovan.mfc.brprint_usb.v2.plugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.WidiInfo;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.StubDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PluginPackageInfo {

    /**
     * Used as the tag when launch failures are passed to TheApp.failThrowable.
     */
    private static final String TAG = "" + PluginPackageInfo.class.getSimpleName();

    private boolean isLocal;

    private int id;
    /**
     * Keyed by country code; protected so that subclass builders can write into it directly.
     */
    protected Map<String, String> titles = new HashMap<>();

    protected Map<String, String> shortTitles = new HashMap<>();
    private String packageName;
    private int iconDrawable;
    private int launchIconDrawable;
    /**
     * Kept non-null by the setter; isSupportRegion compares against upper-cased input, so an entry
     * matches only if it is stored in upper case.
     */
    private List<String> supportRegions = new ArrayList<>();

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(int iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public int getLaunchIconDrawable() {
        return launchIconDrawable;
    }

    public void setLaunchIconDrawable(int launchIconDrawable) {
        this.launchIconDrawable = launchIconDrawable;
    }

    /**
     * A null list is rejected here, so isSupportRegion and getSupportRegionsString can iterate
     * without checking.
     */
    public void setSupportRegions(List<String> supportRegions) {
        if (supportRegions == null) {
            throw new NullPointerException("supportRegions");
        }
        this.supportRegions = supportRegions;
    }

    /**
     * idだけを判断する
     */
    @Override
    public boolean equals(final Object o) {
        // instanceof is false for null, so equals(null) is false; a subclass instance with the
        // same id counts as equal.
        if (!(o instanceof PluginPackageInfo)) return false;

        return this.getId() == ((PluginPackageInfo) o).getId();
    }

    /**
     * idだけを判断する
     */
    @Override
    public int hashCode() {
        // Matches equals, because both use only the id.
        return getId();
    }

    public String getTitle() {
        // Uses the country of the default locale, not its language; for a ja_JP locale the key is
        // "JP".
        final String language = Locale.getDefault().getCountry().toUpperCase();
        if (getTitles().containsKey(language)) {
            return getTitles().get(language);
        } else if (getTitles().size() > 0) {
            // With no matching country, the first value in HashMap iteration order is used, and
            // that order is not defined when there are several titles.
            return getTitles().values().toArray()[0].toString();
        }
        return "No Title";
    }

    @Override
    public String toString() {
        // Locale.US keeps the number formatting of %d the same whatever the device locale.
        return String.format(Locale.US, "%d, %s@%s",
                id,
                getTitle(),
                packageName);
    }

    public String getScheme(){
        // For id 1 this gives "ipsplugin.app1".
        return "ipsplugin.app" + getId();
    }

    /**
     * 指定の国をサポートしているか判定し返す
     *
     * @param country 国名2文字(JP, USなど)
     * @return 判定結果
     */
    public boolean isSupportRegion(String country) {
        if (country == null) return false;
        // The country is upper-cased before the lookup, so "jp" matches a stored "JP"; null
        // returns false.
        return this.supportRegions.contains(country.toUpperCase());
    }

    public String getSupportRegionsString() {
        final StringBuilder sb = new StringBuilder();
        for (String s : supportRegions) {
            // Commas go only between entries: [JP, US] gives "JP,US", and an empty list gives "".
            if (sb.length() > 0) sb.append(",");
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * プラグインがこの端末にインストールされているか調べる
     *
     * @return インストールされている場合true
     */
    public boolean isExists(Context context) {
        final Uri uri = Uri.parse(getScheme() + "://open/?");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * プラグインを開く
     */
    public void openApp(final Context context) {
        final String scheme = getScheme();
        if (scheme == null) return;
        if (!isExists(context)) return;

        {
            // The default device can be null; createDeviceParam then sends only "interface=null".
            final DeviceBase dev = TheApp.getInstance().getDeviceList().getDefault();
            final String scheme2 = scheme + "://open/?" + createDeviceParam(dev);
            final Uri uri = Uri.parse(scheme2);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            catch (Throwable e) {
                TheApp.failThrowable(TAG, e);
            }
        }
    }

    /**
     * 選択中デバイス → プラグインパラメータ に変換する
     *
     * @param dev Device
     * @return Plugin Parameter
     */
    private String createDeviceParam(DeviceBase dev) {
        if (dev == null) return "interface=null";

        String interfaceName = "";
        String model = "";
        String id = "";
        String node = "";
        String functions = "";

        // A fixed prefix is removed from the friendly name before it is used as the model.
        model = dev.getFriendlyName().replace("Brother ", "");
        boolean isWifiDevice = dev instanceof WifiDevice;
        // Only a Wi-Fi device that has a connector supplies a node name.
        if (isWifiDevice && dev.getConnector() != null) node = ((WifiDevice) dev).getNodeName();
        // The connector's identifier becomes the id when it exists; some branches below clear it
        // or replace it.
        if (dev.getConnector() != null && dev.getConnector().getConnectorIdentifier() != null)
            id = dev.getConnector().getConnectorIdentifier().toString();

        if (dev instanceof NoDevice || dev instanceof StubDevice) {
            interfaceName = "none";
            // For no-device and stub entries, id, node and model are cleared, so only interface
            // and functions carry values.
            id
                    = node = model = "";
        } else if (dev instanceof NfcDevice) {
            interfaceName = "nfc";
            // NFC devices send no id, node or model either.
            id
                    = node = model = "";
        } else if (isWifiDevice) {
            final WidiInfo widiInfo = TheApp.getInstance().getWidiInfo();
            // Wi-Fi Direct is reported only when neither the device name nor the MAC is "NONE",
            // and the id is then replaced by that MAC.
            if (!"NONE".equals(widiInfo.getDeviceName()) && !"NONE".equals(widiInfo.getMacAddress())) {
                id = widiInfo.getMacAddress();
                interfaceName = "wifidirect";
            } else
                interfaceName = "wifi";
        } else if (dev instanceof EsDevice) {
            // An EsDevice whose connector is neither type leaves the interface empty.
            if (dev.getConnector() instanceof PJSeriesConnector)
                interfaceName = "bluetooth";
            else if (dev.getConnector() instanceof PJSeriesNetConnector)
                interfaceName = "wifi";
        } else if (dev instanceof GcpDevice) {
            interfaceName = "gcp";
        }

        // A device with both adapters gives "print,scan"; with neither, function is empty.
        if (dev.hasPrinterAdapter()) functions += "print";
        if (dev.hasScannerAdapter()) functions += ((functions.length() > 0) ? "," : "") + "scan";

        // Every value is escaped so that it cannot break the query's key=value&... structure.
        return String.format("id=%s&function=%s&model=%s&interface=%s&node=%s", escapeString(id), escapeString(functions), escapeString(model), escapeString(interfaceName), escapeString(node));
    }

    /**
     * "&" would start a new parameter and ":" or "#" would change how the URI is parsed; for
     * example "00:11:22" becomes "00.11.22" and "A B" becomes "A_B".
     */
    private static String escapeString(String src) {
        return src
                .replace(" ", "_")
                .replace(":", ".")
                .replace("#", "$")
                .replace("[", "(")
                .replace("]", ")")
                .replace("&", "_");
    }

    public boolean isValid() {
        // A plugin is never valid below KitKat, whatever its data.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return false;
        if (getTitle() == null)
            return false;
        if (getPackageName() == null)
            return false;
        // Resource ids default to 0, so 0 means no icon was set.
        if (getIconDrawable() == 0)
            return false;
        if (getLaunchIconDrawable() == 0)
            return false;

        return true;
    }

    public static class Builder {

        /**
         * One instance per builder; build hands that same object back on every call.
         */
        private PluginPackageInfo data = new PluginPackageInfo();

        public PluginPackageInfo build() {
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
            // The list comes from Arrays.asList, so it is fixed-size and backed by the varargs
            // array.
            data.setSupportRegions(Arrays.asList(regions));
            return this;
        }

        public Builder addTitle(String country, String title) {
            // Writes to the protected map directly; a repeated country replaces the earlier title.
            data.titles.put(country, title);
            return this;
        }

        public Builder addShortTitle(String country, String title) {
            data.shortTitles.put(country, title);
            return this;
        }

    }

}

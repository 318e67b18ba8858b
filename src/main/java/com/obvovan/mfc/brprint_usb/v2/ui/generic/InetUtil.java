package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Network state and addresses of this terminal. The discovery classes decide which of the
 * addresses given here they really ask.
 */
public class InetUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static boolean isNetWorkConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean checkWiFiIsOnOrOff(Context context) {
        final WifiManager wm = getWifiManager(context);
        return wm != null && wm.isWifiEnabled();
    }

    public static boolean checkWiFiIsConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return info != null && info.isConnected();
    }

    public static void switchWifiState(Context context, boolean enabled) {
        final WifiManager wm = getWifiManager(context);
        if (wm != null) {
            wm.setWifiEnabled(enabled);
        }
    }

    /**
     * The SSID of the access point without its quotes, or "" when Wi-Fi is not connected.
     */
    public static String getSSIDOfAP(Context context) {
        final WifiManager wm = getWifiManager(context);
        final WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        final String ssid = info != null ? info.getSSID() : null;
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid) || !checkWiFiIsConnected(context)) {
            return "";
        }
        return ssid.replaceAll("^\"|\"$", "");
    }

    /**
     * The directed broadcast address of the Wi-Fi network from its DHCP lease (address | ~mask).
     */
    public static String getBroadcastAdress(Context context) {
        final WifiManager wm = getWifiManager(context);
        final DhcpInfo dhcp = wm != null ? wm.getDhcpInfo() : null;
        if (dhcp == null) {
            return "255.255.255.255";
        }
        // DhcpInfo holds addresses in little-endian order: the first octet is the lowest byte.
        final int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        return String.format(Locale.US, "%d.%d.%d.%d", broadcast & 0xff, (broadcast >> 8) & 0xff,
                (broadcast >> 16) & 0xff, (broadcast >>> 24) & 0xff);
    }

    /**
     * The IPv4 broadcast addresses of every interface that is up.
     */
    public static ArrayList<String> getAllOfBroadcastAddresses() {
        final ArrayList<String> result = new ArrayList<String>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    final InetAddress broadcast = address.getBroadcast();
                    if (broadcast != null && !result.contains(broadcast.getHostAddress())) {
                        result.add(broadcast.getHostAddress());
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interface list: nothing to add.
        }
        return result;
    }

    public static boolean isVaildIp(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    /**
     * The help page for finding a device, in the terminal's country and language.
     */
    public static String getSupportUrl(Context context) {
        final Locale locale = Locale.getDefault();
        return String.format("https://help.example/g/d/a7s4/?country=%s&lang=%s",
                locale.getCountry(), locale.getLanguage());
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}

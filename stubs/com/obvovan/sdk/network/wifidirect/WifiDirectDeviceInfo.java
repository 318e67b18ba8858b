/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;

/** A Wi-Fi Direct peer: its P2P address and name, the model its name carries, its status. */
public class WifiDirectDeviceInfo {
    private String wifiDirectAddress;
    private String wifiDirectName;
    private String modelName;
    private int status = WifiP2pDevice.UNAVAILABLE;

    public WifiDirectDeviceInfo() {
    }

    WifiDirectDeviceInfo(WifiP2pDevice device) {
        wifiDirectAddress = device.deviceAddress;
        wifiDirectName = device.deviceName;
        status = device.status;
        modelName = modelOf(device.deviceName);
    }

    /** "DIRECT-xy-MFC-J5555DW" gives "MFC-J5555DW"; other names are taken whole. */
    static String modelOf(String p2pName) {
        if (p2pName == null) {
            return "";
        }
        if (p2pName.startsWith("DIRECT-") && p2pName.length() > 10 && p2pName.charAt(9) == '-') {
            return p2pName.substring(10);
        }
        return p2pName;
    }

    public String getWifiDirectAddress() {
        return wifiDirectAddress;
    }

    public void setWifiDirectAddress(String address) {
        this.wifiDirectAddress = address;
    }

    public String getWifiDirectName() {
        return wifiDirectName;
    }

    public String getModelName() {
        return modelName;
    }

    /** A WifiP2pDevice status (CONNECTED, INVITED, FAILED, AVAILABLE, UNAVAILABLE). */
    public int getStatus() {
        return status;
    }
}

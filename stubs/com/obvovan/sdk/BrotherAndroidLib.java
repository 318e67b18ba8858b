/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entry of the library: the app calls initialize once at start. Also holds the settings that say
 * where the library's traffic goes. Each setting is a system property, read at every use, so a
 * test can point the library at a responder on a high port of 127.0.0.1:
 * <ul>
 * <li>sdk.snmp.port: UDP port of the devices' SNMP agents (default 161);</li>
 * <li>sdk.print.port: TCP port of the devices' raw print port (default 9100);</li>
 * <li>sdk.scan.port: TCP port of the devices' scan port (default 9290, see ScanJob);</li>
 * <li>sdk.discovery.addresses: comma-separated addresses discovery asks (default 127.0.0.1).
 * Discovery never sends anywhere else, whatever address list the app hands it.</li>
 * </ul>
 */
public class BrotherAndroidLib {
    private static Context appContext;

    private BrotherAndroidLib() {
    }

    public static synchronized void initialize(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static synchronized Context getContext() {
        return appContext;
    }

    public static int getSnmpPort() {
        return intSetting("sdk.snmp.port", 161);
    }

    public static int getPrintPort() {
        return intSetting("sdk.print.port", 9100);
    }

    public static int getScanPort() {
        return intSetting("sdk.scan.port", 9290);
    }

    /** The addresses discovery sends to; broadcast addresses given here are dropped. */
    public static List<String> getDiscoveryAddresses() {
        String v = System.getProperty("sdk.discovery.addresses", "127.0.0.1");
        List<String> out = new ArrayList<>();
        for (String s : v.split(",")) {
            String a = s.trim();
            if (!a.isEmpty() && !a.endsWith(".255")) {
                out.add(a);
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static int intSetting(String name, int def) {
        try {
            return Integer.parseInt(System.getProperty(name, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

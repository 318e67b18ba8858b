/*
 * Binds the whole app process to a network of a chosen transport type and undoes that binding,
 * using ConnectivityManager. switchTo requests a matching network and binds the process when one
 * becomes available, then unregisters its callback; reset clears the binding. A transport value is
 * persisted in SharedPreferences, and checkNetworkTransport uses its presence to decide whether to
 * switch at all. Every method that binds or requests a network first checks for Lollipop or later.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

public class NetworkSwitch {

    private static final String SHARED_PREF_NAME_NETWORK_SWITCH = "shared_pref_name_network_switch";
    private static final String SHARED_PREF_KEY_NETWORK_SWITCH_TRANSPORT = "shared_pref_key_network_switch_transport";

    /**
     * Below Lollipop it returns at once and the listener is never called. Results arrive
     * asynchronously through ConnectivityManager's callback, not before this method returns.
     */
    public static void switchTo(final Context context, final int transport, final NetworkSwitchListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // transport is a NetworkCapabilities TRANSPORT_* constant.
        builder.addTransportType(transport);
        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Marshmallow added bindProcessToNetwork; older Lollipop releases use the static
                // setProcessDefaultNetwork.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                if (listener != null) {
                    // The listener is notified once the process is bound to the network.
                    listener.onAvailable();
                }
                // Unregistering releases the request after the first available network; the
                // process binding made above stays in place until reset.
                connectivityManager.unregisterNetworkCallback(this);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                if (listener != null) {
                    listener.onUnavailable();
                }
                // Unregistered here too so a failed request is not kept alive.
                connectivityManager.unregisterNetworkCallback(this);
            }
        });
    }

    /**
     * Passing null clears the binding; returns false only when the ConnectivityManager service is
     * missing on Marshmallow or later, and true on older releases, where there is no binding to
     * clear.
     */
    public static boolean reset(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            return connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ConnectivityManager.setProcessDefaultNetwork(null);
        } else {
            return true;
        }
    }


    /**
     * note: when a transport has been stored, switches to the Wi-Fi transport
     */
    public static void checkNetworkTransport(Context context, NetworkSwitchListener listener) {
        try {
            if (!isNetworkSwitchSupported()) {
                return;
            }
            // -1 is the default from getNetworkSwitchTransport, meaning no transport was ever
            // stored.
            int transport = getNetworkSwitchTransport(context);
            if (transport == -1) {
                return;
            }
            // 1 equals NetworkCapabilities.TRANSPORT_WIFI; the stored transport value is not
            // passed on.
            switchTo(context, 1, listener);
        } catch (Exception e) {
        }
    }

    public static boolean isNetworkSwitchSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * apply writes asynchronously, so the value is visible to getNetworkSwitchTransport in-process
     * at once but reaches disk later.
     */
    public static void updateNetworkSwitchTransport(Context context, int transport) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_NETWORK_SWITCH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREF_KEY_NETWORK_SWITCH_TRANSPORT, transport);
        editor.apply();
    }

    public static int getNetworkSwitchTransport(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME_NETWORK_SWITCH, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SHARED_PREF_KEY_NETWORK_SWITCH_TRANSPORT, -1);
    }

    public interface NetworkSwitchListener {
        void onAvailable();

        void onUnavailable();
    }
}

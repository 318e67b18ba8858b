/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

/**
 * Holds Android's WifiP2pManager and its channel, and receives the P2P broadcasts (peers changed,
 * connection changed) for the WifiDirectManager built on it.
 */
public class WifiDirectControl {
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private Context registeredOn;
    private volatile WifiDirectManager listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiDirectManager m = listener;
            if (m == null) {
                return;
            }
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                m.onPeersChanged();
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                m.onConnectionChanged();
            }
        }
    };

    public WifiDirectControl() {
    }

    /** Gets the P2P manager, opens a channel, registers the receiver, then tells the listener. */
    public void startWiFiP2pManager(Context context, WifiDirectInterface.OnWifiP2pReadyListener ready) {
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            return;
        }
        channel = manager.initialize(context, Looper.getMainLooper(), null);
        registerReceiver(context);
        if (ready != null) {
            ready.onWifiP2pManagerReady();
        }
    }

    public void registerReceiver(Context context) {
        if (registeredOn != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        app.registerReceiver(receiver, filter);
        registeredOn = app;
    }

    public void unregisterReceiver() {
        if (registeredOn != null) {
            registeredOn.unregisterReceiver(receiver);
            registeredOn = null;
        }
    }

    WifiP2pManager manager() {
        return manager;
    }

    WifiP2pManager.Channel channel() {
        return channel;
    }

    void setListener(WifiDirectManager m) {
        listener = m;
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.wifidirect;

import com.obvovan.sdk.common.IConnector;

/** The listeners of Wi-Fi Direct work. */
public interface WifiDirectInterface {

    /** Told once the P2P manager and its channel are ready. */
    interface OnWifiP2pReadyListener {
        void onWifiP2pManagerReady();
    }

    /** Told of each printer a peer discovery finds. */
    interface OnDeviceQueryListener {
        void onDeviceFound(WifiDirectDeviceInfo info);
    }

    /** Told whether the current P2P group holds the peer asked about. */
    interface OnConnectionValidateListener {
        void onValidationResult(boolean connected);
    }

    /** Told how a connection to a peer ended: with a validated connector to it, or not. */
    interface OnDeviceConnectionListener {
        void onDeviceConnected(IConnector connector);

        void onConnectionFailure();
    }
}

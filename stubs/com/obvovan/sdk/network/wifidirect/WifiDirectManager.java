/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.wifidirect;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;

import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.util.ThreadPoolManager;
import com.obvovan.sdk.network.NetworkConnector;

/**
 * Wi-Fi Direct work over the control's WifiP2pManager: peer discovery (printers only, by their
 * WPS primary device type), connecting to a peer (the printer's address in the group is the group
 * owner's; a NetworkConnector to it is validated over SNMP), checking the current group, and
 * leaving it. Results are posted on the given handler.
 */
public class WifiDirectManager {
    /** WPS category 3: printers, scanners, faxes and copiers; sub-category 2 is a scanner only. */
    private static final String CATEGORY_PRINTER = "3-";
    private static final String SUB_SCANNER = "-2";

    private final Handler handler;
    private final WifiDirectControl control;
    private WifiDirectInterface.OnDeviceQueryListener queryListener;
    private boolean printersOnly;
    private WifiDirectInterface.OnDeviceConnectionListener connectListener;
    private WifiDirectInterface.OnConnectionValidateListener validateListener;

    public WifiDirectManager(Context context, Handler handler, WifiDirectControl control) {
        this.handler = handler;
        this.control = control;
        control.setListener(this);
    }

    /** Starts a peer discovery; each printer peer is reported at every peers-changed broadcast. */
    public void startDiscovery(WifiDirectInterface.OnDeviceQueryListener listener, boolean isPrinter) {
        queryListener = listener;
        printersOnly = isPrinter;
        if (!ready()) {
            return;
        }
        try {
            control.manager().discoverPeers(control.channel(), null);
        } catch (SecurityException | NullPointerException e) {
            // no permission, or a host without a P2P service behind the channel (Robolectric)
            queryListener = null;
        }
    }

    public void stopDiscovery() {
        queryListener = null;
        if (ready()) {
            try {
                control.manager().stopPeerDiscovery(control.channel(), null);
            } catch (NullPointerException noService) {
                // a host without a P2P service behind the channel (Robolectric) runs no discovery
            }
        }
    }

    /** Tells whether the current group holds the peer of this address. */
    public void validConnection(final WifiDirectDeviceInfo info, WifiDirectInterface.OnConnectionValidateListener l) {
        validateListener = l;
        if (!ready()) {
            validated(false);
            return;
        }
        control.manager().requestGroupInfo(control.channel(), new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                validated(group != null && holds(group, info.getWifiDirectAddress()));
            }
        });
    }

    /**
     * Connects to the peer (at once when already connected) and, once the group is formed, hands
     * a validated connector to the printer to the listener.
     */
    public void connectToPeer(WifiDirectDeviceInfo info, boolean isPrinter, boolean isReconnection,
                              WifiDirectInterface.OnDeviceConnectionListener l) {
        connectListener = l;
        if (!ready()) {
            connected(null);
            return;
        }
        if (info.getStatus() == WifiP2pDevice.CONNECTED) {
            onConnectionChanged();
            return;
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = info.getWifiDirectAddress();
        config.wps.setup = WpsInfo.PBC;
        config.groupOwnerIntent = 0;
        try {
            control.manager().connect(control.channel(), config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // the connection-changed broadcast follows
                }

                @Override
                public void onFailure(int reason) {
                    connected(null);
                }
            });
        } catch (SecurityException e) {
            connected(null);
        }
    }

    public void disconnect() {
        disconnect(null);
    }

    /** Leaves the current group. */
    public void disconnect(WifiP2pManager.ActionListener l) {
        if (!ready()) {
            if (l != null) {
                l.onFailure(WifiP2pManager.BUSY);
            }
            return;
        }
        control.manager().removeGroup(control.channel(), l);
    }

    public void cancelConnect() {
        connectListener = null;
        if (ready()) {
            try {
                control.manager().cancelConnect(control.channel(), null);
            } catch (NullPointerException noService) {
                // a host without a P2P service behind the channel (Robolectric) has nothing to cancel
            }
        }
    }

    public void cancelValidate() {
        validateListener = null;
    }

    /** Nothing to stop: this stand-in sets no connection time-out. */
    public void cancelTimer() {
    }

    /** Stops all work and drops the listeners. */
    public void clearWifiDirectManager() {
        stopDiscovery();
        cancelConnect();
        cancelValidate();
        control.setListener(null);
    }

    void onPeersChanged() {
        if (queryListener == null || !ready()) {
            return;
        }
        try {
            control.manager().requestPeers(control.channel(), new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    WifiDirectInterface.OnDeviceQueryListener l = queryListener;
                    if (l == null || peers == null) {
                        return;
                    }
                    for (WifiP2pDevice d : peers.getDeviceList()) {
                        if (isWanted(d)) {
                            l.onDeviceFound(new WifiDirectDeviceInfo(d));
                        }
                    }
                }
            });
        } catch (SecurityException e) {
            // no permission to list peers
        }
    }

    void onConnectionChanged() {
        if (connectListener == null || !ready()) {
            return;
        }
        control.manager().requestConnectionInfo(control.channel(), new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(final WifiP2pInfo info) {
                if (info == null || !info.groupFormed || info.groupOwnerAddress == null || info.isGroupOwner) {
                    return;
                }
                final String address = info.groupOwnerAddress.getHostAddress();
                ThreadPoolManager.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        NetworkConnector c = new NetworkConnector(address, CountrySpec.Others);
                        connected(c.validate() ? c : null);
                    }
                });
            }
        });
    }

    private boolean isWanted(WifiP2pDevice d) {
        String type = d.primaryDeviceType;
        if (type == null || !type.startsWith(CATEGORY_PRINTER)) {
            return false;
        }
        return !printersOnly || !type.endsWith(SUB_SCANNER);
    }

    private static boolean holds(WifiP2pGroup group, String address) {
        if (address == null) {
            return false;
        }
        if (group.getOwner() != null && address.equalsIgnoreCase(group.getOwner().deviceAddress)) {
            return true;
        }
        for (WifiP2pDevice d : group.getClientList()) {
            if (address.equalsIgnoreCase(d.deviceAddress)) {
                return true;
            }
        }
        return false;
    }

    private boolean ready() {
        return control.manager() != null && control.channel() != null;
    }

    private void validated(final boolean result) {
        final WifiDirectInterface.OnConnectionValidateListener l = validateListener;
        validateListener = null;
        if (l != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onValidationResult(result);
                }
            });
        }
    }

    private void connected(final NetworkConnector connector) {
        final WifiDirectInterface.OnDeviceConnectionListener l = connectListener;
        connectListener = null;
        if (l == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (connector != null) {
                    l.onDeviceConnected(connector);
                } else {
                    l.onConnectionFailure();
                }
            }
        });
    }

    private void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}

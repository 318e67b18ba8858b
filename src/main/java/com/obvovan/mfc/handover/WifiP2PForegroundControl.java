/*
 * Drives Wi-Fi Direct peer discovery and connection through the Android WifiP2pManager, and turns
 * Wi-Fi on first and back off afterwards if it was off. Asynchronous manager calls become blocking
 * calls: a callback hands its result to a WaitReference, and the caller waits on it with a
 * timeout. The discover and connect retry methods depend on the shared broadcast receiver. The
 * method installs a listener, and the receiver answers peer-change or connection-change broadcasts
 * by querying the manager and passing the result to that listener. A finally block then clears it.
 * registerP2pReceiver must run before those retry methods, and checkWiFiStatus records the Wi-Fi
 * state that restore later puts back.
 */
package com.obvovan.mfc.handover;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Collection;

/**
 * Every call into wifiP2pManager is preceded by p2pPriorConfirm, so an instance built without a
 * manager or channel fails with an IOException instead of a null dereference.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@SuppressFBWarnings(justification = "maybe used in ther furture", value = "UPM_UNCALLED_PRIVATE_METHOD")
public class WifiP2PForegroundControl {
    private static final String TAG = "WifiP2PForegroundControl";
    /**
     * One static filter is shared by all instances; besides the four public actions it matches a
     * discovery-state action given as a raw string, which onReceive compares against the same
     * literal.
     */
    private static final IntentFilter INTENT_FILTER = new IntentFilter();
    static {
        //monitor "android.net.wifi.p2p.STATE_CHANGED" state changed action
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        //monitor "android.net.wifi.p2p.PEERS_CHANGED" state changed action
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        //monitor "android.net.wifi.p2p.CONNECTION_STATE_CHANGE" state changed action
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        //monitor "android.net.wifi.p2p.THIS_DEVICE_CHANGED" state changed action
        INTENT_FILTER.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        //monitor "android.net.wifi.p2p.DISCOVERY_STATE_CHANGE" state changed action
        INTENT_FILTER.addAction("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE");
    }
    private Context context;
    /**
     * Stays null when the manager is null, and p2pPriorConfirm then rejects every operation.
     */
    private WifiP2pManager.Channel channel = null;
    private WifiP2pManager wifiP2pManager;
    /**
     * A single receiver per instance holds one discover slot and one connect slot, so overlapping
     * blocking calls on the same instance overwrite each other's listener.
     */
    private MyP2pBroadcastReceiver broadcastReceiver = new MyP2pBroadcastReceiver(this);
    private int timeoutMs = -1;
    private enum WiFiEnabled {
        Unknown, Disabled, Enabled;
    }
    /**
     * Unknown means either that checkWiFiStatus has not recorded a state yet or that restore has
     * already used it.
     */
    private WiFiEnabled preWiFiStatus = WiFiEnabled.Unknown;

    public WifiP2PForegroundControl(Context context, Looper looper,
            WifiP2pManager manager) {
        this.context = context;
        this.wifiP2pManager = manager;
        if (manager != null) {
            // The looper decides which thread runs the manager's callbacks; if that thread is the
            // one blocked in a waiting method, the callback cannot run until the wait times out.
            this.channel = manager.initialize(context, looper, null);
        }
    }

    public WifiP2PForegroundControl(Context context) {
        // With the main looper, callbacks arrive on the UI thread, so the blocking methods must be
        // called from another thread.
        this(context, context.getMainLooper(), (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    public void registerP2pReceiver() {
        // Required before stopThenRequestPeer and cancelThenConnectPeer, whose results arrive only
        // through this receiver.
        context.registerReceiver(broadcastReceiver, INTENT_FILTER);
    }

    public void unregisterP2pReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; swallowing it makes an extra or early call do nothing.
            context.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {}
    }

    public void checkWiFiStatus() throws IOException {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                throw new IOException("WiFiManager is null");
            }
            // The prior state is recorded before Wi-Fi is switched on, so restore can switch it
            // back off later.
            if (!wifiManager.isWifiEnabled()) {
                preWiFiStatus = WiFiEnabled.Disabled;
                wifiManager.setWifiEnabled(true);
                //wait for 2s
                synchronized (this) {
                    try {
                        // Nothing shown notifies this monitor, so this acts as a pause of about
                        // two seconds while Wi-Fi comes up.
                        wait(2000);
                    } catch (InterruptedException e) {
                        // keep the interrupt visible to the caller
                        Thread.currentThread().interrupt();
                    }
                }
            } else {
                preWiFiStatus = WiFiEnabled.Enabled;
            }
    }

    public void restore() throws IOException {
        // These checks come first, so a missing manager throws before any Wi-Fi state is touched;
        // removeGroup is sent with no listener and is not awaited.
        p2pPriorConfirm();
        disconnectPeer(null);
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new IOException("WiFiManager is null");
        }
        // Example: Wi-Fi was off, so checkWiFiStatus stored Disabled; here newStatus is false,
        // Wi-Fi now reads enabled, and it is switched off. Resetting to Unknown makes a second
        // restore leave Wi-Fi alone.
        if (!WiFiEnabled.Unknown.equals(preWiFiStatus)) {
            boolean newStatus = WiFiEnabled.Enabled.equals(preWiFiStatus);
            if (wifiManager.isWifiEnabled() != newStatus) {
                wifiManager.setWifiEnabled( WiFiEnabled.Enabled.equals(preWiFiStatus));
            }
            preWiFiStatus = WiFiEnabled.Unknown;
        }
    }

    /**
     * A one-shot handoff from a callback thread to a waiting thread. Once set it stays set, so any
     * later wait returns the same value at once.
     */
    private static class WaitReference<T> {
        private T obj = null;
        private boolean set = false;
        public void setObj(T obj) {
            // The write happens before the monitor is released, so the waiter sees it after it
            // takes the monitor. A null value still marks the reference set, which ends the wait
            // early with an IOException.
            this.obj = obj;
            synchronized (this) {
                this.set = true;
                notifyAll();
            }
        }
        T waitForSet(int timeout) throws IOException, InterruptedException {
            // The deadline is fixed once, and the loop re-checks set after every wake-up, so early
            // wake-ups only shorten the remaining wait and do not restart it.
            long endTime = System.currentTimeMillis() + timeout;
            synchronized (this) {
                while (!set) {
                    // a timeout of -1 waits without limit
                    if (timeout == -1) {
                        wait();
                    } else {
                        long now = System.currentTimeMillis();
                        // Any timeout other than -1 that is zero or negative reaches this break on
                        // the first pass, so no wait happens at all.
                        if (now >= endTime) {
                            break;
                        }
                        // The floor of 1 matters because wait(0) would block without limit.
                        // Example: timeout 3000, woken at 2999 ms, gives wait(1).
                        wait(Math.max(endTime - now, 1));
                    }
                }
            }
            // Covers both an expired timeout and a callback that delivered null; either one ends
            // as an IOException with the message "timeout".
            return assertIoException(obj, "timeout");
        }
    }

    public void discoverPeersAsync(final WifiP2pManager.ActionListener listener) throws IOException {
        p2pPriorConfirm();
        // The listener only reports whether the request was accepted; peers found later show up as
        // PEERS_CHANGED broadcasts.
        wifiP2pManager.discoverPeers(channel, listener);
    }

    /**
     * Used inside manager callbacks, where a checked exception cannot be thrown to the caller.
     */
    private void discoverPeersAsyncIgnoreException(final WifiP2pManager.ActionListener listener) {
        try {
            discoverPeersAsync(listener);
        } catch (IOException e) {
          //ignore
        }
    }

    public void stopThenDiscoveryPeerAsync(final WifiP2pManager.ActionListener listener) throws IOException {
        // Discovery is restarted whether stopping succeeded or failed, so a failed stop does not
        // block a new scan.
        stopDiscoverPeersAsync(new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    discoverPeersAsyncIgnoreException(listener);
                }
                @Override
                public void onFailure(int reason) {
                    discoverPeersAsyncIgnoreException(listener);
                }
        });
    }

    public void stopDiscoverPeersAsync(WifiP2pManager.ActionListener listener) throws IOException {
        p2pPriorConfirm();
        // stopPeerDiscovery is only available from Jelly Bean; on older releases success is
        // reported at once so the chained restart still happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wifiP2pManager.stopPeerDiscovery(channel, listener);
        } else if (listener != null) {
            listener.onSuccess();
        }
    }

    public void requestPeersAsync(WifiP2pManager.PeerListListener listener) throws IOException {
        p2pPriorConfirm();
        wifiP2pManager.requestPeers(channel, listener);
    }

    /**
     * This is a blocking call and can't been invoked on UI thread.
     */
    public WifiP2pDeviceList requestPeers(int timeout) throws IOException, InterruptedException {
        // Completes only if the channel's looper can run the callback while this thread waits.
        p2pPriorConfirm();
        final WaitReference<WifiP2pDeviceList> waitReference = new WaitReference<WifiP2pDeviceList>();
        wifiP2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                waitReference.setObj(peers);
            }
        });
        return waitReference.waitForSet(timeout);
    }

    /**
     * Each attempt restarts discovery and waits up to timeout for a PEERS_CHANGED broadcast whose
     * peer list holds the address. Example: timeout 3000 and maxRetry 3 give at most about 9 s
     * before the last IOException. With maxRetry of zero or less the loop is skipped and the final
     * check throws.
     */
    public WifiP2pDevice stopThenRequestPeer(final String deviceAddress, int timeout, int maxRetry, final boolean mustGo) throws IOException, InterruptedException {
        final WaitReference<WifiP2pDevice> waitReference = new WaitReference<WifiP2pDevice>();
        WifiP2pDevice foundDevice = null;
        broadcastReceiver.setDiscoverListener(new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                // Peer lists without a match are ignored and the wait goes on; only a match ends
                // it.
                WifiP2pDevice dev = getWifiP2pDevice(deviceAddress, peers, mustGo);
                if (dev != null) {
                    waitReference.setObj(dev);
                }
            }
        });
        // An IOException from starting discovery is not caught by the inner try, so it leaves the
        // loop at once, and the finally block still clears the listener.
        try {
        //try maxRetry to get wifi p2p device
        for (int i = 0; i < maxRetry; ++i) {
            //do discover wifi p2p devices
            stopThenDiscoveryPeerAsync(new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    discoverPeersAsyncIgnoreException(null);
                }

                @Override
                public void onFailure(int reason) {
                    discoverPeersAsyncIgnoreException(null);
                }
            });
            // A timed-out attempt is swallowed and the loop retries; only the last attempt's
            // IOException reaches the caller.
            try {
                //try to search wifi p2p device
                    foundDevice = waitReference.waitForSet(timeout);
                    //now we have found a device, stop retry
                break;
            } catch (IOException e) {
                //ignore when found wifi p2p device failed
                if (i == maxRetry - 1) {
                    throw e;
                }
            }
        }
        } finally {
            // Clearing prevents later broadcasts from feeding a WaitReference that nobody waits on
            // any more.
            broadcastReceiver.clearListener();
        }
        return assertIoException(foundDevice , "discover target device failed. Device address is " + deviceAddress);
    }

    public void requestConnectionInfoAsync(WifiP2pManager.ConnectionInfoListener listener) throws IOException {
        p2pPriorConfirm();
        wifiP2pManager.requestConnectionInfo(channel, listener);
    }

    public WifiP2pInfo requestConnectionInfo(int timeout) throws IOException, InterruptedException {
        p2pPriorConfirm();
        final WaitReference<WifiP2pInfo> waitReference = new WaitReference<WifiP2pInfo>();
        wifiP2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                waitReference.setObj(info);
            }
        });
        return waitReference.waitForSet(timeout);
    }

    /**
     * Maps a timeout or a missing manager to def, but an interrupt still propagates.
     */
    public WifiP2pInfo requestConnectionInfo(int timeout, WifiP2pInfo def) throws InterruptedException {
        try {
            return requestConnectionInfo(timeout);
        } catch (IOException e) {
            return def;
        }
    }

    public void connectPeerAsync(WifiP2pConfig config, WifiP2pManager.ActionListener listener) throws IOException {
        p2pPriorConfirm();
        wifiP2pManager.connect(channel, config, listener);
    }

    private void connectPeerAsyncIgnoreException(WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        try {
            connectPeerAsync(config, listener);
        } catch (IOException e) {
            //ignore
        }
    }

    /**
     * Each attempt cancels any pending connect and then connects with config, whatever the cancel
     * outcome; the result comes from a CONNECTION_CHANGED broadcast that reports a connected
     * network. If the receiver passes null, the reference stays set and every remaining attempt
     * fails at once.
     */
    public WifiP2pInfo cancelThenConnectPeer(final WifiP2pConfig config, int timeout, int maxRetry) throws IOException, InterruptedException {
        WifiP2pInfo wifiP2pInfo = null;
        final WaitReference<WifiP2pInfo> waitReference = new WaitReference<WifiP2pInfo>();
        broadcastReceiver.setConnectListener(new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                waitReference.setObj(info);
            }
        });
        try {
        for (int i = 0; i < maxRetry; ++i) {
            cancelConnectPeerAsync(new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    connectPeerAsyncIgnoreException(config, null);
                }

                @Override
                public void onFailure(int reason) {
                    connectPeerAsyncIgnoreException(config, null);
                }
            });
            try {
                wifiP2pInfo = waitReference.waitForSet(timeout);
                break;
            } catch (IOException e) {
                if (i == maxRetry -1) {
                    throw e;
                }
            }
        }
        } finally {
            broadcastReceiver.clearListener();
        }
        return assertIoException(wifiP2pInfo , "connect failed to device. address is " + config.deviceAddress);
    }

    public WifiP2pInfo cancelThenConnectPeer(String deviceAddress, int timeout, int maxRetry) throws IOException, InterruptedException {
        // The built config asks for push-button WPS and a low wish to be group owner.
        return cancelThenConnectPeer(createP2pConfig(deviceAddress), timeout, maxRetry);
    }

    public WifiP2pInfo cancelThenConnectPeer(WifiP2pDevice device, int timeout, int maxRetry) throws IOException, InterruptedException {
        // An already connected device skips connecting and only has its connection info queried,
        // once, with no retries.
        if (device.status == WifiP2pDevice.CONNECTED) {
            return requestConnectionInfo(timeout);
        } else {
            return cancelThenConnectPeer(device.deviceAddress, timeout, maxRetry);
        }
    }

    public void cancelConnectPeerAsync(WifiP2pManager.ActionListener listener) throws IOException {
        p2pPriorConfirm();
        wifiP2pManager.cancelConnect(channel, listener);
    }

    public void requestGroupInfoAsync(WifiP2pManager.GroupInfoListener listener) throws IOException {
        p2pPriorConfirm();
        wifiP2pManager.requestGroupInfo(channel, listener);
    }

    public WifiP2pGroup requestGroupInfo(int timeout) throws IOException, InterruptedException {
        p2pPriorConfirm();
        final WaitReference<WifiP2pGroup> waitReference = new WaitReference<WifiP2pGroup>();
        // Goes through the async wrapper, so the manager check runs twice; the second check cannot
        // fail after the first passed.
        requestGroupInfoAsync(new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                waitReference.setObj(group);
            }
        });
        return waitReference.waitForSet(timeout);
    }

    public WifiP2pGroup requestGroupInfo(int timeout, WifiP2pGroup defVal) throws InterruptedException {
        try {
            return requestGroupInfo(timeout);
        } catch (IOException e) {
            return defVal;
        }
    }

    public void disconnectPeer(WifiP2pManager.ActionListener listener) throws IOException {
        p2pPriorConfirm();
        // Tears down the current group; restore relies on this to end the connection.
        wifiP2pManager.removeGroup(channel, listener);
    }

    private void p2pPriorConfirm() throws IOException {
        if (wifiP2pManager == null || channel == null) {
            throw new IOException("WifiP2pManager or Channel cannot be null");
        }
    }

    private WifiP2pConfig createP2pConfig(String deviceAddress) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = deviceAddress;
        // On the 0 to 15 scale, 1 makes this device unlikely to become group owner, leaving that
        // role to the peer.
        config.groupOwnerIntent = 1;
        config.wps.setup = WpsInfo.PBC;
        return config;
    }

    /**
     * Turns a null result into an IOException carrying errMsg, so callers get a result that is not
     * null or an exception.
     */
    private static <T> T assertIoException(T obj, String errMsg) throws IOException {
        if (obj == null) {
            throw new IOException(errMsg);
        }
        return obj;
    }
    private WifiP2pDevice getWifiP2pDevice(String deviceAddress, WifiP2pDeviceList peers, boolean mustGO) {
        if (peers == null) {
            return null;
        }
        Collection<WifiP2pDevice> devices = peers.getDeviceList();
        if (devices == null || devices.size() == 0) {
            return null;
        }

        for (WifiP2pDevice d: devices) {
            if (d == null) {
                continue;
            }
            // With mustGO set, peers that are not group owners are skipped; addresses are compared
            // ignoring case, so "AA:BB" matches "aa:bb".
            if (!mustGO || d.isGroupOwner()) {
                if (deviceAddress.equalsIgnoreCase(d.deviceAddress)) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Turns broadcasts into manager queries for the installed listeners; broadcasts that arrive
     * while both slots are null have no effect beyond logging.
     */
    private static class MyP2pBroadcastReceiver extends BroadcastReceiver {
        private final WifiP2PForegroundControl control;
        private WifiP2pManager.PeerListListener discoverListener;
        private WifiP2pManager.ConnectionInfoListener connectListener;

        public void setDiscoverListener(WifiP2pManager.PeerListListener listener) {
            this.discoverListener = listener;
        }

        public void setConnectListener(WifiP2pManager.ConnectionInfoListener listener) {
            this.connectListener = listener;
        }

        public MyP2pBroadcastReceiver(WifiP2PForegroundControl control) {
            this.control = control;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only transitions to connected are forwarded; disconnect broadcasts are ignored.
                if (netInfo.isConnected()) {
                        if (connectListener != null) {
                        try {
                            control.requestConnectionInfoAsync(connectListener);
                        } catch (IOException e) {
                            // Reporting null wakes the waiter at once instead of letting it run
                            // out its timeout.
                            connectListener.onConnectionInfoAvailable(null);
                        }
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                if (discoverListener != null) {
                    try {
                        // The fresh peer list goes to the listener, which filters it by address.
                        control.requestPeersAsync(discoverListener);
                    } catch (IOException e) {
                        discoverListener.onPeersAvailable(null);
                    }
                }
            } else if ("android.net.wifi.p2p.DISCOVERY_STATE_CHANGE".equals(action)) {
                // When the extra is missing the default of 1 falls into the stopped branch; only
                // the value 2 is logged as started.
                final int discoveryState = intent.getIntExtra("discoveryState", 1);
                if (discoveryState == 2) {
                    Log.d("StateChanged", "discovery stated");
                } else {
                    Log.d("StateChanged", "discovery stopped");
                }
            }
        }

        /**
         * clear discoverListener and connectListener
         */
        public void clearListener() {
            // Both slots are cleared whichever one the caller set.
            this.connectListener = null;
            this.discoverListener = null;
        }
    }
}

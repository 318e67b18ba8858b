package com.obvovan.mfc.brprint_usb.v2.dev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.sdk.network.wifidirect.WifiDirectControl;
import com.obvovan.sdk.network.wifidirect.WifiDirectDeviceInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.StandinDevice;

/** Reconnecting to the saved Wi-Fi Direct printer when the phone's group no longer holds it. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectReconnectorTest {

    @Test
    public void peerNotInTheGroupIsReconnected() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        try {
            TheApp app = StartApp.ready();
            app.getWidiInfo().setMacAddress("02:00:5e:55:55:01");
            app.getWidiInfo().save(app);

            final List<String> results = Collections.synchronizedList(new ArrayList<String>());
            WifiDirectControl control = new WifiDirectControl();
            WiFiDirectReconnector reconnector = new WiFiDirectReconnector(app, new Handler(Looper.getMainLooper()),
                    null, recordResults(results));
            reconnector.setControl(control);
            reconnector.prepareForReconnector();
            // The phone's group is empty: the reconnector leaves it and connects to the peer.
            reconnector.confirmThenFixWiFiDirectConnection();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, results.size());

            // The group forms with the printer (the stand-in device) as its owner.
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
            Field channel = WifiDirectControl.class.getDeclaredField("channel");
            channel.setAccessible(true);
            WifiP2pManager manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
            shadowOf(manager).setConnectionInfo((WifiP2pManager.Channel) channel.get(control), info);
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            for (int i = 0; i < 500 && results.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(Collections.singletonList("success"), results);
        } finally {
            device.stop();
        }
    }

    @Test
    public void leavingTheScreenWhileTheDisconnectIsPendingEndsQuietly() throws Exception {
        TheApp app = StartApp.ready();
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        WiFiDirectReconnector reconnector = new WiFiDirectReconnector(app, new Handler(Looper.getMainLooper()),
                null, recordResults(results));
        reconnector.setControl(new WifiDirectControl());
        reconnector.prepareForReconnector();
        WifiDirectDeviceInfo info = new WifiDirectDeviceInfo();
        info.setWifiDirectAddress("02:00:5e:55:55:01");
        reconnector.reconnectToPeer(info);
        // The screen is left before the disconnect's answer arrives.
        reconnector.cleanUpReconnector();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.size());
    }

    /** A listener that adds "success" or "failure" to results. */
    private static WiFiDirectReconnector.ReconnectResultListener recordResults(final List<String> results) {
        return new WiFiDirectReconnector.ReconnectResultListener() {
            @Override
            public void onReconnectSuccess() {
                results.add("success");
            }

            @Override
            public void onReconnectFailure() {
                results.add("failure");
            }
        };
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.bluetooth.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.esprint.PJModel;

/**
 * Finds mobile printers over Bluetooth: the paired ones at once, then those the adapter's inquiry
 * finds (ACTION_FOUND). A device counts when its name is a mobile-printer model name, or starts
 * with "PocketJet" (reported with model "PocketJet", for the user to name the exact model).
 */
public class PJSeriesConnectorDiscovery {
    private final BluetoothAdapter adapter;
    private ConnectorManager.OnDiscoverConnectorListener listener;
    private Context registeredOn;
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d != null) {
                report(d);
            }
        }
    };

    public PJSeriesConnectorDiscovery(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public synchronized void startDiscover(ConnectorManager.OnDiscoverConnectorListener listener) {
        this.listener = listener;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                report(d);
            }
            Context context = BrotherAndroidLib.getContext();
            if (context != null && registeredOn == null) {
                context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
                registeredOn = context;
            }
            adapter.startDiscovery();
        } catch (SecurityException e) {
            // no Bluetooth permission: only what was already reported
        }
    }

    public synchronized void stopDiscover() {
        listener = null;
        if (registeredOn != null) {
            registeredOn.unregisterReceiver(foundReceiver);
            registeredOn = null;
        }
        try {
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            // nothing was started
        }
    }

    /** Nothing to forget: every device found is reported as it is found, none is kept. */
    public void clearDiscover() {
    }

    private void report(BluetoothDevice d) {
        ConnectorManager.OnDiscoverConnectorListener l;
        synchronized (this) {
            l = listener;
        }
        String name;
        try {
            name = d.getName();
        } catch (SecurityException e) {
            return;
        }
        if (l == null || name == null) {
            return;
        }
        PJModel model = PJModel.fromModelName(name);
        String modelName = model != null ? name.replaceFirst("^Brother ", "")
                : name.startsWith("PocketJet") ? "PocketJet" : null;
        if (modelName != null) {
            l.onDiscover(new Descriptor(d.getAddress(), modelName));
        }
    }

    /** A mobile printer found over Bluetooth; its identifier is its Bluetooth address. */
    static final class Descriptor extends ConnectorDescriptor {
        private final String address;

        Descriptor(String address, String modelName) {
            this.address = address;
            values.put(DeviceQueryKey.ModelName, modelName);
        }

        @Override
        public String getDescriptorIdentifier() {
            return address;
        }

        /** A connector for the model now named (see setConnectorValue), or null when it doesn't validate. */
        @Override
        public IConnector createConnector(CountrySpec countrySpec) {
            PJSeriesConnector c = new PJSeriesConnector(address, PJModel.fromModelName(getModelName()));
            return c.validate() ? c : null;
        }

        @Override
        public boolean support(Function function) {
            return function == Function.Print;
        }
    }
}

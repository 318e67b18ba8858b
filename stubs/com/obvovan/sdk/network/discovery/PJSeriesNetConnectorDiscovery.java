/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.discovery;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.util.ThreadPoolManager;
import com.obvovan.sdk.network.NetworkAccess;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds mobile printers of the given models on the network: asks each address of the setting
 * sdk.discovery.addresses (default 127.0.0.1) for its identity over SNMP and reports those whose
 * model is one of them (a leading "Brother " ignored). It never broadcasts.
 */
public class PJSeriesNetConnectorDiscovery {
    private static final int ROUNDS = 3;
    private final List<String> models;
    private final Set<String> found = new HashSet<>();
    private volatile boolean running;

    public PJSeriesNetConnectorDiscovery(String[] models) {
        this.models = Arrays.asList(models.clone());
    }

    public void startDiscovery(final ConnectorManager.OnDiscoverConnectorListener listener) {
        running = true;
        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ROUNDS && running; i++) {
                    for (String address : BrotherAndroidLib.getDiscoveryAddresses()) {
                        if (!running) {
                            return;
                        }
                        Map<String, String> answered = NetworkAccess.readIdentity(address);
                        if (answered == null) {
                            continue;
                        }
                        String model = answered.get(ConnectorDescriptor.DeviceQueryKey.ModelName);
                        if (model == null || !models.contains(model.replaceFirst("^Brother ", "").trim())) {
                            continue;
                        }
                        synchronized (found) {
                            if (!found.add(address)) {
                                continue;
                            }
                        }
                        if (listener != null) {
                            listener.onDiscover(new PJSeriesNetConnectorDescriptor(address, answered));
                        }
                    }
                }
            }
        });
    }

    /** Forgets the devices found, so they are reported again. */
    public void clearDiscover() {
        synchronized (found) {
            found.clear();
        }
    }

    public void stopDiscovery() {
        running = false;
    }
}

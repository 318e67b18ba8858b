/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.discovery.mfc;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.ConnectorManager;
import com.obvovan.sdk.common.util.ThreadPoolManager;
import com.obvovan.sdk.network.NetworkAccess;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds network devices by asking each address of the setting sdk.discovery.addresses (default
 * 127.0.0.1) for its identity over SNMP. The address list the app passes (its broadcast
 * addresses) is not sent to: discovery here never broadcasts.
 */
public class BrotherMFCNetworkConnectorDiscovery {
    private static final int ROUNDS = 3;
    private final Set<String> found = new HashSet<>();
    private volatile boolean running;

    public BrotherMFCNetworkConnectorDiscovery(List<String> appAddresses) {
        // appAddresses are broadcast addresses; see the class comment.
    }

    /** Starts asking in the background; each device found is reported once. */
    public void startDiscover(final ConnectorManager.OnDiscoverConnectorListener listener) {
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
                        synchronized (found) {
                            if (!found.add(address)) {
                                continue;
                            }
                        }
                        if (listener != null) {
                            listener.onDiscover(new BrotherMFCNetworkConnectorDescriptor(address, answered));
                        }
                    }
                }
            }
        });
    }

    public void stopDiscover() {
        running = false;
    }

    /** Forgets the devices found, so they are reported again. */
    public void clearDiscover() {
        synchronized (found) {
            found.clear();
        }
    }
}

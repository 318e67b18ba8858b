/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.discovery.mfc;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.network.NetworkAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the device with a node name among the addresses of the setting sdk.discovery.addresses
 * (the app's broadcast addresses are not sent to, as in BrotherMFCNetworkConnectorDiscovery).
 */
public class BrotherMFCNetworkNodeNameDiscovery {
    private final String nodeName;

    public BrotherMFCNetworkNodeNameDiscovery(String nodeName, List<String> appAddresses) {
        this.nodeName = nodeName;
    }

    /** One round of asking; the devices whose node name is the one sought. */
    public List<ConnectorDescriptor> discover() {
        List<ConnectorDescriptor> out = new ArrayList<>();
        for (String address : BrotherAndroidLib.getDiscoveryAddresses()) {
            Map<String, String> answered = NetworkAccess.readIdentity(address);
            if (answered != null && nodeName != null
                    && nodeName.equals(answered.get(ConnectorDescriptor.DeviceQueryKey.NodeName))) {
                out.add(new BrotherMFCNetworkConnectorDescriptor(address, answered));
            }
        }
        return out;
    }
}

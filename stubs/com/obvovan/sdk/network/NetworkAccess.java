/*
 * Part of the stand-in for the device SDK (see README, "Stand-ins in stubs/"): what the discovery
 * classes need of the network package.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;

import org.snmp4j.smi.Variable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public final class NetworkAccess {
    private NetworkAccess() {
    }

    /**
     * The identity a device at this address answers, by DeviceQueryKey (ModelName, NodeName,
     * MacAddress, Location); null when it does not answer.
     */
    public static Map<String, String> readIdentity(String ipAddress) {
        Map<String, Variable> values;
        try {
            values = SnmpQuery.get(InetAddress.getByName(ipAddress), SnmpQuery.IDENTITY, 1000, 0);
        } catch (IOException e) {
            return null;
        }
        if (values == null || SnmpQuery.text(values, SnmpQuery.OID_MODEL) == null) {
            return null;
        }
        Map<String, String> out = new HashMap<>();
        put(out, ConnectorDescriptor.DeviceQueryKey.ModelName, SnmpQuery.text(values, SnmpQuery.OID_MODEL));
        put(out, ConnectorDescriptor.DeviceQueryKey.NodeName, SnmpQuery.text(values, SnmpQuery.OID_NODE_NAME));
        put(out, ConnectorDescriptor.DeviceQueryKey.MacAddress, SnmpQuery.mac(values));
        put(out, ConnectorDescriptor.DeviceQueryKey.Location, SnmpQuery.text(values, SnmpQuery.OID_LOCATION));
        return out;
    }

    private static void put(Map<String, String> m, String k, String v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    /** Re-reads the capabilities of a network connector's device; other connectors are left. */
    public static void refresh(IConnector connector) {
        if (connector instanceof NetworkConnector) {
            ((NetworkConnector) connector).refreshCapabilities();
        }
    }
}

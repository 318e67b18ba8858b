/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.discovery;

import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.network.PJSeriesNetConnector;

import java.util.Map;

/** A mobile printer found on the network at an IP address, with the values it answered. */
public class PJSeriesNetConnectorDescriptor extends ConnectorDescriptor {
    private final String ipAddress;

    PJSeriesNetConnectorDescriptor(String ipAddress, Map<String, String> answered) {
        this.ipAddress = ipAddress;
        values.putAll(answered);
    }

    @Override
    public String getDescriptorIdentifier() {
        return ipAddress;
    }

    @Override
    public IConnector createConnector(CountrySpec countrySpec) {
        PJSeriesNetConnector c = new PJSeriesNetConnector(ipAddress, PJModel.fromModelName(getModelName()));
        return c.validate() ? c : null;
    }

    @Override
    public boolean support(Function function) {
        return function == Function.Print;
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network.discovery.mfc;

import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.presets.BrotherDeviceMasterSpec;
import com.obvovan.sdk.network.NetworkAccess;
import com.obvovan.sdk.network.NetworkConnector;

import java.util.Map;

/** A network device found at an IP address, with the values it answered. */
public class BrotherMFCNetworkConnectorDescriptor extends ConnectorDescriptor {
    private final String ipAddress;

    public BrotherMFCNetworkConnectorDescriptor(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /** With query true, the device's values are read now. */
    public BrotherMFCNetworkConnectorDescriptor(String ipAddress, boolean query) {
        this(ipAddress);
        if (query) {
            Map<String, String> answered = NetworkAccess.readIdentity(ipAddress);
            if (answered != null) {
                values.putAll(answered);
            }
        }
    }

    BrotherMFCNetworkConnectorDescriptor(String ipAddress, Map<String, String> answered) {
        this(ipAddress);
        values.putAll(answered);
    }

    @Override
    public String getDescriptorIdentifier() {
        return ipAddress;
    }

    /** A validated connector to the device, or null when it does not answer. */
    @Override
    public IConnector createConnector(CountrySpec countrySpec) {
        NetworkConnector connector = new NetworkConnector(ipAddress, countrySpec);
        return connector.validate() ? connector : null;
    }

    /** By the parts the model has (master spec of the answered model name). */
    @Override
    public boolean support(Function function) {
        String model = getModelName();
        if (model == null || model.isEmpty()) {
            return false;
        }
        BrotherDeviceMasterSpec spec = BrotherDeviceMasterSpec.getBrotherDeviceMasterSpec(model);
        switch (function) {
            case Print:
                return spec.printerModelType != null;
            case Scan:
                return spec.hasScanner;
            case Fax:
                return spec.hasFax;
            default:
                return false;
        }
    }

    /** Re-reads the trays and output bins of the connector's device. */
    public void refreshTrayBinInfo(IConnector connector) {
        NetworkAccess.refresh(connector);
    }

    /** Re-reads the paper sizes (CD label among them) of the connector's device. */
    public void refreshCdLabelInfo(IConnector connector) {
        NetworkAccess.refresh(connector);
    }
}

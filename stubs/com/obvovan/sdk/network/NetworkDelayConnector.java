/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;

/**
 * A network device whose address is learnt only later (NFC handover): it describes the device
 * with the capabilities it was made with, and works through a NetworkConnector once postHandover
 * has given the address.
 */
public class NetworkDelayConnector implements IConnector {
    private static final long serialVersionUID = 1L;

    private final Device device;
    private final CountrySpec countrySpec;
    private IConnector connector;

    public NetworkDelayConnector(Device device, CountrySpec countrySpec) {
        this.device = device;
        this.countrySpec = countrySpec == null ? CountrySpec.Others : countrySpec;
    }

    /** Connects to the device at this address (the function needs no other handling here). */
    public void postHandover(String ipAddress, ConnectorDescriptor.Function function) {
        setConnector(new NetworkConnector(ipAddress, countrySpec));
    }

    public void setConnector(IConnector connector) {
        this.connector = connector;
    }

    @Override
    public boolean validate() {
        IConnector c = connector;
        return c != null && c.validate();
    }

    @Override
    public Device getDevice() {
        return device;
    }

    /** The address once handed over, else null. */
    @Override
    public Object getConnectorIdentifier() {
        IConnector c = connector;
        return c == null ? null : c.getConnectorIdentifier();
    }

    @Override
    public IUnknown queryInterface(String portName) {
        IConnector c = connector;
        return c == null ? null : c.queryInterface(portName);
    }

    /** Runs the job on the handed-over device; ErrorJob before a handover. */
    @Override
    public Job.JobState submit(Job job) {
        IConnector c = connector;
        if (c == null) {
            return Job.JobState.ErrorJob;
        }
        return job.execute(this);
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.network;

import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.ConnectorDescriptor;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.esprint.PJModel;
import com.obvovan.sdk.esprint.PJPrinter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/**
 * A mobile printer on the network, at an IP address. validate reads its identity over SNMP (as
 * NetworkConnector does); port "print" (queryInterface) is the raw TCP print port, setting
 * sdk.print.port.
 */
public class PJSeriesNetConnector implements IConnector {
    private static final long serialVersionUID = 1L;

    private final String ipAddress;
    private final PJPrinter printer;

    public PJSeriesNetConnector(String ipAddress, PJModel model) {
        this.ipAddress = ipAddress;
        this.printer = new PJPrinter(model);
    }

    public PJPrinter getPJPrinter() {
        return printer;
    }

    /** True when the model is known and the printer answers; its node name, MAC and location are kept. */
    @Override
    public boolean validate() {
        if (printer.model == null) {
            return false;
        }
        Map<String, String> answered = NetworkAccess.readIdentity(ipAddress);
        if (answered == null) {
            return false;
        }
        printer.nodeName = answered.get(ConnectorDescriptor.DeviceQueryKey.NodeName);
        printer.macaddress = answered.get(ConnectorDescriptor.DeviceQueryKey.MacAddress);
        printer.location = answered.get(ConnectorDescriptor.DeviceQueryKey.Location);
        return true;
    }

    @Override
    public Device getDevice() {
        return printer;
    }

    /** The IP address, as String. */
    @Override
    public Object getConnectorIdentifier() {
        return ipAddress;
    }

    @Override
    public IUnknown queryInterface(String portName) {
        if (!NetworkConnector.PORT_PRINT.equals(portName)) {
            return null;
        }
        try {
            return new StreamSocket(InetAddress.getByName(ipAddress), BrotherAndroidLib.getPrintPort());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Job.JobState submit(Job job) {
        return job.execute(this);
    }
}

/*
 * IConnector that reaches no device: validate reports false, getDevice builds fixed sample data,
 * and the other methods return null. Callers must therefore cope with a null identifier, interface
 * and job state.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.fax.Fax;
import com.obvovan.sdk.common.device.phoenix.Phoenix;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.scanner.Scanner;

/**
 * Stub実装。
 *
 */
public class StubConnector implements IConnector {

    private static final long serialVersionUID = 6530932647162819521L;

    @Override
    public boolean validate() {
        return false;
    }

    @Override
    public Device getDevice() {
        // A new Device is built on each call, so changes a caller makes to it are not kept. Its
        // printer, scanner, fax and phoenix parts are default-constructed.
        final Device device = new Device();
        device.modelName = "StubDevice";
        device.countrySpec = CountrySpec.Others;
        device.printer = new Printer();
        device.scanner = new Scanner();
        device.fax = new Fax();
        device.phoenix = new Phoenix();
        device.nodeName = "StubNodeName";
        return device;
    }

    @Override
    public Object getConnectorIdentifier() {
        return null;
    }

    @Override
    public IUnknown queryInterface(String portName) {
        return null;
    }

    @Override
    public Job.JobState submit(Job job) {
        // No job is run; the caller receives null instead of a state.
        return null;
    }

}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.esprint;

import android.content.Context;

import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.print.PrintJob;

import java.io.File;
import java.util.List;

/**
 * Prints page images on a mobile printer: the pages are rendered and sent as PrintJob does, over
 * the connector's "print" port (Bluetooth RFCOMM for PJSeriesConnector, the raw TCP port, setting
 * sdk.print.port, for PJSeriesNetConnector). Only a mobile printer's connector is accepted; a port
 * that can't be opened is reported as ErrorESConnectionFailure.
 * Density, feed mode and roll case (PJPrintParameters) belong to the printers' own raster
 * language; the PCL stream rendered here has no place for them, so they are not sent.
 */
public class PJSeriesPrintJob extends PrintJob {
    private volatile PrintState refused;

    public PJSeriesPrintJob(PJPrintParameters params, Context context, List<File> files, Callback callback)
            throws InvalidJobParametersException {
        super(params, context, files, callback);
    }

    @Override
    public JobState execute(IConnector connector) {
        Device device = connector.getDevice();
        if (!(device instanceof PJPrinter) || ((PJPrinter) device).model == null) {
            refused = PrintState.ErrorPrintNoSupportedParameter;
            return JobState.ErrorJob;
        }
        return super.execute(connector);
    }

    /** A mobile printer that can't be reached (Bluetooth off, not in range, port closed). */
    @Override
    protected PrintState portFailure() {
        return PrintState.ErrorESConnectionFailure;
    }

    @Override
    public PrintState getStatus() {
        PrintState r = refused;
        return r != null ? r : super.getStatus();
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.print;

import android.content.Context;

import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.OutOfMemoryException;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.socket.ISocket;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.print.pdl.PDLCreateCallback;
import com.obvovan.sdk.print.pdl.PageDescriptionLanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints page images, one page per file: renders them in the printer's language (PCL, or
 * PostScript for a PostScript printer) and sends the stream to the device's raw print port
 * (TCP 9100, setting sdk.print.port). Progress: rendering 0-50, sending 50-100.
 */
public class PrintJob extends Job {
    private static final int BLOCK = 64 * 1024;
    private static final int MAX_EMPTY_READS = 8;

    private final PrintParameters params;
    private final Context context;
    private final List<File> files;
    private final Callback callback;
    private volatile PrintState status = PrintState.Processing;
    private volatile PageDescriptionLanguage pdl;

    public PrintJob(PrintParameters params, Context context, List<File> files, Callback callback)
            throws InvalidJobParametersException {
        if (params == null || files == null || files.isEmpty() || params.paperSize == null
                || params.resolution == null || params.copyCount < 1) {
            throw new InvalidJobParametersException("invalid print parameters");
        }
        this.params = params;
        this.context = context;
        this.files = new ArrayList<>(files);
        this.callback = callback;
    }

    public PrintState getStatus() {
        return status;
    }

    @Override
    public void cancel() {
        super.cancel();
        PageDescriptionLanguage p = pdl;
        if (p != null) {
            p.cancel();
        }
    }

    @Override
    public JobState execute(IConnector connector) {
        Device device = connector.getDevice();
        if (device == null || device.printer == null) {
            status = PrintState.ErrorPrintInvalidArgument;
            return JobState.ErrorJob;
        }
        File cacheDir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        PageDescriptionLanguage p = PageDescriptionLanguage.create(device.printer, new PDLCreateCallback() {
            @Override
            public void onCreationProgress(int percentage) {
                progress(percentage / 2);
            }
        });
        pdl = p;
        if (isCanceled()) {
            return canceled();
        }
        try {
            p.createPageDescriptionLanguage(params, files, cacheDir);
        } catch (OutOfMemoryException e) {
            status = PrintState.ErrorPrint;
            return JobState.ErrorJob;
        } catch (IOException e) {
            if (isCanceled()) {
                return canceled();
            }
            status = PrintState.ErrorPrint;
            return JobState.ErrorJob;
        }
        if (isCanceled()) {
            return canceled();
        }
        IUnknown port = connector.queryInterface(NetworkConnector.PORT_PRINT);
        if (!(port instanceof ISocket)) {
            status = portFailure();
            return JobState.ErrorJob;
        }
        ISocket socket = (ISocket) port;
        try {
            int total = p.length();
            long sent = 0;
            byte[] buf = new byte[BLOCK];
            // read gives 0 both for a step with no bytes (an empty page code) and after the end,
            // so the stream is read until length() bytes have come; a run of empty reads ends it
            // early (after a cancel, read gives the closing code and then nothing).
            int empty = 0;
            while (sent < total && empty < MAX_EMPTY_READS) {
                int n = p.read(buf, 0, buf.length);
                if (n <= 0) {
                    empty++;
                    continue;
                }
                empty = 0;
                socket.send(buf, 0, n);
                sent += n;
                progress(50 + (int) Math.min(50, sent * 50 / total));
                if (callback != null) {
                    callback.onNotifyProcessAlive();
                }
            }
        } catch (IOException e) {
            status = isCanceled() ? PrintState.ErrorPrintCancelJob : PrintState.ErrorPrintConnectionFailure;
            return isCanceled() ? JobState.CancelJob : JobState.ErrorJob;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // the device has closed the connection
            }
        }
        if (isCanceled()) {
            return canceled();
        }
        progress(100);
        status = PrintState.Success;
        return JobState.SuccessJob;
    }

    /** The state reported when the connector's print port can't be opened. */
    protected PrintState portFailure() {
        return PrintState.ErrorPrintConnectionFailure;
    }

    private JobState canceled() {
        status = PrintState.ErrorPrintCancelJob;
        return JobState.CancelJob;
    }

    private void progress(int percentage) {
        if (callback != null) {
            callback.onUpdateProcessProgress(percentage);
        }
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.scan;

import android.content.Context;

import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.socket.ISocket;
import com.obvovan.sdk.common.socket.scan.ScanState;
import com.obvovan.sdk.network.NetworkConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Scans through the device's scan port (connector port "scan": TCP, setting sdk.scan.port,
 * default 9290) and hands each page to the ScanJobController.
 *
 * <h3>Scan protocol (own protocol of this stand-in SDK)</h3>
 * The client connects and sends one request line, ASCII, ending in LF:
 * <pre>
 * SCAN source=&lt;AUTO|FB|ADF&gt; size=&lt;MediaSize name&gt; width=&lt;mils&gt; height=&lt;mils&gt;
 *      resolution=&lt;x&gt;x&lt;y&gt; color=&lt;FullColor|BlackAndWhite|Grayscale&gt;
 *      duplex=&lt;Simplex|FlipOnLongEdge|FlipOnShortEdge&gt; mode=&lt;ScanSpecialMode name|NONE&gt;
 *      auto=&lt;true|false&gt;
 * </pre>
 * (all on one line, fields separated by one space; width and height are the document size in
 * 1/1000 inch). The device answers with lines, ASCII, each ending in LF:
 * <ul>
 * <li>SOURCE &lt;FB|ADF&gt;: the source it scans from (optional, before the first page);</li>
 * <li>ALIVE: it is still working (any number, any time);</li>
 * <li>PAGE &lt;index&gt; &lt;length&gt;: followed at once by length bytes of the page as JPEG;
 * index counts from 0;</li>
 * <li>END &lt;state&gt;: the last line; state is a ScanState name (Success, ErrorScanNoPaper,
 * ...). The device then closes the connection.</li>
 * </ul>
 * The client cancels by closing the connection. A connection that ends without END is a
 * connection failure.
 */
public class ScanJob extends Job {
    private static final int READ_TIMEOUT = 60000;

    private final ScanParameters params;
    private final Context context;
    private final ScanJobController controller;
    private volatile ScanState status = ScanState.Processing;
    private volatile ScanPaperSource scanPaperSource;
    private volatile ISocket socket;

    public ScanJob(ScanParameters params, Context context, ScanJobController controller) {
        this.params = params;
        this.context = context;
        this.controller = controller;
        this.scanPaperSource = params == null ? ScanPaperSource.AUTO : params.paperSource;
    }

    public ScanState getStatus() {
        return status;
    }

    /** The source the device scanned from (as it said; else as asked). */
    public ScanPaperSource getScanPaperSource() {
        return scanPaperSource;
    }

    @Override
    public void cancel() {
        super.cancel();
        ISocket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing is the cancel
            }
        }
    }

    /** The request line for these parameters (see the class comment). */
    static String requestLine(ScanParameters p) {
        MediaSize size = p.documentSize == null ? MediaSize.A4 : p.documentSize;
        return String.format(Locale.ROOT,
                "SCAN source=%s size=%s width=%d height=%d resolution=%dx%d color=%s duplex=%s mode=%s auto=%b\n",
                p.paperSource == null ? ScanPaperSource.AUTO : p.paperSource, size,
                Math.round(size.width * 1000), Math.round(size.height * 1000),
                p.resolution.width, p.resolution.height,
                p.colorType == null ? ColorProcessing.FullColor : p.colorType,
                p.duplex == null ? Duplex.Simplex : p.duplex,
                p.specialScanMode == null ? "NONE" : p.specialScanMode.name(), p.autoDocumentSizeScan);
    }

    @Override
    public JobState execute(IConnector connector) {
        if (params == null || params.resolution == null || controller == null) {
            status = ScanState.ErrorScanInvalidArgument;
            return JobState.ErrorJob;
        }
        IUnknown port = connector.queryInterface(NetworkConnector.PORT_SCAN);
        if (!(port instanceof ISocket)) {
            status = ScanState.ErrorScanConnectionFailure;
            return JobState.ErrorJob;
        }
        ISocket s = (ISocket) port;
        socket = s;
        try {
            if (isCanceled()) {
                return canceled();
            }
            s.setSoTimeout(READ_TIMEOUT);
            byte[] req = requestLine(params).getBytes(StandardCharsets.US_ASCII);
            s.send(req, 0, req.length);
            controller.onUpdateProcessProgress(0);
            InputStream in = new SocketInput(s);
            String line;
            while ((line = readLine(in)) != null) {
                String[] f = line.trim().split(" ");
                if (f[0].equals("ALIVE")) {
                    controller.onNotifyProcessAlive();
                } else if (f[0].equals("SOURCE") && f.length > 1) {
                    scanPaperSource = ScanPaperSource.valueOf(f[1]);
                } else if (f[0].equals("PAGE") && f.length > 2) {
                    int page = Integer.parseInt(f[1]);
                    controller.onUpdateProcessProgress(25);
                    controller.writePage(in, Integer.parseInt(f[2]), page);
                    controller.onUpdateProcessProgress(100);
                } else if (f[0].equals("END") && f.length > 1) {
                    ScanState state;
                    try {
                        state = ScanState.valueOf(f[1]);
                    } catch (IllegalArgumentException e) {
                        state = ScanState.ErrorScanUnknown;
                    }
                    status = state;
                    if (state == ScanState.Success) {
                        controller.onAllOfPagesCompleted();
                        return JobState.SuccessJob;
                    }
                    return JobState.ErrorJob;
                }
            }
            if (isCanceled()) {
                return canceled();
            }
            status = ScanState.ErrorScanConnectionFailure;
            return JobState.ErrorJob;
        } catch (IOException | IllegalArgumentException e) {
            if (isCanceled()) {
                return canceled();
            }
            status = ScanState.ErrorScanConnectionFailure;
            return JobState.ErrorJob;
        } finally {
            socket = null;
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private JobState canceled() {
        status = ScanState.ErrorScanCancelJob;
        return JobState.CancelJob;
    }

    /** One LF-ended ASCII line without its end, null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                return b.toString("US-ASCII");
            }
            b.write(c);
        }
        return b.size() > 0 ? b.toString("US-ASCII") : null;
    }

    /** An ISocket read as a stream. */
    private static final class SocketInput extends InputStream {
        private final ISocket s;
        private final byte[] one = new byte[1];

        SocketInput(ISocket s) {
            this.s = s;
        }

        @Override
        public int read() throws IOException {
            int n = s.receive(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return s.receive(b, off, len);
        }
    }
}

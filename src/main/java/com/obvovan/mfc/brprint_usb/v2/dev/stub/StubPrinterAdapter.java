/*
 * Stands in for a real printer. The printer description is built by GcpDescHelper from the
 * connector alone, and a submitted job only walks its JPEG page list, reporting liveness and
 * percent progress for each page before returning a successful ResponseFeed. One volatile flag,
 * set by cancel, is checked before the job and before each page. It is never cleared, so after
 * cancel every later submit on the same adapter ends with InterruptedException.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.stub;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.dev.StubConnector;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ImagePdfContent;
import com.obvovan.mfc.brprint_usb.v2.dev.print.Printers;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.print.SubmitParams;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.common.IConnector;

import java.io.File;
import java.util.List;

/**
 * Printer adapter of NoDevice and StubDevice: describes the full-spec printer (filtered by the
 * connector's capabilities) and takes jobs without a device, reporting progress page by page.
 */
public class StubPrinterAdapter implements GenericPrinterAdapter {

    private final IConnector connector;
    /**
     * Volatile so that a cancel from another thread is seen by the page loop of a submit that is
     * already running.
     */
    private volatile boolean isCanceled = false;

    public StubPrinterAdapter(final IConnector connector) {
        this.connector = connector;
    }

    public IConnector getConnector() {
        return connector;
    }

    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection() {
        // A null connector fails here, with this message, rather than somewhere inside
        // GcpDescHelper.
        final IConnector con = Preconditions.checkNotNull(connector, "Iconnector=null");
        // A StubConnector gets its printer list from createPrintersStub; any other connector goes
        // through createPrinters.
        final Printers printers = (con instanceof StubConnector)
                ? GcpDescHelper.createPrintersStub((StubConnector) con)
                : GcpDescHelper.createPrinters(con);
        return Preconditions.checkNotNull(GcpDescHelper.getCloudDeviceDescription(printers).getPrinter());
    }

    /**
     * Like the other adapters, only ImagePdfContent is taken. A cancel, before or during the job,
     * ends it with InterruptedException.
     */
    @Override
    public ResponseFeed submit(final SubmitParams params, final GenericTaskProgressListener listener)
            throws InterruptedException {
        if (isCanceled) {
            throw new InterruptedException("canceled");
        }
        if (params.getContent() == null || !(params.getContent() instanceof ImagePdfContent)) {
            throw new IllegalArgumentException("params=null or content != ImagePdfContent");
        }
        final List<File> pages = ((ImagePdfContent) params.getContent()).jpegFileList;
        final int count = pages.size();
        // Progress is an integer percent after each page: with 3 pages the listener sees 33, 66
        // and 100. An empty page list makes no listener calls and still returns success.
        for (int i = 0; i < count; i++) {
            if (isCanceled) {
                throw new InterruptedException("canceled");
            }
            if (listener != null) {
                listener.onNotifyProcessAlive();
                listener.onProgressChanged((i + 1) * 100 / count);
            }
        }
        final ResponseFeed responseFeed = new ResponseFeed();
        responseFeed.success = true;
        responseFeed.message = "";
        responseFeed.errorCode = 0;
        return responseFeed;
    }

    @Override
    public void cancel() {
        isCanceled = true;
    }
}

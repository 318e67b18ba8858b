/*
 * Sends a fax job to a Wi-Fi device. The printer description is queried through the device
 * connector. submit builds a ThreadSendFaxData with the print ticket, the page JPEG paths and the
 * fax cache directory, starts it and waits for it to finish. The thread is kept in a field so that
 * cancel, called from another thread, can stop the job in progress; a failed result carries the
 * error code the thread recorded.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ImagePdfContent;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.print.SubmitParams;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;

import java.io.IOException;

public class WifiFaxTxAdapter implements GenericPrinterAdapter {
    /**
     * Holds the last thread started by submit and stays set after that thread ends, so a cancel
     * after a finished job only signals a thread that has already stopped.
     */
    private ThreadSendFaxData thread = null;
    private DeviceBase device;

    public WifiFaxTxAdapter(Context context, DeviceBase device) {
        this.device = device;
    }

    /**
     * The device must be a WifiDevice, or the cast throws ClassCastException; a null connector or
     * description fails in checkNotNull.
     */
    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection() throws IOException {
        return
                Preconditions.checkNotNull(
                        GcpDescHelper.getFaxPrinterDescriptionSection(
                                Preconditions.checkNotNull(
                                        Preconditions.checkNotNull(
                                                ((WifiDevice) device).getConnector()))));
    }

    @Override
    public ResponseFeed submit(SubmitParams params, GenericTaskProgressListener progress) throws InterruptedException {
        if (params.getContent() == null || !(params.getContent() instanceof ImagePdfContent)) {
            throw new java.lang.IllegalArgumentException("params=null or content != FaxImageContent");
        }

        CJT.PrintTicketSection printTicketSection = Preconditions.checkNotNull(params.getCloudJobTicket().getPrint());

        ImagePdfContent content = (ImagePdfContent) params.getContent();

        String[] imageDataFiles = makeDatas(Preconditions.checkNotNull(content));

        // The device type is checked only after the content is validated, so a wrong content type
        // is reported first.
        if (!(device instanceof WifiDevice)) {
            throw new java.lang.IllegalArgumentException("device != WifiDevice");
        }

        String cachePath = Preconditions.checkNotNull(TheDir.FaxTxFunc.getDir().getPath());

        ThreadSendFaxData sendThread = new ThreadSendFaxData(cachePath, printTicketSection, imageDataFiles, (WifiDevice) device);
        // Stored before start, so a cancel that arrives during the wait below reaches this job.
        thread = sendThread;

        sendThread.start();

        // Blocks the caller until the send thread ends; if the caller is interrupted while
        // waiting, it leaves with InterruptedException and no ResponseFeed.
        synchronized (sendThread) {
            sendThread.join();
        }

        ResponseFeed result = new ResponseFeed();

        Exception exception = sendThread.getException();
        if (exception != null) {
            result.success = false;
            result.message = exception.getMessage();
            // The code comes from the thread: 11 for an I/O failure or 99 for a cancelled send.
            result.errorCode = sendThread.getErrorCode();
        } else {
            result.success = true;
            result.message = "";
            result.errorCode = 0;
        }

        return result;
    }

    /**
     * Reads the field once, so the null check and both calls act on the same thread;
     * thread.cancel() asks the task to stop, and interrupt() also interrupts the thread itself.
     */
    @Override
    public void cancel() {
        final ThreadSendFaxData thread = this.thread;
        if (thread == null) {
            return;
        }

        thread.cancel();
        thread.interrupt();
    }

    /**
     * Gives the absolute page paths in list order, one per JPEG; an empty list gives an empty
     * array.
     */
    private String[] makeDatas(ImagePdfContent content) {
        String[] datas = new String[content.jpegFileList.size()];

        for (int pageIndex = 0; pageIndex < datas.length; pageIndex++) {
            datas[pageIndex] = content.jpegFileList.get(pageIndex).getAbsolutePath();
        }

        return datas;
    }
}

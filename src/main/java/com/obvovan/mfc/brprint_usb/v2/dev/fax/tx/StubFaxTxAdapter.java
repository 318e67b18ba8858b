/*
 * Runs a fax-send job with no network device. The printer description comes from a bundled JSON
 * asset. submit passes the job's print ticket, the page image paths and the fax cache directory to
 * a SendFaxPjlTaskBase thread whose send-to-device step has an empty body. The calling thread
 * blocks until that task ends, then turns any exception the task recorded into a failed
 * ResponseFeed.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ImagePdfContent;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.print.SubmitParams;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;

import java.io.IOException;

public class StubFaxTxAdapter implements GenericPrinterAdapter {
    /**
     * Overrides only the send step, with an empty body, so this class itself sends nothing to a
     * device.
     */
    private static class WritePjlToCacheTask extends SendFaxPjlTaskBase {
        WritePjlToCacheTask(String cachePath, CJT.PrintTicketSection printTicketSection, String[] imageDataFiles) {
            super(cachePath, printTicketSection, imageDataFiles);
        }

        @Override
        void sendPjlToDevice() { }
    }

    private Context context;

    public StubFaxTxAdapter(Context context) {
        this.context = context;
    }

    /**
     * Reads the fixed asset stub/cdd_fullspec_fax_send.json through GcpDescHelper and returns its
     * printer section; checkNotNull makes a null description or section fail here rather than
     * later.
     */
    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection() throws IOException {
        CDD.CloudDeviceDescription m_description = Preconditions.checkNotNull(GcpDescHelper.loadCdd(context, "stub/cdd_fullspec_fax_send.json"));

        return Preconditions.checkNotNull(m_description.getPrinter());
    }

    @Override
    public ResponseFeed submit(SubmitParams params, GenericTaskProgressListener progress) throws InterruptedException {
        // The content must be an ImagePdfContent; anything else, including no content, is rejected
        // before any thread starts.
        if (params.getContent() == null || !(params.getContent() instanceof ImagePdfContent)) {
            throw new java.lang.IllegalArgumentException("params=null or content != FaxImageContent");
        }

        CJT.PrintTicketSection printTicketSection = Preconditions.checkNotNull(params.getCloudJobTicket().getPrint());

        ImagePdfContent content = (ImagePdfContent) params.getContent();

        String[] imageDataFiles = makeDatas(Preconditions.checkNotNull(content));

        String cachePath = "" + TheDir.FaxTxFunc.getDir().getPath();

        final WritePjlToCacheTask writePjlToCacheTask = new WritePjlToCacheTask(cachePath, printTicketSection, imageDataFiles);

        // start then join means submit returns only after the task thread has finished, so the
        // result below reflects its final state; an interrupt while waiting leaves as
        // InterruptedException.
        writePjlToCacheTask.start();

        synchronized (writePjlToCacheTask) {
            writePjlToCacheTask.join();
        }

        ResponseFeed result = new ResponseFeed();

        // Any recorded exception means failure with the fixed code 1; otherwise it is success with
        // code 0 and an empty message.
        Exception exception = writePjlToCacheTask.getException();
        if (exception != null) {
            result.success = false;
            result.message = exception.getMessage();
            result.errorCode = 1;
        } else {
            result.success = true;
            result.message = "";
            result.errorCode = 0;
        }

        return result;
    }

    /**
     * Turns the content's JPEG page list into absolute paths in page order: three files give a
     * three-element array with page 0 first, and an empty list gives an empty array.
     */
    private String[] makeDatas(ImagePdfContent content) {
        String[] datas = new String[content.jpegFileList.size()];

        for (int pageIndex = 0; pageIndex < datas.length; pageIndex++) {
            datas[pageIndex] = content.jpegFileList.get(pageIndex).getAbsolutePath();
        }

        return datas;
    }

    /**
     * submit already waits for its task, and no task reference is kept, so there is nothing here
     * to stop.
     */
    @Override
    public void cancel() {}
}

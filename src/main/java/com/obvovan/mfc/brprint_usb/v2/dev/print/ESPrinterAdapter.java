/*
 * Adapts an IConnector to the GenericPrinterAdapter interface for a job type built from JPEG
 * files. Printer descriptors are built from the connector on first use and cached, and the printer
 * description section is derived from them. submit copies the cloud job ticket's print settings
 * into job parameters, fixes a few of them, runs the job through the connector and turns the
 * result into a ResponseFeed. Progress and liveness callbacks from the job are passed on to the
 * caller's listener.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import android.content.Context;
import android.util.Log;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.printer.PrintCollate;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.esprint.PJPrintParameters;
import com.obvovan.sdk.esprint.PJSeriesPrintJob;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class ESPrinterAdapter implements GenericPrinterAdapter {

    private Context context;

    private IConnector connector;

    @Expose
    @SerializedName("Printers")
    private Printers printers = null;


    private Exception exp = null;

    /**
     * Holds the job from the latest submit call; each call replaces it.
     */
    private PJSeriesPrintJob job = null;

    public ESPrinterAdapter(Context context, IConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    @Override
    public void cancel() {

    }

    /**
     * The first call builds the descriptors from the connector (this may throw IOException) and
     * later calls return the cached object; a null connector makes checkNotNull throw with the
     * "IConnector=null" message.
     */
    public Printers getDeviceDescriptor() throws IOException {
        if (printers == null) {
            printers = GcpDescHelper.createPrinters(Preconditions.checkNotNull(connector, "IConnector=null"));
        }

        return Preconditions.checkNotNull(printers);
    }

    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection()
            throws IOException {

        // Builds the cloud device description from the cached descriptors on every call and
        // requires its printer section to be non-null.
        return Preconditions.checkNotNull(
                GcpDescHelper.getCloudDeviceDescription(getDeviceDescriptor()).getPrinter());

    }

    @Override
    public ResponseFeed submit(
            SubmitParams params,
            final GenericTaskProgressListener scanListener) throws InterruptedException, InvalidJobParametersException {
        // Content that is null or of another type is rejected before any job is built, so only
        // ImagePdfContent reaches the cast below.
        if (
                (params.getContent() == null) ||
                        (!(params.getContent() instanceof ImagePdfContent))
        ) {
            throw new IllegalArgumentException(
                    "params=null or content != ImagePdfContent");
        }

        // Both the ticket's print section and the filled-in parameters must be non-null, otherwise
        // checkNotNull throws.
        PJPrintParameters printParameters =
                (PJPrintParameters) Preconditions.checkNotNull(
                        GcpDescHelper.setToPrintParameters(
                                new PJPrintParameters(),
                                Preconditions.checkNotNull(params.cloudJobTicket.getPrint()
                                )));
        // These three values are set after the ticket copy, so they override whatever media type,
        // margin and collate the ticket asked for.
        printParameters.mediaType = PrintMediaType.Plain;
        printParameters.margin = PrintMargin.Normal;
        printParameters.collate = PrintCollate.ON;

        // The callback passes every progress value and alive notice to the listener; a null
        // listener is allowed and those calls are then skipped.
        job = new PJSeriesPrintJob(printParameters, this.context, ((ImagePdfContent) params.getContent()).jpegFileList,new Callback() {
            @Override
            public void onUpdateProcessProgress(int value) {
                Log.d("printProgress","---"+value+"---");
                if (scanListener != null) {
                    scanListener.onProgressChanged(value);
                }
            }
            @Override
            public void onNotifyProcessAlive() {
                if (scanListener != null) {
                    scanListener.onNotifyProcessAlive();
                }
            }
        });
        ResponseFeed resp = new ResponseFeed();
        // The connector runs the job and returns its final state. Only SuccessJob gives
        // success=true with errorCode 0; any other state gives errorCode 1 with the job's
        // PrintState name as the message. For example, a job that ends in a non-success state
        // yields success=false and errorCode 1.
        Job.JobState result = Preconditions.checkNotNull(connector).submit(job);
        PrintState status = Preconditions.checkNotNull(job).getStatus();
        status.equals(PrintState.Success);
        if ((exp==null)&& (result.equals(Job.JobState.SuccessJob))) {
            resp.success = true;
            resp.message = "";
            resp.errorCode = 0;
        } else {
            resp.success = false;
            resp.message = status.name();
            resp.errorCode = 1;
        }

        return resp;
    }

}

/*
 * Adapts a connected IConnector to GenericPrinterAdapter for USB printing. getDeviceDescriptor
 * builds a Printers record once and caches it, and getPrinterDescriptionSection derives the
 * printer section of the cloud device description from that record. submit copies the print
 * section of the cloud job ticket into PrintParameters, forces collation and the USB flag, and
 * wraps the JPEG files of ImagePdfContent in a PrintJob whose callback forwards progress and
 * keep-alive signals to the listener. It then submits the job through the connector and turns the
 * resulting state into a ResponseFeed.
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
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.print.PrintJob;
import com.obvovan.sdk.print.PrintParameters;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class USBPrinterAdapter implements GenericPrinterAdapter {
    
    private Context context;
    private IConnector connector;

    /**
     * Gson names this field Printers; it also serves as the cache for getDeviceDescriptor.
     */
    @Expose @SerializedName("Printers")
    private Printers printers = null;

    private Exception exp = null;

    private PrintJob job = null;

    /**
     * @param connector connected IConnector instance
     */
    public USBPrinterAdapter(Context context, final IConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    /**
     * Lazy: only the first call queries the connector, and later calls return the cached record,
     * so device changes after that are not re-read.
     */
    public Printers getDeviceDescriptor() throws IOException {
        if (printers == null) {
            printers = GcpDescHelper.createPrinters(Preconditions.checkNotNull(connector,  "IConnector=null"));
        }
        return Preconditions.checkNotNull(printers);
    }

    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection() throws IOException {
        return Preconditions.checkNotNull(GcpDescHelper.getCloudDeviceDescription(getDeviceDescriptor()).getPrinter());
    }

    @Override
    public ResponseFeed submit(final SubmitParams params, final GenericTaskProgressListener scanListener) throws InterruptedException, InvalidJobParametersException{
        // Only ImagePdfContent is accepted, because the print job is built from its jpegFileList.
        if(params.getContent() == null || params.getContent() instanceof ImagePdfContent == false){
            throw new IllegalArgumentException("params=null or content != ImagePdfContent");
        }
        // Copies the ticket's print section into fresh PrintParameters; a ticket without a print
        // section fails the checkNotNull before any job exists.
        PrintParameters printParameters = Preconditions.checkNotNull(GcpDescHelper.setToPrintParameters(new PrintParameters(), Preconditions.checkNotNull(params.cloudJobTicket.getPrint())));
        // Set after the ticket copy so these values override whatever the ticket held.
        printParameters.collate = PrintCollate.ON;
        printParameters.isUSBPrint = true;
        job = new PrintJob(printParameters,context, ((ImagePdfContent) params.getContent()).jpegFileList, new Callback() {
            @Override
            public void onUpdateProcessProgress(int i)  {
                Log.d("printProgress", "---" + i + "---");
                if (scanListener != null) {
                    scanListener.onProgressChanged(i);
                }
            }

            @Override
            public void onNotifyProcessAlive() {
                if (scanListener != null) {
                    scanListener.onNotifyProcessAlive();
                }
            }
        });
        ResponseFeed responseFeed = new ResponseFeed();
        // The connector's job state decides success; the job's own status only supplies the
        // failure message.
        Job.JobState jobState = Preconditions.checkNotNull(connector).submit(job);
        PrintState result = Preconditions.checkNotNull(job).getStatus();
        // A generic connection failure is renamed to the USB-specific state, so the failure
        // message reads ErrorUSBPrintConnectionFailure.
        if(result == PrintState.ErrorPrintConnectionFailure){
            result = PrintState.ErrorUSBPrintConnectionFailure;
        }

        result.equals(PrintState.Success);

        // Any state other than SuccessJob yields success=false, errorCode 1 and the PrintState
        // name as message.
        if(exp != null || jobState.equals(Job.JobState.SuccessJob) == false){
            //Set errorCode = 1 to make this an error!!!
            responseFeed.success = false;
            responseFeed.message = result.name();
            responseFeed.errorCode = 1;
        }else{
            responseFeed.success = true;
            responseFeed.message = "";
            responseFeed.errorCode = 0;
        }
        return responseFeed;
    }

    @Override
    public void cancel() {
    }
}

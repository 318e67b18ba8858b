/*
 * Adapts a cloud print connector to the GenericPrinterAdapter interface. Printer descriptors are
 * built from the connector once and cached. submit copies the cloud job ticket's print settings
 * into job parameters, builds a job over the JPEG files, refreshes the OAuth2 token when it is
 * due, runs the job through the connector and turns the result into a ResponseFeed. cancel stops
 * the latest job on a separate thread.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import android.content.Context;
import android.util.Log;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.AuthorizationException;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.gcpprint.GcpPrintParameters;
import com.obvovan.sdk.gcpprint.GcpPrinterJob;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class GCPPrintAdapter implements GenericPrinterAdapter {

    private Context context;

    private IConnector connector;

    @Expose
    @SerializedName("Printers")
    private Printers printers = null;


    private Exception exp = null;

    /**
     * The job from the latest submit call; cancel reads it.
     */
    private GcpPrinterJob job = null;

    public GCPPrintAdapter(Context context, IConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    /**
     * Built on the first call (this may throw IOException) and cached afterwards; a null connector
     * makes checkNotNull throw with the "Iconnector=null" message.
     */
    public Printers getDeviceDescriptor() throws IOException {
        if (printers == null) {
            printers = GcpDescHelper.createPrinters(Preconditions.checkNotNull(connector, "Iconnector=null"));
        }

        return Preconditions.checkNotNull(printers);
    }

    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection()
            throws IOException {

        return Preconditions.checkNotNull(
                GcpDescHelper.getCloudDeviceDescription(getDeviceDescriptor()).getPrinter());

    }

    @Override
    public void cancel() {
        // Copies the field to a local so the thread cancels the job that was current at call time,
        // even if a later submit replaces the field.
        final GcpPrinterJob currentJob = job;
        if (null != currentJob) {
            // The job's cancel runs on a new thread, so the caller returns without waiting for it;
            // with no job yet, nothing happens.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    currentJob.cancel();
                }
            }).start();
        }
    }

    @Override
    public ResponseFeed submit(
            SubmitParams params,
            final GenericTaskProgressListener scanListener) throws InterruptedException, InvalidJobParametersException {

        // Content that is null or of another type is rejected before the cast below.
        if (
                (params.getContent() == null) ||
                        (!(params.getContent() instanceof ImagePdfContent))
        ) {
            throw new IllegalArgumentException(
                    "params=null or content != ImagePdfContent");
        }

        // Unlike the ES adapter, the ticket's settings are used as they are, with no fixed
        // overrides.
        GcpPrintParameters gcpPrintParameters =
                (GcpPrintParameters) Preconditions.checkNotNull(
                        GcpDescHelper.setToPrintParameters(
                                new GcpPrintParameters(),
                                Preconditions.checkNotNull(params.cloudJobTicket.getPrint()
                                )));
      
        // The connector must be a GcpPrintConnector, or the cast throws ClassCastException. The
        // job is stored before the token refresh, so cancel can already reach it.
        job = new GcpPrinterJob(gcpPrintParameters, this.context, ((ImagePdfContent) params.getContent()).jpegFileList, (GcpPrintConnector) connector,new Callback() {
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

        // The token is refreshed before submitting when it is due. A failed refresh is printed
        // and reported as a failed response, and the job is not submitted.
        if (GoogleOAuth2Util.shouldRefreshAccessToken(context)) {
            try {
                GoogleOAuth2Util.refreshOAuth2TokenInfo(context);
            } catch (AuthorizationException e) {
                e.printStackTrace();
                AuthorizationException.TokenRequestErrors.INVALID_GRANT.equals(e);
                ResponseFeed failed = new ResponseFeed();
                failed.success = false;
                failed.message = PrintState.ErrorPrint.name();
                failed.errorCode = 1;
                return failed;
            }
        }

        // Only a SuccessJob state gives success=true with errorCode 0; any other state gives
        // errorCode 1 with the job's PrintState name as the message.
        ResponseFeed resp = new ResponseFeed();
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

/*
 * Adapts a connected IConnector to GenericPrinterAdapter for network printing, checking job
 * settings against the capabilities the device reports. submit copies the ticket's print section
 * into PrintParameters, corrects the resolution, input tray and output bin to values the device
 * offers, builds a PrintJob from the ImagePdfContent JPEG list, and rejects unsupported duplex
 * before submitting through the connector. cancel uses volatile fields, so a call from another
 * thread is seen by submit, which checks the flag at two points, and any job already built is
 * cancelled directly. Unlike the USB adapter, the device descriptor is rebuilt on every request.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import android.content.Context;
import android.util.Log;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.Resolution;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PaperFeedingTray;
import com.obvovan.sdk.common.device.printer.PrintCollate;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.print.PrintJob;
import com.obvovan.sdk.print.PrintParameters;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class WifiPrinterAdapter implements GenericPrinterAdapter {

    private Context context;
    private IConnector connector;

    @Expose @SerializedName("Printers")
    private Printers printers = null;

    private Exception exp = null;

    /**
     * Volatile so that cancel, running on another thread, sees the job that submit has just built.
     */
    private volatile PrintJob job = null;

    /**
     * Once set, it is never cleared, so every later submit on this adapter throws
     * InterruptedException.
     */
    private volatile boolean isCanceled = false;

    /**
     * @param connector connected IConnector instance
     */
    public WifiPrinterAdapter(Context context, final IConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    public IConnector getConnector() {
        return connector;
    }

    /**
     * Queries the connector on every call and replaces the stored record, so capability changes
     * are picked up.
     */
    public Printers getDeviceDescriptor() {
        printers = GcpDescHelper.createPrinters(Preconditions.checkNotNull(connector,  "Iconnector=null"));
        return Preconditions.checkNotNull(printers);
    }

    @Override
    public CDD.PrinterDescriptionSection getPrinterDescriptionSection() {
        return Preconditions.checkNotNull(GcpDescHelper.getCloudDeviceDescription(getDeviceDescriptor()).getPrinter());
    }

    @Override
    public ResponseFeed submit(final SubmitParams params, final GenericTaskProgressListener printListener) throws InterruptedException, InvalidJobParametersException {
        // Checked before any work, so a cancel that came first aborts without contacting the
        // device.
        if (isCanceled) {
            throw new InterruptedException("canceled");
        }
        if(params.getContent() == null || params.getContent() instanceof ImagePdfContent == false){
            throw new IllegalArgumentException("params=null or content != ImagePdfContent");
        }
        PrintParameters printParameters = Preconditions.checkNotNull(GcpDescHelper.setToPrintParameters(new PrintParameters(), Preconditions.checkNotNull(params.cloudJobTicket.getPrint())));
        printParameters.collate = PrintCollate.ON;
        //set result resolution
        adjustOutputResolution(connector, printParameters);
        // A tray the device does not list falls back to AutoTray instead of failing the job.
        if (!isInputTrayValid(connector, printParameters)) {
            printParameters.paperFeedingTray = PaperFeedingTray.AutoTray;
        }
        // An unlisted output bin becomes Auto_Output when the device offers it, otherwise Unknown.
        if (!isOutputBinValid(connector, printParameters)) {
            if (isAutoOutputBinSupported(connector)) {
                printParameters.paperEjectionTray = PaperEjectionTray.Auto_Output;
            } else {
                printParameters.paperEjectionTray = PaperEjectionTray.Unknown;
            }
        }
        job = new PrintJob(printParameters,context, ((ImagePdfContent) params.getContent()).jpegFileList, new Callback() {
            @Override
            public void onUpdateProcessProgress(int i)  {
                Log.d("printProgress", "---" + i + "---");
                if (printListener != null) {
                    printListener.onProgressChanged(i);
                }
            }

            @Override
            public void onNotifyProcessAlive() {
                if (printListener != null) {
                    printListener.onNotifyProcessAlive();
                }
            }
        });
        // Second check covers a cancel that arrived while parameters were prepared; a cancel after
        // this point reaches the job through job.cancel().
        if (isCanceled) {
            throw new InterruptedException("canceled");
        }
        ResponseFeed responseFeed = new ResponseFeed();
        // Unsupported duplex is returned as ErrorPrintNoSupportedParameter with errorCode 1 rather
        // than thrown, and nothing is sent to the device.
        if(!isDuplexValid(connector,printParameters)){
            responseFeed.success = false;
            responseFeed.message = PrintState.ErrorPrintNoSupportedParameter.name();
            responseFeed.errorCode = 1;
            return responseFeed;
        }
        Job.JobState jobState = Preconditions.checkNotNull(connector).submit(job);
        PrintState result = Preconditions.checkNotNull(job).getStatus();

        result.equals(PrintState.Success);

        // Only a SuccessJob state counts as success; otherwise the job's PrintState name becomes
        // the message, with errorCode 1.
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
        isCanceled = true;
        // Reads the volatile field once into a local, so the null check and the cancel act on the
        // same job.
        PrintJob job = this.job;
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * Simplex always passes; two-sided jobs pass only on Letter, A4, B5, JISB5 or Legal, and on A5
     * only for inkjet models. Because getDevice is called first, a null connector fails even for
     * Simplex, and a null device or printer fails the A5 branch; both NullPointerExceptions are
     * caught and reported as invalid.
     */
    private static boolean isDuplexValid(IConnector connector, PrintParameters parameters) {
        try {
            Device device = connector.getDevice();
            if (parameters.duplex == Duplex.Simplex) {
                return true;
            } else if (MediaSize.Letter.equals(parameters.paperSize)
                    || MediaSize.A4.equals(parameters.paperSize)
                    || MediaSize.B5.equals(parameters.paperSize)
                    || MediaSize.JISB5.equals(parameters.paperSize)
                    || MediaSize.Legal.equals(parameters.paperSize)
                    || (MediaSize.A5.equals(parameters.paperSize) && device.printer.modelType == PrinterModelType.PRINT_INKJET)) {
                return true;
            } else {
                return false;
            }
        } catch (NullPointerException ignored) {

        }
        return false;
    }

    /**
     * Models flagged by ModelUtility.isSkipTray3BinModel are checked against the skip-tray
     * constraint's feeding trays, and all others against the full tray list; a null anywhere along
     * the chain means invalid.
     */
    private boolean isInputTrayValid(final IConnector connector, final PrintParameters parameters) {
        try {
            if (ModelUtility.isSkipTray3BinModel(connector)) {
                if (connector.getDevice().printer.capabilities.skipTrayConstraint.getFeedingTrays().contains(parameters.paperFeedingTray)) {
                    return true;
                }
            } else {
                if (connector.getDevice().printer.capabilities.paperFeedingTrays.contains(parameters.paperFeedingTray)) {
                    return true;
                }
            }
        } catch (NullPointerException ignored) {
        }

        return false;
    }

    /**
     * Valid only if the device's ejection tray list contains the requested bin; missing capability
     * data counts as invalid.
     */
    private boolean isOutputBinValid(final IConnector connector, final PrintParameters parameters) {
        try {
            if (connector.getDevice().printer.capabilities.paperEjectionTray.contains(parameters.paperEjectionTray)) {
                return true;
            }
        } catch (NullPointerException ignored) {
        }

        return false;
    }

    /**
     * Same lookup as isOutputBinValid, but for Auto_Output; missing data means unsupported, so
     * submit falls back to Unknown.
     */
    private boolean isAutoOutputBinSupported(final IConnector connector){
        try{
            if(connector.getDevice().printer.capabilities.paperEjectionTray.contains(PaperEjectionTray.Auto_Output)){
                return true;
            }
        }catch(NullPointerException e){
        }
        return false;
    }

    /**
     * Looks up the device resolution for the job's media type and quality, treating every quality
     * other than Draft as Photographic. For example, a Draft job reads the Draft entry, while any
     * other quality reads the Photographic entry.
     */
    private void adjustOutputResolution(final IConnector connector, final PrintParameters parameters) {
        //set result resolution
        try{
            Map<PrintMediaType, Map<PrintQuality,Resolution>> resolutionMap = connector.getDevice().printer.capabilities.outputResolutions;
            // With no table this returns early, keeping the ticket's resolution, or 0x0 when
            // the ticket has none.
            if(resolutionMap == null || resolutionMap.size() < 1){
                if (parameters.outputResolution == null) {
                    parameters.outputResolution = new Resolution(0, 0);
                }
                return;
            }
            PrintMediaType mediaType = parameters.mediaType;
            PrintQuality printQuality = parameters.quality == PrintQuality.Draft ? PrintQuality.Draft : PrintQuality.Photographic;
            // A media type missing from the table gives null here, so the next get throws, and the
            // catch leads to the fallback below.
            Map<PrintQuality, Resolution> retVal = resolutionMap.get(mediaType);
            Resolution resolution = retVal.get(printQuality);
            if (resolution != null) {
                parameters.outputResolution = resolution;
                return;
            }
        }catch(NullPointerException e){
        }
        // Reached when no table entry matched, so outputResolution ends up either as the ticket's
        // value or as 0x0, never null.
        if (parameters.outputResolution == null) {
            parameters.outputResolution = new Resolution(0, 0);
        }
    }
}

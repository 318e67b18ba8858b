/*
 * Prints through a GenericPrinterAdapter with a cloud job ticket, building on FilePrintTaskBase.
 * NFC listening is set to Ignored while the job runs and is put back to postNfcListenMode, which
 * is UrlOnly by default, on success or cancel. When the job finishes, a stored throwable, a failed
 * response or a successful CD-label job each lead to a different dialog. The two setters are meant
 * to be called before the task executes.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.print.FilePrintTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.handover.HandOverIOException;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;

class ImagePreviewPrintTask extends FilePrintTaskBase {

    private static final String TAG = "" + ImagePreviewPrintTask.class.getSimpleName();
    private static final String FMTAG_DIALOG_CD_LABEL_PRINT_GUIDANCE_DIALOG =
            "tag.dialog.cd.label.print.guidance" + ImagePreviewFragment.class.getSimpleName();
    private Context context;
    private String postErrorDialogTag = super.getDialogTag();
    /**
     * Listen mode applied once the job ends; this class restores it only on success and on cancel.
     */
    private BBeamControlFragmentBase.NfcListenMode postNfcListenMode = BBeamControlFragmentBase.NfcListenMode.UrlOnly;
    /**
     * When true, the progress dialog gets a different title and a successful CD-label job shows
     * guidance.
     */
    private boolean mISCDPrint = false;
    private final FragmentManager fm;

    public ImagePreviewPrintTask setPostErrorDialogTag(String tag) {
        if (tag == null) throw new NullPointerException("postErrorDialogTag");
        this.postErrorDialogTag = tag;
        return this;
    }

    public ImagePreviewPrintTask(
            Context context, FragmentManager fm,
            GenericPrinterAdapter printer, CJT.CloudJobTicket cjt,
            boolean mISCDPrint) {

        super(context, fm, printer, cjt);
        this.fm = fm;
        this.context = context;
        this.mISCDPrint = mISCDPrint;
    }

    public void setPostNfcListenMode(BBeamControlFragmentBase.NfcListenMode postNfcListenMode) {
        if (postNfcListenMode == null) throw new NullPointerException("postNfcListenMode");
        this.postNfcListenMode = postNfcListenMode;
    }

    @Override
    protected void onPreExecute() {
        // CD print uses its own progress dialog title
        if (mISCDPrint && dialogFragment != null) {
            // The arguments are edited before super.onPreExecute, so the replacement title is
            // already present when the base class runs.
            Bundle bundle = dialogFragment.getArguments();
            bundle.putInt(ProgressDialogFragment.TITLE_ID, 2131624027);
            dialogFragment.setArguments(bundle);
        }
        super.onPreExecute();
        // NFC input is ignored for the duration of the print, so a tag tapped mid-job does not
        // start anything.
        BBeamControlFragment.setNfcListenMode(fm, BBeamControlFragmentBase.NfcListenMode.Ignored);
    }

    @Override
    protected void onPostExecute(ResponseFeed result) {

        super.onPostExecute(result);

        Throwable th = getThrowable();
        Log.d(TAG, "onPostExecute( result=" + result + ", _throwable=" + th);

        // A stored throwable takes priority over the response, and only a non-null response with
        // success set counts as a completed job.
        if (th != null) {
            showPostExecuteErrorDialog(th);
        } else if (result != null && result.success) {
            BBeamControlFragment.setNfcListenMode(fm, postNfcListenMode);
            if (mISCDPrint) {// For CD-LABEL print only
                // The guidance appears only when the ticket's media dimensions map to
                // MediaSize.CDLabel; a CD print on any other size shows nothing.
                if (GcpDescHelper.getMediaSize(getCjt().getPrint().getMediaSize().getWidthMicrons(), getCjt().getPrint().getMediaSize().getHeightMicrons()) == MediaSize.CDLabel) {
                    DialogFactory.createCDLabelPrintGuidanceDialog().show(fm, FMTAG_DIALOG_CD_LABEL_PRINT_GUIDANCE_DIALOG);
                }
            }
        } else {
            PrintState printState = PrintState.ErrorPrint;

            if (result != null) {
                // The response message must be the exact name of a PrintState constant for valueOf
                // to accept it; a null response keeps ErrorPrint.
                printState = PrintState.valueOf(result.message);
            }

            // A job cancelled at the printer produces no error dialog.
            if (!printState.equals(PrintState.ErrorPrintCancelJob)) {
                // The last argument is true when the job has an NFC device.
                DialogFactory.createPrintErrorDialog(context, printState, getNfcDevice() != null)
                             .show(fm, postErrorDialogTag);
            }
        }
    }

    /**
     * Handover failures get the handover dialog. A rejected job parameter set maps to
     * ErrorPrintInvalidArgument, and every other throwable maps to ErrorPrint.
     */
    private void showPostExecuteErrorDialog(Throwable t) {
        if (t instanceof HandOverIOException) {
            HandOverIOException hoioe = (HandOverIOException) t;
            DialogFactory.createHandOverIOException(context, hoioe, NdefBrother.CapableFunc.Print)
                    .show(fm, postErrorDialogTag);
        } else {
            PrintState printState = PrintState.ErrorPrint;

            if (t instanceof InvalidJobParametersException) {
                printState = PrintState.ErrorPrintInvalidArgument;
            }

            DialogFactory.createPrintErrorDialog(context, printState, getNfcDevice() != null)
                         .show(fm, postErrorDialogTag);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancelling restores NFC listening, which onPreExecute set to Ignored.
        BBeamControlFragment.setNfcListenMode(fm, postNfcListenMode);

    }

    @Override
    public void resetPrintTimeoutTask() {
        super.resetPrintTimeoutTask();
    }
}

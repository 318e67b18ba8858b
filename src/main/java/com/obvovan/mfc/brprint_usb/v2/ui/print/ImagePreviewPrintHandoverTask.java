/*
 * Runs an NFC handover on a background thread and then tells the NFC device that it changed, with
 * Print as the follow-up function. When the task finishes, it either shows an error dialog or
 * checks the job ticket's input tray and output bin against the printer's capabilities, and
 * reports the result through the callback. The throwable field carries a handover or interrupt
 * failure from doInBackground to onPostExecute. Cancelling, and any failure other than
 * HandOverIOException, undo the handover and detach the network delay connector.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.mfc.handover.HandOverController;
import com.obvovan.mfc.handover.HandOverIOException;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.sdk.common.device.printer.PaperEjectionTray;
import com.obvovan.sdk.common.device.printer.PrintCapabilities;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.print.PrintParameters;

public class ImagePreviewPrintHandoverTask extends ProgressDialogTaskBase {

    public static final String TAG =
            "tag " + ImagePreviewPrintHandoverTask.class.getSimpleName();

    private FragmentManager fm;
    private Context context;
    private HandOverController hoc;
    private NfcDevice nfcDevice;
    private CJT.CloudJobTicket cjt;
    private ImagePreviewPrintHandoverCallback callback;
    private Throwable throwable = null;
    /**
     * Fragment tag for every error dialog this task shows; it defaults to the base class dialog
     * tag.
     */
    private String postErrorDialogTag = super.getDialogTag();

    public ImagePreviewPrintHandoverTask(
            Context context, FragmentManager fm, HandOverController hoc,
            NfcDevice nfcDevice, CJT.CloudJobTicket cjt,
            ImagePreviewPrintHandoverCallback callback) {
        this.context = context;
        this.hoc = hoc;
        this.nfcDevice = nfcDevice;
        this.cjt = cjt;
        this.fm = fm;
        this.callback = callback;
        super.setFragmentManager(fm);
    }

    /**
     * Returns this so the call can be chained after the constructor; a null tag is rejected at
     * once.
     */
    public ImagePreviewPrintHandoverTask setPostErrorDialogTag(String tag) {
        if (tag == null) throw new NullPointerException("postErrorDialogTag");
        this.postErrorDialogTag = tag;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // The handover has to finish before onDeviceChanged is told about it, and nfcDevice is
            // checked only after the handover has run.
            hoc.handover();
            Preconditions.checkNotNull(nfcDevice, "NfcDevice device not found")
                         .onDeviceChanged(hoc, NfcDevice.PostHandoverFunction.Print);

        } catch (InterruptedException ite) {
            throwable = ite;
        } catch (HandOverIOException hoioe) {
            throwable = hoioe;
        } catch (Throwable th) {
            // Anything other than the two expected failures goes to TheApp.failThrowable and
            // leaves throwable null, so onPostExecute continues to the tray and bin checks.
            TheApp.failThrowable(TAG, th);
        }

        return null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Restores the handover state and detaches the connector before the base cancel runs, so a
        // cancelled task leaves nothing switched over.
        postHandover();
        postNfcConnector();
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (throwable != null) {
            // A handover IO failure gets a dedicated dialog and leaves the handover state as it
            // is; other stored failures (an interrupt) get the generic print error and are cleaned
            // up the same way as cancel.
            if (throwable instanceof HandOverIOException) {
                DialogFactory
                        .createHandOverIOException(context, (HandOverIOException) throwable,
                                                   NdefBrother.CapableFunc.Print)
                        .show(fm, postErrorDialogTag);

            } else {
                DialogFactory
                        .createPrintErrorDialog(context, PrintState.ErrorPrint, true)
                        .show(fm, postErrorDialogTag);
                postHandover();
                postNfcConnector();
            }
            return;
        }

        // A cancelled task has already been cleaned up in cancel, so it does not check the tray or
        // bin or call the callback.
        if (isCancelled()) return;

        try {
            // Both checks always run, and the callback receives true when either of them fails.
            boolean invalidInputTray = !isInputTrayValid(nfcDevice, cjt);
            boolean invalidOutputBin = !isOutputBinValid(nfcDevice, cjt);

            // Report whether the tray or bin setting needs attention
            if (invalidInputTray || invalidOutputBin)
                callback.onVerifyInputAndOutputCompleted(true);
            else
                callback.onVerifyInputAndOutputCompleted(false);

        } catch (Throwable th) {
            TheApp.failThrowable(TAG, th);
        }
    }

    private void postHandover() {
        hoc.restore();
    }

    /**
     * Only a NetworkDelayConnector holds an inner connector here; other connector types are left
     * untouched.
     */
    private void postNfcConnector() {

        NfcDevice nfcDevice = this.nfcDevice;
        if (nfcDevice.getConnector() instanceof NetworkDelayConnector) {
            ((NetworkDelayConnector) nfcDevice.getConnector()).setConnector(null);
        }
    }

    /**
     * Converts the ticket's print section into PrintParameters and checks that the requested
     * feeding tray is one the printer offers. Models that ModelUtility marks as skip-tray-3-bin
     * are checked against the narrower skipTrayConstraint list, and all others against the full
     * paperFeedingTrays. Any NullPointerException along the chain counts as invalid.
     */
    private boolean isInputTrayValid(NfcDevice nfcDevice, CJT.CloudJobTicket cjt) {
        try {
            if (ModelUtility.isSkipTray3BinModel(nfcDevice.getConnector())) {
                return nfcDevice.getConnector().getDevice().printer.capabilities.skipTrayConstraint.getFeedingTrays()
                        .contains(Preconditions.checkNotNull(GcpDescHelper.setToPrintParameters(new PrintParameters(), Preconditions.checkNotNull(cjt.getPrint()))).paperFeedingTray);
            } else {
                PrintCapabilities printCapabilities = nfcDevice.getConnector().getDevice().printer.capabilities;
                PrintParameters printParametersTemp = GcpDescHelper.setToPrintParameters(new PrintParameters(), Preconditions.checkNotNull(cjt.getPrint()));
                return printCapabilities.paperFeedingTrays.contains(Preconditions.checkNotNull(printParametersTemp).paperFeedingTray);
            }
        } catch (NullPointerException e) {
            return false;
        }
    }

    private boolean isOutputBinValid(NfcDevice nfcDevice, CJT.CloudJobTicket cjt) {
        try {
            PrintCapabilities printCapabilities = nfcDevice.getConnector().getDevice().printer.capabilities;
            PrintParameters printParametersTemp = Preconditions.checkNotNull(GcpDescHelper.setToPrintParameters(new PrintParameters(), Preconditions.checkNotNull(cjt.getPrint())));

            // Valid when the requested bin is listed. Otherwise it is valid only if the printer
            // reports Unknown and the ticket asks for Auto_Output. For example, capabilities
            // {Unknown} with Auto_Output gives true, and with any other bin gives false. A
            // NullPointerException also gives false.
            if (printCapabilities.paperEjectionTray.contains(printParametersTemp.paperEjectionTray)) {
                return true;
            } else {
                if (printCapabilities.paperEjectionTray.contains(PaperEjectionTray.Unknown))
                    if (printParametersTemp.paperEjectionTray.equals(PaperEjectionTray.Auto_Output))
                        return true;
            }
        } catch (NullPointerException e) {
            return false;
        }
        return false;
    }
}

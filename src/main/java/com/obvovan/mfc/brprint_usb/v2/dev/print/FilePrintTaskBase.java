/*
 * Background print task that sends a set of files to a GenericPrinterAdapter while a progress
 * dialog is shown. doInBackground wraps the files and the cloud job ticket in SubmitParams and
 * calls submit, and adapter callbacks turn into progress updates. A 90-second print timeout,
 * restarted by each alive notice, shows a timeout dialog when it fires; it is not used when the
 * default device is an EsDevice. Cancelling shows a canceling dialog that is closed by onCancelled
 * or after 30 seconds, whichever comes first. An optional handover controller is restored after
 * submit on every path.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.handover.HandOverController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FilePrintTaskBase extends ProgressDialogTaskBase<File, ResponseFeed> {
    /**
     * Passed to TheApp.failThrowable when submit throws something other than InterruptedException.
     */
    private static final String TAG = "" + FilePrintTaskBase.class.getSimpleName();

    private static final String FMTAG_DIALOG_CANCELING =
            "tag.dialog.canceling" + FilePrintTaskBase.class.getSimpleName();

    /**
     * Fragment tag for the print timeout dialog.
     */
    public static final String FMTAG_DIALOG_TIMEOUT = "fmtag.dialog.timeout" + FilePrintTaskBase.class.getSimpleName();

    private Context context = null;

    private ProgressDialogFragment cancelingDialog = null;

    private AlertDialogFragment printTimeoutDialog = null;


    /**
     * Timer and task that close the canceling dialog after 30 seconds; both are null when nothing
     * is scheduled.
     */
    private Timer cancelDismissTimer = null;
    private TimerTask cancelDismissTask = null;

    /**
     * Set when submit throws; in that case doInBackground returns null, so callers check this
     * through getThrowable.
     */
    private Throwable throwable = null;

    private GenericPrinterAdapter adapter = null;

    private CJT.CloudJobTicket cjt = null;

    private HandOverController hoc = null;

    private NfcDevice nfcDevice = null;

    public CJT.CloudJobTicket getCjt() {
        return cjt;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    protected NfcDevice getNfcDevice() {
        return nfcDevice;
    }

    /**
     * Timer and task for the print timeout; they are read and written under the task's own
     * monitor.
     */
    private Timer printTimeoutTimer = null;


    /**
     * Defaults to true; passing false makes onPreExecute skip super.onPreExecute while still
     * starting the print timeout.
     */
    public void setReconnectorNull(boolean ret) {
        mIsReconnectorNull = ret;
    }

    protected TimerTask printTimeroutTask = null;

    /**
     * The fragment manager is handed to the base class because both dialogs below need it to show.
     */
    public FilePrintTaskBase(
            Context context, FragmentManager fm,
            GenericPrinterAdapter adapter,
            CJT.CloudJobTicket cjt
    ) {
        this.context = context;
        this.adapter = adapter;
        this.cjt = cjt;
        super.setFragmentManager(fm);
    }

    /**
     * Sets the handover controller that is restored after printing.
     */
    public FilePrintTaskBase setWithHandover(HandOverController hoc, NfcDevice nfcDevice) {
        // Either value may be null; a null controller makes postHandover return without doing
        // anything.
        this.hoc = hoc;
        this.nfcDevice = nfcDevice;
        return this;
    }

    private boolean mIsReconnectorNull = true;
    /**
     * The print timeout starts here, on every run, whether or not the base pre-execute step runs.
     */
    @Override
    protected void onPreExecute() {
        if (mIsReconnectorNull) {
            super.onPreExecute();
        }

        schedulePrintTimeoutTask();
    }

    /**
     * A null varargs array becomes an empty list, so the content never holds a null list.
     */
    @Override
    protected ResponseFeed doInBackground(File... values) {
        ResponseFeed resp = null;

        ImagePdfContent ipc = new ImagePdfContent();
        ipc = ipc.setJpegFileList(values != null ? Arrays.asList(values) : new ArrayList<File>());

        SubmitParams params = new SubmitParams().setCloudJobTicket(cjt).setContent(ipc);

        // An InterruptedException is only stored, while any other throwable is also reported to
        // TheApp; in both cases resp stays null and the finally block still restores the handover.
        try {
            resp = adapter.submit(Preconditions.checkNotNull(params), new PrintProgressListener());
        } catch (InterruptedException e) {
            throwable = e;
        } catch (Throwable th) {
            TheApp.failThrowable(TAG, th);
            throwable = th;
        } finally {
            postHandover();
        }

        return resp;
    }

    /**
     * The timeout is stopped and its dialog closed before the base class handles the result, so a
     * late timer cannot show the dialog after the task finishes.
     */
    @Override
    protected void onPostExecute(ResponseFeed portion) {
        cancelPrintTimeoutTask();
        dismissPrintTimeoutDialog();
        super.onPostExecute(portion);
    }

    private void postHandover() {
        // Reads the field once into a local, so the null check and the restore call use the same
        // controller.
        HandOverController hoc = this.hoc;
        if (null == hoc) {
            return;
        }
        hoc.restore();
    }

    /**
     * Order matters: the timeout and its dialog are cleared first, then the 30-second auto-dismiss
     * is scheduled before the canceling dialog is shown. The timeout is cleared again after
     * super.cancel because an alive notice in between may have rescheduled it; once isCancelled is
     * true, schedulePrintTimeoutTask returns early, so no later notice can start it again.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        dismissPrintTimeoutDialog();
        cancelPrintTimeoutTask();
        scheduleCancelingTimeoutTask();
        createCancelingDialogAndShow();

        adapter.cancel();
        boolean ret = super.cancel(mayInterruptIfRunning);
        cancelPrintTimeoutTask();
        return ret;
    }

    /**
     * Stops the 30-second auto-dismiss and closes the canceling dialog itself.
     */
    @Override
    protected void onCancelled() {
        cancelCancelingTimeoutTask();
        dismissCancelingDialog();
        super.onCancelled();
    }

    /**
     * Bridges adapter callbacks into the task: progress values are published as they arrive, a
     * finished page publishes 100, and alive notices restart the print timeout.
     */
    private class PrintProgressListener implements GenericTaskProgressListener {

        public PrintProgressListener() {
        }

        @Override
        public void onProgressChanged(int percentage) {
            publishProgress(percentage);
        }

        @Override
        public void onNextPageStarted(int index) {

        }

        @Override
        public void onPageCompleted() {
            publishProgress(100);

        }

        @Override
        public void onAllOfPagesCompleted() {
        }

        @Override
        public void onNotifyProcessAlive() {
            // Each alive notice pushes the timeout back a full 90 seconds and closes a timeout
            // dialog that is already showing.
            resetPrintTimeoutTask();
        }
    }

    public void resetPrintTimeoutTask() {
        dismissPrintTimeoutDialog();

        schedulePrintTimeoutTask();
    }

    private void scheduleCancelingTimeoutTask() {
        // Clearing first leaves both fields null, so a fresh Timer and TimerTask are created each
        // time; a cancelled Timer or an already scheduled TimerTask cannot be scheduled again.
        cancelCancelingTimeoutTask();

        if (null == cancelDismissTimer) {
            cancelDismissTimer = new Timer();
        }
        if (null == cancelDismissTask) {
            cancelDismissTask = new TimerTask() {
                @Override
                public void run() {
                    dismissCancelingDialog();
                }
            };
        }

        // Fires once after 30 * 1000 = 30000 ms and runs on the Timer's own thread.
        cancelDismissTimer.schedule(cancelDismissTask, 30 * 1000);
    }

    private void cancelCancelingTimeoutTask() {
        if (null != cancelDismissTask) {
            cancelDismissTask.cancel();
            cancelDismissTask = null;
        }

        if (null != cancelDismissTimer) {
            cancelDismissTimer.cancel();
            cancelDismissTimer = null;
        }
    }

    /**
     * Synchronized so that scheduling and cancelling do not interleave with the timer task's check
     * below.
     */
    private synchronized void schedulePrintTimeoutTask() {
        cancelPrintTimeoutTask();

        if (isCancelled()) {
            return;
        }

        // no print timeout for an ES device
        boolean withES =
                (TheApp.getInstance().getDeviceList().getDefault() instanceof EsDevice);
        // Returns without a timer when the default device is an EsDevice, so those jobs never show
        // the timeout dialog.
        if (withES) {
            return;
        }

        if (null == printTimeoutTimer) {
            printTimeoutTimer = new Timer();
        }
        if (null == printTimeroutTask) {
            printTimeroutTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (FilePrintTaskBase.this) {
                        // A task that was cancelled or replaced after it started running finds a
                        // different field value here and does not show the dialog.
                        if (printTimeroutTask == this) {
                            createPrintTimeoutDialogAndShow();
                        }
                    }
                }
            };
        }

        // One-shot delay of 90000 ms, which is 90 seconds.
        printTimeoutTimer.schedule(printTimeroutTask, 90000L);
    }

    /**
     * Timer.cancel also ends the timer's thread, which is why a new Timer is created on each
     * reschedule.
     */
    private synchronized void cancelPrintTimeoutTask() {
        if (null != printTimeroutTask) {
            printTimeroutTask.cancel();
            printTimeroutTask = null;
        }

        if (null != printTimeoutTimer) {
            printTimeoutTimer.cancel();
            printTimeoutTimer = null;
        }
    }

    private void createCancelingDialogAndShow() {
        // Only one canceling dialog exists at a time; fragmentManager must have been set,
        // otherwise checkNotNull throws with the message below.
        if (null == cancelingDialog) {
            cancelingDialog = DialogFactory.createCancelingNoCancel(context);
            FragmentManager fm = Preconditions.checkNotNull(fragmentManager,
                    "fragmentManager=null. "
                            + FilePrintTaskBase.class.getSimpleName() + "#setFragmentManager() please.");
            cancelingDialog.show(fm, FMTAG_DIALOG_CANCELING);
        }
    }

    private void dismissCancelingDialog() {
        if (null != cancelingDialog) {
            cancelingDialog.dismiss();
            // Cleared so that a later cancel can create and show a new dialog.
            cancelingDialog = null;
        }
    }

    /**
     * Called from the timer thread through the timeout task; the null check keeps repeated
     * timeouts from stacking dialogs.
     */
    private synchronized void createPrintTimeoutDialogAndShow() {
        if (null == printTimeoutDialog) {
            printTimeoutDialog = DialogFactory.createPrintTimeOutErrorDialog(context);
            FragmentManager fm = Preconditions.checkNotNull(fragmentManager,
                    "fragmentManager=null. "
                            + FilePrintTaskBase.class.getSimpleName() + "#setFragmentManager() please.");
            printTimeoutDialog.show(fm, FMTAG_DIALOG_TIMEOUT);
        }
    }

    private synchronized void dismissPrintTimeoutDialog() {
        if (null != printTimeoutDialog) {
            printTimeoutDialog.dismiss();
            printTimeoutDialog = null;
        }
    }
}

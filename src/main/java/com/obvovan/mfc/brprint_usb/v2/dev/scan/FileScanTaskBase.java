/*
 * Runs one scan job in the background behind a progress dialog and then turns its outcome into
 * follow-up dialogs or a preview screen. doInBackground can first complete an NFC handover and
 * check CD plugin support. It then arms a 60-second watchdog that the scanner re-arms each time it
 * reports it is alive, calls the scanner adapter, and sorts and validates the returned files; any
 * failure is kept in throwable. On the UI thread, onPostExecute or onCancelled adds results to the
 * caller's totalResults list and shows an error dialog, a "scan next" dialog, or finishes.
 * cancel() stops the watchdog and starts a 10-second timer that forces onCancelled if the task has
 * not ended by then. Dialog answers come back through onClick and onCancel and are routed by
 * fragment tag, and subclasses supply button state, the next-scan action and the preview launch.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFragmentBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.GuidanceCommonDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ScanProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.EdittorItemUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.PluginScanIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.ScanMainActivity;
import com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog.GuidanceDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.handover.HandOverController;
import com.obvovan.mfc.handover.HandOverException;
import com.obvovan.mfc.handover.HandOverIOException;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.socket.scan.ScanState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class FileScanTaskBase extends ProgressDialogTaskBase<Void, List<Uri>>
        implements AlertDialogFragment.OnCancelListener, AlertDialogFragment.OnClickListener,
          ProgressDialogFragment.OnCancelListener
{
    private static final String TAG = "tag" + FileScanTaskBase.class.getSimpleName();

    /**
     * Each dialog tag is a fixed prefix plus the simple class name; onClick and onCancel compare a
     * fragment's tag against these to tell which dialog answered.
     */
    public static final String FMTAG_DIALOG_SCANNING =
            "fmtag.dialog.scanning" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_RETRYSCAN =
            "fmtag.dialog.retryscan" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_ERROR =
            "fmtag.dialog.scan.error" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_NEXT =
            "fmtag.dialog.scan.next" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_TIMEOUT =
            "fmtag.dialog.scan.timeout" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_CANCEL =
            "fmtag.dialog.scan.cancel" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_CONNECT_FAILED =
            "fmtag.dialog.scan.connect.failed" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_NFDISABLE =
            "fmtag.dialog.nfc.disable" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_DUPLEX_SIZE =
            "fmtag.dialog.scan.duplex.size" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_ADF_BUSINESS_CARD_ERROR =
            "fmtag.dialog.scan.adf.business.card.error" + FileScanTaskBase.class.getSimpleName();

    public static final String FMTAG_DIALOG_SCAN_BATTERY_LOWER_ERROR =
            "fmtag.dialog.scan.battery.lower.error" + FileScanTaskBase.class.getSimpleName();

    /**
     * Set on the timer thread by CheckScanTimeoutTask; once true, onPostExecute and
     * onCancelled(List) return before adding results, and cancel() skips the cancelling dialog
     * because the timeout dialog is shown instead.
     */
    private boolean isScanTimeOut = false;

    /**
     * Failure recorded by doInBackground and read by onPostExecute; non-null means the scan ended
     * abnormally, even when partial pages were also returned.
     */
    private Throwable throwable = null;
    /**
     * Holds the state of the last BrScanException; onClick reads it for the scan-error dialog to
     * decide whether to scan again, then resets it to ErrorScanUnknown.
     */
    private ScanState scanErrorCode = ScanState.ErrorScanUnknown;
    /**
     * The constructor replaces this with the caller's list, so pages pile up across successive
     * scans and stay visible to the caller; onScanFinish opens the preview only when it is
     * non-empty.
     */
    public List<Uri> totalResults = new ArrayList<Uri>();
    /**
     * Replaced by the constructor argument; timer tasks and the scan-thread listener post UI work
     * through it.
     */
    private Handler handler = new Handler();
    private Timer checkCancelTimeoutTimer = null;
    private Timer checkScanTimeoutTimer = null;
    private TimerTask checkCancelTimeoutTask = null;
    private TimerTask checkScanTimeoutTask = null;
    /**
     * NFC listen mode restored by onScanFinish and onScanDiscard; it is UrlOnly unless
     * setWithHandover switches it to ScanReady.
     */
    private BBeamControlFragmentBase.NfcListenMode postNfcListenMode = BBeamControlFragmentBase.NfcListenMode.UrlOnly;
    private ProgressDialogFragment saveImageDialogFragment = null;
    /**
     * When false, onPreExecute skips the superclass's onPreExecute.
     */
    private boolean mIsReconnectorNull = true;
    private boolean isFromCDLabeler = false;
    /**
     * Latched true by cancel() so that later alive notifications from the scanner cannot re-arm
     * the watchdog.
     */
    private boolean scanTimeoutWatchStopped = false;

    private final SubmitParams params;
    private final GenericScannerAdapter scannerAdapter;
    private Context context;
    private FragmentManager fm;
    private FuncBase func;
    /**
     * Empty list returned on every failure path, so onPostExecute receives an empty list rather
     * than null.
     */
    private final List<Uri> NULL_RESULT = new ArrayList<Uri>();
    private ProgressDialogFragment cancellingDialog;
    /**
     * onCancelled(List) and onCancelled() each have a once-only flag, because the no-argument one
     * can be reached from the cancel timer, from the timeout dialog and from the task machinery.
     */
    private boolean onCancelledCalled2 = false;
    private boolean onCancelledCalled = false;
    private AlertDialogFragment scanTimeoutDialog;
    private HandOverController hoc;
    private NfcDevice nfcDevice;

    public void setReconnectorNull(boolean f)
    {
        mIsReconnectorNull = f;
    }

    public void setFromCDLabeler(boolean f)
    {
        isFromCDLabeler = f;
    }

    public GenericScannerAdapter getScannerAdapter()
    {
        return scannerAdapter;
    }

    /**
     * totalResults is kept by reference, not copied, which is what lets results collected here
     * reach the caller.
     */
    public FileScanTaskBase(List<Uri> totalResults, GenericScannerAdapter scannerAdapter, SubmitParams params,
                            FragmentManager fm, Context context, FuncBase func, Handler handler)
    {
        this.totalResults = totalResults;
        this.params = params;
        this.scannerAdapter = scannerAdapter;
        this.context = context;
        this.fm = fm;
        this.func = func;
        this.handler = handler;

        setFragmentManager(fm);
    }

    private PluginScanIntentActivity.PluginScanParams pluginScanParams;

    public void setPluginScanParams(PluginScanIntentActivity.PluginScanParams pluginScanParams) {
        this.pluginScanParams = pluginScanParams;
    }

    /**
     * Returns this for chaining; a non-null hoc makes preHandover and postHandover act, and the
     * post-scan NFC mode becomes ScanReady.
     */
    public FileScanTaskBase setWithHandover(HandOverController hoc, NfcDevice nfcDevice) {
        this.hoc = hoc;
        this.nfcDevice = nfcDevice;
        postNfcListenMode = BBeamControlFragmentBase.NfcListenMode.ScanReady;
        return this;
    }

    /**
     * The order matters: the cancelling dialog appears first unless a timeout already showed its
     * own dialog. The watchdog is then stopped under the task's lock, so a concurrent alive
     * notification cannot re-arm it. Next the 10-second cancel timer starts, which forces cleanup
     * if the task never reports back, and only then is the adapter asked to stop.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Log.d(TAG, "cancel( " + mayInterruptIfRunning);

        if(!isScanTimeOut)
        {
            createCancellingDialogAndShow();
        }

        // Berhenti memantau tugas pemindaian.
        synchronized (this) {
            scanTimeoutWatchStopped = true;
            cancelCheckScanTimeoutTask();
        }
        // Mulai memantau timer batal (10 detik).
        scheduleCheckCancelTimeoutTask();

        // Batalkan pemindaian.
        scannerAdapter.cancel();

        return super.cancel(mayInterruptIfRunning);
    }

    // Mulai timer pemantau tugas pemindaian.
    private synchronized void scheduleCheckScanTimeoutTask(){
        cancelCheckScanTimeoutTask();
        // This check comes after the cancel so that a stopped watchdog is also disarmed, not just
        // left unscheduled.
        if(scanTimeoutWatchStopped) return;
        if(checkScanTimeoutTimer == null) checkScanTimeoutTimer = new Timer();
        if(checkScanTimeoutTask == null) checkScanTimeoutTask = new CheckScanTimeoutTask();
        checkScanTimeoutTimer.schedule(checkScanTimeoutTask, 60000);
    }

    // Berhenti memantau tugas pemindaian.
    private synchronized void cancelCheckScanTimeoutTask(){
        if(checkScanTimeoutTask != null){
            checkScanTimeoutTask.cancel();
            checkScanTimeoutTask = null;
        }
        if(checkScanTimeoutTimer != null){
            checkScanTimeoutTimer.cancel();
            checkScanTimeoutTimer = null;
        }
    }

    // Mengatur timer pemantau pembatalan.
    private void scheduleCheckCancelTimeoutTask(){
        cancelCheckCancelTimeoutTask();
        if(checkCancelTimeoutTimer == null) checkCancelTimeoutTimer = new Timer();
        if(checkCancelTimeoutTask == null) checkCancelTimeoutTask = new CheckCancelTimeoutTask();
        checkCancelTimeoutTimer.schedule(checkCancelTimeoutTask, 10000);
    }

    // Berhentilah memantau.
    private void cancelCheckCancelTimeoutTask(){
        if(checkCancelTimeoutTask != null){
            checkCancelTimeoutTask.cancel();
            checkCancelTimeoutTask = null;
        }
        if(checkCancelTimeoutTimer != null){
            checkCancelTimeoutTimer.cancel();
            checkCancelTimeoutTimer = null;
        }
    }

    // Tampilkan dialog pembatalan.
    private void createCancellingDialogAndShow(){
        if( cancellingDialog == null ){
            cancellingDialog = DialogFactory.createCancelingNoCancel(context);
            Preconditions.checkNotNull(cancellingDialog).show(fm, FMTAG_DIALOG_SCAN_CANCEL);
        }
    }

    // Tampilkan kotak dialog kesalahan time-out.
    private void createScanTimeoutDialogAndShow(){
        if( scanTimeoutDialog == null ){
            scanTimeoutDialog = DialogFactory.createScanTimeOutErrorDialog(context);
            scanTimeoutDialog.show(fm, FMTAG_DIALOG_SCAN_TIMEOUT);
        }
    }

    // Hapus kotak dialog pembatalan.
    private void dismissCancellingDialog(){
        if( cancellingDialog != null ){
            cancellingDialog.dismiss();
            cancellingDialog = null;
        }
    }




    @Override
    protected void onPreExecute(){
        Log.d(TAG, "onPreExecute");
        if( mIsReconnectorNull ) super.onPreExecute();

        // Menonaktifkan pemantauan NFC.
        BBeamControlFragment.setNfcListenMode(fm, BBeamControlFragmentBase.NfcListenMode.Ignored);
        checkScanTimeoutTask = new CheckScanTimeoutTask();
        // The scan button stays disabled until onPostExecute, onCancelled, onScanFinish or
        // onScanDiscard enables it again.
        setButtonEnalbe(false);
    }

    /**
     * Marker thrown when a scan started from the CD labeler targets an NFC device without a
     * matching plugin model; onPostExecute maps it to a mismatch dialog.
     */
    private class NFCDeviceNotSupportCdPluginException extends Exception {}

    /**
     * Returns false if the connector, its device or the device's scanner is missing, or if no
     * plugin params were set; otherwise it reports whether the plugin params list this device's
     * model name.
     */
    private boolean validateDeviceIsSupportCDPlugin() {
        if (Preconditions.checkNotNull(this.func).getDevice().getConnector() == null) return false;
        Device device = Preconditions.checkNotNull(this.func).getDevice().getConnector().getDevice();
        if (device == null) return false;
        if (device.scanner == null) return false;
        return pluginScanParams != null && pluginScanParams.hasModel(device.modelName);
    }

    @Override
    protected List<Uri> doInBackground( Void... prms ){
        Log.d(TAG, "doInBackground");
        // Progress runs on a 0 to 100 scale and is reset to 0 before any handover wait.
        setProgressMax(100);
        publishProgress(0);
        try
        {
            preHandover();
            // This check applies only to CD labeler scans on an NfcDevice; other devices skip it.
            if (isFromCDLabeler && Preconditions.checkNotNull(this.func).getDevice() instanceof NfcDevice && !validateDeviceIsSupportCDPlugin()) {
                throw new NFCDeviceNotSupportCdPluginException();
            }

            // Pantau bahwa tugas pemindaian tidak mati.
            scheduleCheckScanTimeoutTask();
            // Files are sorted before validation, so results (and later the preview) keep a stable
            // order.
            List<Uri> rslt = scannerAdapter.scan(params, new ScanProgressListener());
            Collections.sort(rslt);
            return checkScannedImages( rslt );
        }catch (InterruptedException e)
        {
            this.throwable = e;
        }catch(BrScanException e){
            this.throwable = e;
           try
           {
                List<Uri> rslt = e.getList();
                if(rslt != null && rslt.size() > 0){
                    Collections.sort(rslt);
                }
                return checkScannedImages(rslt);
            }
            catch (BrScanException ignore){
                ignore.printStackTrace();
            }
        }catch (HandOverIOException e) {
            this.throwable = e;
        } catch (NFCDeviceNotSupportCdPluginException e) {
            this.throwable = e;
        } catch (Throwable e) {
            // Unexpected errors are reported through TheApp.failThrowable and then handled like
            // other failures, with the generic scan-error dialog.
            TheApp.failThrowable(TAG,e);
            this.throwable = e;
        }
        return NULL_RESULT;
    }

    /**
     * Skips everything after the first call. A timed-out scan adds no results; otherwise any
     * returned pages are appended and onScanFinish runs, which opens the preview when totalResults
     * holds pages.
     */
    @Override
    protected void onCancelled( List<Uri> retval )
    {
        Log.d(TAG, "onCancelled( size=" + (retval != null ? retval.size() : -1));
        super.onCancelled(retval);
        if(onCancelledCalled2) return;
        onCancelledCalled2 = true;
        if(isScanTimeOut) return;
        if(retval != null) totalResults.addAll(retval);
        onScanFinish();
    }

    @Override
    protected void onCancelled(){
        Log.d(TAG, "onCancelled");

        // Cegah eksekusi panggilan berganda ini.
        if(onCancelledCalled) return;
        onCancelledCalled = true;

        // Berhenti memantau tugas-tugas yang terus hidup.
        cancelCheckScanTimeoutTask();
        // Berhenti memantau waktu habis pembatalan
        cancelCheckCancelTimeoutTask();
        // Hapus kotak dialog pembatalan
        dismissCancellingDialog();
        // Aktifkan tombol pemindaian.
        setButtonEnalbe(true);

        super.onCancelled();
    }

    @Override
    protected void onPostExecute( List<Uri> retval )
    {
        Log.d(TAG, "onPostExecute( size=" + (retval != null ? retval.size() : -1));
        super.onPostExecute(retval);
        // Jika dialog menyimpan gambar sedang ditampilkan, sembunyikan dari dialog.
        if( saveImageDialogFragment != null ){
            saveImageDialogFragment.dismiss();
            saveImageDialogFragment = null;
        }
        // Berhenti memantau tugas-tugas yang terus hidup.
        cancelCheckScanTimeoutTask();
        // Berhenti memantau waktu habis pembatalan
        cancelCheckCancelTimeoutTask();
        // Aktifkan tombol pemindaian.
        setButtonEnalbe(true);
        if(isScanTimeOut) return;

        if(retval != null) totalResults.addAll(retval);

        // Terminasi abnormal
        if( this.throwable != null ){
            // An interrupted scan shows no dialog and does not finish; the results are only
            // appended.
            if(throwable instanceof InterruptedException){
            }
            else if(throwable instanceof BrScanException ){
                scanErrorCode = ((BrScanException) throwable).getScanState();
                switch (scanErrorCode){
                    case ErrorScanInvalidArgument:
                        DialogFactory.createScanErrorDialog(context, throwable, Preconditions.checkNotNull(this.func).getDevice()).show(fm, FMTAG_DIALOG_SCAN_ERROR);
                        break;
                    case ErrorScanConnectionFailure:
                        DialogFactory.createConnectFailedDialog(context, this.getNoDeviceErrorMsg()).show(fm,
                                FMTAG_DIALOG_SCAN_CONNECT_FAILED);
                        break;
                    case ErrorScanInvalidAutoScanDuplexRequest:
                        DialogFactory.createScanAutoScanDuplexRequest(context).show(fm, FMTAG_DIALOG_SCAN_DUPLEX_SIZE);
                        break;
                    case ErrorScanInvalidADFBusinessCardScanRequest:
                        DialogFactory.createAdfBusinessCardError(context).show(fm,
                                FMTAG_DIALOG_SCAN_ADF_BUSINESS_CARD_ERROR);
                        break;
                    // A stop-key press on the device counts as a normal end, so pages read so far
                    // go to the preview.
                    case ErrorScanStopKeyPressed:
                        onScanFinish();
                        break;
                    case ErrorScanBatteryLow:
                        DialogFactory.createScanBatteryLowerErrorDialog(context).show(fm,
                                FMTAG_DIALOG_SCAN_BATTERY_LOWER_ERROR);
                        break;
                    default:
                        DialogFactory.createRetryScanDialog(context, scanErrorCode).show(fm, FMTAG_DIALOG_RETRYSCAN);
                        break;
                }
            }else if(throwable instanceof HandOverException){
                DialogFactory.createHoEventError(context, (HandOverException) this.throwable, NdefBrother.CapableFunc.Scan).show(fm, FMTAG_DIALOG_SCAN_ERROR);
            }else if(throwable instanceof HandOverIOException){
                DialogFactory.createHandOverIOException(context, (HandOverIOException) this.throwable, NdefBrother.CapableFunc.Scan).show(fm, FMTAG_DIALOG_SCAN_ERROR);
            }else if (throwable instanceof NFCDeviceNotSupportCdPluginException) {
                // Handover and NFC state are restored without opening a preview before the plugin
                // mismatch dialog is shown.
                onScanDiscard();
                DialogFactory.createPluginCapsNotMatchError(context).show(fm, ScanMainActivity.FMTAG_NOTMATCH_DIALOG);
            }
            else{
                DialogFactory.createScanErrorDialog(context, throwable, Preconditions.checkNotNull(this.func).getDevice()).show(fm, FMTAG_DIALOG_SCAN_ERROR);
            }
            return;
        }
        // CD labeler scans go straight to the preview; other scans ask whether to scan another
        // page.
        if (isFromCDLabeler) {
            onScanFinish();
        } else {
            DialogFactory.createScanNextDialog(context).show(fm, FMTAG_DIALOG_SCAN_NEXT);
        }
    }


    /* Jalankan pra-proses sebelum memulai pemindaian.
     * @throws InterruptedException
     * @throws IOException
     */
    private void preHandover() throws InterruptedException, IOException {
        // Does nothing without a handover controller. If a handover result already exists it is
        // reused; otherwise hoc.handover() blocks this background thread until it completes. Both
        // paths then tell nfcDevice the device changed for scanning; a missing nfcDevice makes
        // checkNotNull throw, which doInBackground catches.
        if(hoc == null) return;

        if (hoc.getHoResult() != null) {
            Preconditions.checkNotNull(nfcDevice, "NfcDevice device not found")
                    .onDeviceChanged(hoc,
                            NfcDevice.PostHandoverFunction.Scan);
        } else {
            // Tunggu penyelesaian handover.
            hoc.handover();
            Preconditions.checkNotNull(nfcDevice, "NfcDevice device not found")
                    .onDeviceChanged(hoc,
                            NfcDevice.PostHandoverFunction.Scan);
        }
    }

    /* Menjalankan proses pasca setelah pemindaian.
     */
    private void postHandover(){
        // Asks the handover controller to restore its state; runs from both onScanFinish and
        // onScanDiscard.
        if(hoc == null) return;
        hoc.restore();
    }

    /* Periksa file hasil pemindaian.
     * @param files Informasi file
     * @return File yang valid
     * @throws BrScanException Tidak ada file atau file tidak valid
     */
    private List<Uri> checkScannedImages( final List<Uri> files ) throws BrScanException{
        // Accepts the batch only if every file decodes to positive dimensions; inJustDecodeBounds
        // reads only the header. One bad file rejects the whole batch: with [a.jpg 2480x3508,
        // b.jpg where outHeight stays non-positive], it throws ErrorScanUnknown and returns
        // nothing.
        final List<Uri> checkedFiles = new ArrayList<Uri>();
        if( files == null || files.size() <= 0 ){
            BrScanException e = new BrScanException("scan.error");
            e.setScanState(ScanState.ErrorScanUnknown);
            throw e;
        }

        // Pastikan file yang diterima
        for( final Uri modelFile : files ){
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Hanya baca ukuran, tanpa memuat gambar ke memori.
            options.inJustDecodeBounds = true;

            // Dapatkan ukuran bit map
            BitmapFactory.decodeFile(modelFile.getPath(), options);

            // Periksa apakah tinggi dan lebar bit map benar.
            if( options.outHeight <= 0 || options.outWidth <= 0 ){
                BrScanException e = new BrScanException("scan.error");
                e.setScanState(ScanState.ErrorScanUnknown);
                throw e;
            }
            checkedFiles.add(modelFile);
        }
        return checkedFiles;
    }

    // Tutup semua kotak dialog yang kemungkinan terbuka.
    private void dismissAllDialog(){
        // Fallback used when the progress dialog instance is unavailable. It dismisses with state
        // loss allowed because it runs from a posted timer callback, which can run after state has
        // been saved.
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null || fragments.size() == 0) return;
        for( Fragment fragment : fragments ){
            if( fragment instanceof DialogFragmentBase){
                ((DialogFragmentBase) fragment).dismissAllowingStateLoss();
            }
            if(fragment instanceof GuidanceDialogFragment){
                ((GuidanceDialogFragment) fragment).dismissAllowingStateLoss();
            }
            if(fragment instanceof GuidanceCommonDialogFragment){
                ((GuidanceCommonDialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /*
     * Lakukan pemeriksaan jaringan Wi-Fi, tampilkan kesiapan perangkat target, dan kembalikan string peringatan.
     *
     * @return String peringatan untuk ditampilkan
     */
    @SuppressLint("StringFormatInvalid")
    public String getNoDeviceErrorMsg() {
        // Builds the message as NeedConnect1, then NeedConnect3 formatted with the access point's
        // SSID only while Wi-Fi is connected, then NeedConnect2. The cast means context must be an
        // Activity.
        ConnectivityManager cm = Preconditions.checkNotNull((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssid = InetUtil.getSSIDOfAP((Activity) context);


        String errMessage = context.getString(R.string.ms_Scan_NeedConnect1);

        String apMessage = "";
        if ((wifi != null) && (wifi.isConnected())) {

            // Tambahkan SSID dari AP yang terhubung.
            apMessage = String.format(context.getString(R.string.ms_Scan_NeedConnect3), ssid);
        }
        errMessage = errMessage + apMessage;

        errMessage = errMessage + context.getString(R.string.ms_Scan_NeedConnect2);
        return errMessage;
    }

    /**
     * Settings.ACTION_NFC_SETTINGS exists from API 16 on, which is why onClick checks for
     * JELLY_BEAN before calling this.
     */
    private void startNfcSettingsActivity(){
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_NFC_SETTINGS);
        context.startActivity(intent);
    }

    /* Dipanggil saat tombol pada kotak dialog pilihan ditekan.
     * @param fragment Kotak dialog yang tombolnya ditekan
     * @param id Nomor tombol yang ditekan (AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
     */
    @Override
    public void onClick( final AlertDialogFragment fragment, final int id ){
        String tag = fragment.getTag();
        if( FMTAG_DIALOG_RETRYSCAN.equals(tag) || FMTAG_DIALOG_SCAN_NEXT.equals(tag) ){
            switch( id ){
                case DialogInterface.BUTTON_POSITIVE:   // Lanjutkan pemindaian
                    onClickButton(null);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onScanFinish();
                    break;
            }
        }
        else if( FMTAG_DIALOG_SCAN_ERROR.equals(tag)){
            if( id != DialogInterface.BUTTON_POSITIVE ){
                onScanFinish();
            }else{
                // AdfOpen, CoverOpen, DocumentJam, NoPaper: Lanjutkan Pemindaian
                if(ScanState.ErrorScanADFCoverOpen.equals(scanErrorCode) || ScanState.ErrorScanCoverOpen.equals(scanErrorCode) || ScanState.ErrorScanDocumentJam.equals(scanErrorCode) || ScanState.ErrorScanNoPaper.equals(scanErrorCode)){
                    onClickButton(null);
                }
                scanErrorCode = ScanState.ErrorScanUnknown;
            }
        }
        else if(FMTAG_DIALOG_SCAN_TIMEOUT.equals(tag)){
            // onCancelled's once-only flag makes this harmless if the cancel timer already ran it;
            // onScanFinish still opens the preview for pages from earlier scans.
            onCancelled();
            onScanFinish();
            scanTimeoutDialog = null;
        }
        else if (FMTAG_DIALOG_SCAN_CONNECT_FAILED.equals(tag)){
            onScanFinish();
        }

        if(FMTAG_DIALOG_NFDISABLE.equals(tag)){
            switch (id){
                case DialogInterface.BUTTON_POSITIVE:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        startNfcSettingsActivity();
                    }
                    break;
            }
            return;
        }
        if(FMTAG_DIALOG_SCAN_DUPLEX_SIZE.equals(tag)){
            onScanFinish();
        }

        // After a business-card error, the preview opens only if earlier scans left pages;
        // otherwise nothing more happens.
        if (FMTAG_DIALOG_SCAN_ADF_BUSINESS_CARD_ERROR.equals(tag)) {
            if (totalResults.size() > 0) {
                onScanFinish();
            }
        }

        if ("scan.file.not.save".equals(fragment.getTag())) {
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Buang file hasil pemindaian.
                    if (totalResults != null && totalResults.size() != 0) {
                        EdittorItemUtil.deleteFiles(totalResults).clear();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:

                    DialogFactory.createScanNextDialog(context).show(fm,FMTAG_DIALOG_SCAN_NEXT);

                    break;
            }
        }

        if(FMTAG_DIALOG_SCAN_BATTERY_LOWER_ERROR.equals(fragment.getTag())) {
            onScanFinish();
        }
    }

    // Dipanggil ketika pemindaian berakhir.
    private void onScanFinish(){
        // Selesaikan pemrosesan terkait Handover
        postHandover();
        setButtonEnalbe(true);
        BBeamControlFragment.setNfcListenMode(fm, postNfcListenMode);
        if(totalResults.size() > 0){
            // Transisi ke layar pratinjau.
            startPreviewActivity();
        }
    }

    // Membuang hasil pemindaian dan melanjutkan.
    private void onScanDiscard(){
        postHandover();
        setButtonEnalbe(true);
        BBeamControlFragment.setNfcListenMode(fm, postNfcListenMode);
    }

    @Override
    public void onCancel( AlertDialogFragment fragment ){
        String tag = fragment.getTag();
        if( FMTAG_DIALOG_SCAN_TIMEOUT.equals(tag) ){
        }

        if(FMTAG_DIALOG_SCAN_NEXT.equals(fragment.getTag())){
            DialogFactory.createScanFilesNotSaveDialog(context).show(fm,"scan.file.not.save");
        }
        else if("scan.file.not.save".equals(fragment.getTag())){
            DialogFactory.createScanNextDialog(context).show(fm,FMTAG_DIALOG_SCAN_NEXT);
        }
        onScanDiscard();
    }

    @Override
    public void onCancel(ProgressDialogFragment fragment){
        if( AsyncTaskWithTPE.Status.RUNNING.equals(getStatus()) ){
            this.cancel(true);
        }
    }

    /**
     * Starts another scan; onClick calls it with a null view.
     */
    public abstract void onClickButton(View view);

    /**
     * Runs on the Timer thread and posts onCancelled to the handler, because that cleanup touches
     * dialogs and the button.
     */
    private class CheckCancelTimeoutTask extends TimerTask{
        @Override
        public void run(){

            // Dapatkan Handler dan lakukan operasi terkait UI.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCancelled();
                }
            });
        }
    }

    public abstract void setButtonEnalbe(boolean b);

    /**
     * Fires when the scanner has not reported alive for 60 s. The flag is set before anything
     * else, so results arriving later are ignored. The adapter is told to stop from the timer
     * thread. The UI part dismisses the progress dialog, then cancel(true), which skips the
     * cancelling dialog and starts the 10-second cancel timer, and finally shows the timeout
     * dialog.
     */
    private class CheckScanTimeoutTask extends TimerTask{
        @Override
        public void run() {
            isScanTimeOut = true;
            scannerAdapter.cancel();
            // Dapatkan Handler dan lakukan operasi terkait UI.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ambil dialog progres.
                    ProgressDialogFragment fragment = FileScanTaskBase.super.getDialogFragment();

                    if( fragment != null )
                    {
                        fragment.dismiss();
                    }
                    else
                    {
                        // Jika instance dialog tidak tersedia, tutup secara paksa.
                        dismissAllDialog();
                    }
                    FileScanTaskBase.this.cancel(true);
                    // Tampilkan kotak dialog kesalahan time-out pemindaian.
                    createScanTimeoutDialogAndShow();
                }
            });
        }
    }

    /**
     * Called from the scan thread; each progress value goes through publishProgress, and UI
     * changes are posted to the handler.
     */
    private class ScanProgressListener implements GenericTaskProgressListener
    {
        @Override
        public void onProgressChanged(int value)
        {
            publishProgress(value);
        }

        @Override
        public void onPageCompleted()
        {
            publishProgress(100);
        }

        @Override
        public void onNotifyProcessAlive()
        {
            // Each alive ping pushes the watchdog deadline another 60 s forward, unless cancel()
            // has latched it stopped.
            scheduleCheckScanTimeoutTask();
        }

        @Override
        public void onNextPageStarted(final int fNumberOfCompleted)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The count passed in is pages already finished, so the page being read is one
                    // more; for example, 2 completed shows page 3.
                    ProgressDialogFragment fg = FileScanTaskBase.super.getDialogFragment();

                    if(fg instanceof ScanProgressDialogFragment)
                    {
                        ((ScanProgressDialogFragment)fg).setPagesReaded(fNumberOfCompleted+1);
                    }
                }
            });
        }

        @Override
        public void onAllOfPagesCompleted()
        {
            // No alive pings are expected while images are saved, so both timers are stopped here
            // to keep the watchdog from ending a healthy task.
            cancelCheckScanTimeoutTask();
            cancelCheckCancelTimeoutTask();

            // Tutup dialog pemindaian.
            final Fragment fragment = fm.findFragmentByTag(FMTAG_DIALOG_SCANNING);
            // The scanning dialog is swapped for a "saving image" dialog only if it is found by
            // tag; onPostExecute later dismisses the saving dialog.
            if( fragment != null ){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressDialogFragment)fragment).dismiss();
                        // Tampilkan kotak dialog "Menyimpan gambar".
                        saveImageDialogFragment = DialogFactory.createScanProcessingDialogWithCancel(context);
                        saveImageDialogFragment.show(fm, "fmtag.dialog.scan.save.image");
                    }
                });
            }
        }
    }

    /**
     * Called by onScanFinish only when totalResults is non-empty.
     */
    public abstract void startPreviewActivity();
}

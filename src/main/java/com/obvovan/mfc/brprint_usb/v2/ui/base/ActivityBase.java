/*
 * Base activity that routes fragment transactions through a pausable dialog manager, sets up NFC
 * listening and runs an optional background polling thread. onResume resumes the dialog handler
 * and may start the poller; onPause pauses the handler and stops the poller. setEnableUiPolling
 * toggles polling at runtime. New intents go first to fragments, then to local NFC handling, and
 * reach the default handling only if neither consumes them. A static time stamp shared by all
 * instances suppresses activity starts made within 200 ms of the last recorded one.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.NetworkSwitch;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.PreviewViewControlPanel;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFragmentManager;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.PauseHandler;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.mfc.handover.OnNewIntentListener;
import com.cardinalsolutions.android.arch.autowire.AndroidAutowire;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;

import java.util.List;

public class ActivityBase extends AppCompatActivity {

    /**
     * 新しく作成したフラグメントをつけるようにして
     * すべてのアクティビティはこのクラスを基底クラスにしてください。
     * アクティビティからDialogFragmentの表示停止を可能とするためです。
     */
    private final PauseHandler pauseHandler = new PauseHandler() {
        // Each message posted to this handler must carry a Runnable in obj; it is cast and run
        // here.
        @Override
        protected void processMessage(final Activity activity, final Message message) {
            ((Runnable) message.obj).run();
        }
    };

    /**
     * Uses super's manager because the override below returns this very field, which is still null
     * while it is being initialized.
     */
    private final FragmentManager fragmentManager = new DialogFragmentManager(super.getSupportFragmentManager(), pauseHandler);

    /**
     * AndroidAutowire stores this flag in the bundle in onSaveInstanceState and restores it in
     * onCreate.
     */
    @SaveInstance
    private boolean enableUiPolling = false;

    /**
     * The poller this activity currently owns; BadgeCheckThread.start stops the previous one
     * before replacing it.
     */
    private BadgeCheckThread badgeThread = null;

    @Override
    public FragmentManager getSupportFragmentManager() {
        return this.fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is installed, so this comes before
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        // Runtime failures here, such as a null action bar when the theme has none, are swallowed
        // so the activity still starts.
        try {
            // ヒント：HOMEボタンを非表示とする
            final ActionBar bar = getSupportActionBar();
            int options = bar.getDisplayOptions();
            options = options & ~ActionBar.DISPLAY_USE_LOGO;
            options = options & ~ActionBar.DISPLAY_SHOW_HOME;
            bar.setDisplayOptions(options);

            // 疑似進捗バーを非表示とする
            setSupportProgressBarIndeterminateVisibility(false);
        } catch (RuntimeException re) {
        }

        // NFC読込の設定を行う
        final FragmentManager fm = getSupportFragmentManager();
        // Looks the fragment up by tag first, so a recreated activity reuses the restored one
        // instead of adding a second.
        BBeamControlFragment bBeam = (BBeamControlFragment) fm.findFragmentByTag(BBeamControlFragment.FMTAG);
        if (bBeam == null) {
            bBeam = new BBeamControlFragment();
            bBeam.setNfcListenMode(BBeamControlFragmentBase.NfcListenMode.UrlOnly);
            fm.beginTransaction()
                    .add(bBeam, BBeamControlFragment.FMTAG)
                    .commit();
        }

        // A zero id means no layout annotation was found, and no content view is set here.
        int contentView = AndroidAutowire.getLayoutResourceByAnnotation(this, this, ActivityBase.class);
        if (contentView != 0) {
            this.setContentView(contentView);
        }
        AndroidAutowire.loadFieldsFromBundle(savedInstanceState, this, ActivityBase.class);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // Autowiring follows every layout change, whether it comes from onCreate or from a
        // subclass.
        AndroidAutowire.autowire(this, ActivityBase.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.pauseHandler.resume(this);

        NetworkSwitch.checkNetworkTransport(this, null);

        // Restarts the poller that onPause stopped, if polling is still allowed.
        if (isCanUiPolling()) {
            new BadgeCheckThread().start();
        }
    }

    /**
     * Jumps back to TopActivity and clears the activities above it. This happens only when the app
     * reports a device change from sharing, the call is not a scan order and the given activity is
     * not finishing.
     */
    public void returnTopActivity(Activity activity,boolean isScanOrder) {
        TheApp app = getApplicationContext();
        if (isScanOrder || !app.isDeviceChangedFromShare() || activity.isFinishing()) {
            return;
        }
        Intent newIntent = new Intent();
        newIntent.setClass(activity, TopActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(newIntent);
    }

    /**
     * トップ画面に戻る。強制的に戻さない処理を追加。
     *
     * @param activity       呼び出し元のアクティビティ
     * @param isScanOrder    trueなら戻らない
     * @param forceNotReturn trueなら戻らない
     */
    public void returnTopActivityShareTime(Activity activity, boolean isScanOrder, boolean forceNotReturn) {
        // Same as returnTopActivity, except that forceNotReturn set to true also keeps the caller
        // where it is.
        TheApp app = getApplicationContext();
        if (isScanOrder || !app.isDeviceChangedFromShare() || activity.isFinishing() || forceNotReturn) {
            return;
        }
        Intent newIntent = new Intent();
        newIntent.setClass(activity, TopActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(newIntent);
    }

    @Override
    public TheApp getApplicationContext() {
        // Narrows the return type to TheApp so callers need no cast; a null application fails the
        // precondition check.
        return Preconditions.checkNotNull((TheApp) super.getApplicationContext(), "getApplicationContext=null");
    }

    protected void failIntentArgument(String reason, Throwable exception) {
        TheApp.failIntentArgument(this, reason, exception);
    }

    protected void failIntentArgument(String reason) {
        failIntentArgument(reason, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseHandler.pause();

        // Stopping here confines polling to the foreground period; onResume starts a fresh thread.
        BadgeCheckThread oldThread = this.badgeThread;
        if (oldThread != null) {
            oldThread.stopSelf();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AndroidAutowire.saveFieldsToBundle(outState, this, ActivityBase.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        //return true;させると setIntentが呼ばれない
        if (!onNewIntentFragments(intent) && !onNewIntentLocal(intent)) {
            super.onNewIntent(intent);
        }else{
            try {
                // For a raw tag discovery, the BBeam fragment's flag decides whether to show the
                // unsupported-device dialog. If a dialog tagged NfcUnsupported is already present,
                // no second one is shown.
                if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)){
                        BBeamControlFragment bBeam = (BBeamControlFragment) getSupportFragmentManager().findFragmentByTag(BBeamControlFragment.FMTAG);
                    if (bBeam.isNfcUnsupportedBrotherDeviceFlag()){
                        AlertDialogFragment frag = DialogFactory.createNfcUnsupportedErrorDialog(this);
                            if (getSupportFragmentManager().findFragmentByTag("NfcUnsupported") != null)
                                frag.dismiss();
                            else
                                frag.show(Preconditions.checkNotNull(this.getSupportFragmentManager()), "NfcUnsupported");
                    }
                }
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Offers the intent to each attached fragment that implements OnNewIntentListener, in list
     * order; the first to return true ends the walk.
     */
    private boolean onNewIntentFragments(Intent intent) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return false;
        }

        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList == null) {
            return false;
        }

        for (Fragment fragment : fragmentList) {
            if (fragment instanceof OnNewIntentListener) {
                if (((OnNewIntentListener) fragment).onNewIntent(intent)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Consumes both NFC discovery actions. An NDEF discovery also hands an http or https data URI
     * to ACTION_VIEW; other schemes are dropped silently.
     */
    private boolean onNewIntentLocal(Intent intent) {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return true;
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                Intent intentbrowsable = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intentbrowsable);
            }
            return true;
        }

        return false;
    }

    /**
     * Disabling clears badgeThread and stops a live poller. Enabling starts a new poller only if
     * isCanUiPolling allows it, and that thread's start stops any older one.
     */
    public synchronized void setEnableUiPolling(boolean enableUiPolling) {
        this.enableUiPolling = enableUiPolling;

        final BadgeCheckThread thread = badgeThread;
        if (!enableUiPolling) {
            if (thread != null && thread.isAlive()) {
                badgeThread = null;
                thread.stopSelf();
            }
        } else if (isCanUiPolling()) {
            new BadgeCheckThread().start();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isCanUiPolling() {
        if (!enableUiPolling) return false;
        if (isFinishing()) return false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return false;
        return true;
    }

    /**
     * Poller that calls the function list's onUiPolling about every 10 seconds while the app
     * reports ready. It ends when polling is no longer allowed or the thread is interrupted.
     */
    private class BadgeCheckThread extends Thread implements Runnable {

        @Override
        public void run() {
            final long timeout = 1000 * 10;
            while (isCanUiPolling()) {
                if (isInterrupted()) {
                    break;
                }
                if (getApplicationContext().isReady()) {
                    getApplicationContext().getFuncList().onUiPolling();
                }

                // 10秒間
                synchronized (this) {
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        @Override
        public synchronized void start() {
            final BadgeCheckThread oldThread = badgeThread;
            if (oldThread != null) {
                oldThread.stopSelf();
            }

            badgeThread = this;
            super.start();
        }

        /**
         * Interrupts the thread and waits up to 100 ms for it to exit, so it may still be
         * finishing when this returns; a thread that is not alive is left alone.
         */
        public synchronized void stopSelf() {
            if (!isAlive()) return;

            interrupt();
            try {
                join(100);
            } catch (InterruptedException e) {
                // nop
            }
        }
    }


    private static final String TAG = "" + ActivityBase.class.getSimpleName();
    private static final Object lastStartActivityMillisLock = new Object();
    /**
     * Static, so the 200 ms guard spans every activity built on this class, not just one screen.
     */
    private static long lastStartActivityMillis = 0;
    /**
     * Lets the next isChattering check pass once; that check clears the flag without recording a
     * time.
     */
    private static boolean chatteringDisableOneTime = false;

    public static void setChatteringDisableOneTime(boolean b) {
        chatteringDisableOneTime = b;
    }

    // Guards against starting activities in quick succession (within 200 ms).
    public static boolean isChattering(boolean recordTime) {
        if (chatteringDisableOneTime) {
            chatteringDisableOneTime = false;
            return false;
        }

        synchronized (lastStartActivityMillisLock) {
            long newTime = System.currentTimeMillis();
            // diff must be positive, so a clock set backwards never blocks. E.g. a last start at
            // 1000 and now at 1150 gives 150, which is blocked; now at 1250 gives 250, which
            // passes.
            long diff = newTime - lastStartActivityMillis;
            if (diff > 0 && diff < 200) {
                Log.i(TAG, "chattering guard " + diff);
                return true;
            }

            // A blocked call never records, so the window runs from the last start that went
            // through; passing false only tests.
            if (recordTime) {
                lastStartActivityMillis = newTime;
            }
            return false;
        }
    }

    public static boolean isChattering() {
        return isChattering(false);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // A start inside the window is dropped silently, with no callback or result.
        if (!isChattering(true)) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    // Closes the preview control panel if it is visible.
    public boolean onClickDismissPanel() {
        // Returns true only when a visible panel was toggled closed, so callers can treat the
        // click as consumed; no panel, or a hidden one, yields false.
        final PreviewViewControlPanel previewViewControlPanel = (PreviewViewControlPanel) findViewById(R.id.ren_preview_view);
        boolean onClickIndicator = false;
        if (previewViewControlPanel != null) {
            if (previewViewControlPanel.isVisible()) {
                previewViewControlPanel.toggle();
                onClickIndicator = true;
            }
        }
        return onClickIndicator;
    }

    //6.0対応
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is examined, whatever the number of permissions; an empty array
        // calls neither hook.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(requestCode);
            } else {
                onPermissionDenied(requestCode);
            }
        }
    }

    /**
     * Empty hooks for subclasses to override per request code.
     */
    public void onPermissionDenied(int requestCode) {
    }

    public void onPermissionGranted(int requestCode) {
    }
}

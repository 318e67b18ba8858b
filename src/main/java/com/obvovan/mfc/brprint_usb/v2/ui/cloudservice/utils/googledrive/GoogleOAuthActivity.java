/*
 * Hosts the browser sign-in. On its first resume it opens the consent URL in a Custom Tab. When
 * the redirect comes back as a new intent, it exchanges the code on a background HandlerThread and
 * finishes with a result code: RESULT_OK on success, -10 for NETWORK_ERROR, and RESULT_CANCELED
 * otherwise. Two flags steer onResume: mAuthorizationStarted, which survives recreation, records
 * that the tab was opened, and mAuthorizationHandled records that the redirect was used. Resuming
 * after the tab without redirect data counts as a cancel.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFragmentManager;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.PauseHandler;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleOAuthActivity extends FragmentActivity {

    /**
     * Names the prefs file GoogleOAuth2Util uses. Because it is built from the simple class name,
     * renaming this class changes the file name, and tokens stored under the old name are no
     * longer found.
     */
    public static final String GOOGLEDRIVE_SHRED_PREFS =
            "google_pref" + GoogleOAuthActivity.class.getSimpleName();

    public static final List<String> SCOPES =
            Collections.unmodifiableList(Arrays.asList(
                    "https://www.googleapis.com/auth/cloudprint",
                    "https://www.googleapis.com/auth/gmail.readonly",
                    "https://www.googleapis.com/auth/drive.readonly",
                    "https://www.googleapis.com/auth/userinfo.email",
                    "https://www.googleapis.com/auth/userinfo.profile"
                    ));

    /**
     * Created here but started only in handleAuthorizationComplete. onDestroy quits its looper
     * only if the thread is alive.
     */
    private HandlerThread mHandlerThread = new HandlerThread("OAUTH");
    private ProgressDialogFragment mDialog = null;
    /**
     * Each message this handler delivers carries a Runnable, which is run as is. The handler is
     * resumed and paused together with the activity.
     */
    private final PauseHandler pauseHandler = new PauseHandler() {
        @Override
        protected void processMessage(Activity activity, Message message) {
            ((Runnable) message.obj).run();
        }
    };
    /**
     * Must call super.getSupportFragmentManager(), because the override below returns this very
     * field, which is still null while fields are being initialized.
     */
    private final FragmentManager fragmentManager
            = new DialogFragmentManager(super.getSupportFragmentManager(), pauseHandler);

    private boolean mAuthorizationStarted = false;
    private boolean mAuthorizationHandled = false;

    @Override
    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Locks phones to portrait; this is skipped on tablets and on API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && !getResources().getBoolean(R.bool.tablet_flag)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Restores only the started flag, so a recreated activity does not open the Custom Tab
        // again.
        if (savedInstance != null) {
            extractState(savedInstance);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pauseHandler.resume(this);

        if (!mAuthorizationStarted) {
            startOAuth2CustomTab();
            mAuthorizationStarted = true;
        } else if (!mAuthorizationHandled) {
            // the intent should contain the redirect URI
            if (getIntent() != null && getIntent().getData() != null) {
                // Set before the exchange starts, so a later resume does not send the same code a
                // second time.
                mAuthorizationHandled = true;
                handleAuthorizationComplete();
            } else {
                // Returned here without redirect data, for example because the user closed the
                // tab, so the activity finishes as canceled.
                handleAuthorizationCanceled();
            }
        }
    }

    /**
     * Keeps the intent carrying the redirect URI so that onResume() can handle it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would keep returning the launch intent, which has no
        // redirect URI, and onResume would treat the return as a cancel.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // mAuthorizationHandled is not saved; only the started flag is restored by extractState.
        state.putBoolean("authStarted", mAuthorizationStarted);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseHandler.pause();
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        // getLooper() is called only on a started thread; a thread that was never started has no
        // looper to quit.
        if(mHandlerThread.isAlive()) {
            mHandlerThread.getLooper().quit();
        }
    }

    private void startOAuth2CustomTab() {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(GoogleOAuth2Util.createOAuth2Uri(this)));
    }

    private void handleAuthorizationComplete() {

        mDialog = DialogFactory.createCloudserviceSignInProgressNoCancel(this);
        mDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()),
                Preconditions.checkNotNull("googleoatuactivity.progress.tag"));

        // Request the token on a background thread
        if(!mHandlerThread.isAlive()) {
            // A Java thread can be started only once, so a thread that has ended is replaced with
            // a new one.
            mHandlerThread = new HandlerThread("OAUTH");
            mHandlerThread.start();
        }
        // The GoogleOAuth2Util calls make blocking network requests, so they run on this looper
        // instead of the main thread.
        new Handler(mHandlerThread.getLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GoogleOAuth2Util.verifyOAuthResponseUri(
                                    GoogleOAuthActivity.this, getIntent().getData());
                            GoogleOAuth2Util.requestOAuth2TokenInfo(
                                    GoogleOAuthActivity.this, getIntent().getDataString());
                            // The code passed to setResult before finish() is what the launching
                            // activity receives.
                            setResult(Activity.RESULT_OK);
                        } catch (AuthorizationException e) {
                            e.printStackTrace();
                            if (AuthorizationException.GeneralErrors.NETWORK_ERROR.equals(e)) {
                                // The custom result code -10 is set only for NETWORK_ERROR, so
                                // callers can tell network failures apart from other failures.
                                setResult(-10);
                            } else if (AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.equals(e)) {
                                setResult(Activity.RESULT_CANCELED);
                            } else {
                                setResult(Activity.RESULT_CANCELED);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setResult(Activity.RESULT_CANCELED);
                        } finally {
                            if (mDialog != null && mDialog.getShowsDialog()) {
                                mDialog.dismiss();
                                mDialog = null;
                            }
                            // Runs after success and after every failure, so the activity always
                            // closes once the exchange ends.
                            finishSafty();
                        }
                    }
                }
        );
    }

    private void handleAuthorizationCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finishSafty();
    }

    public static Intent createResponseHandlingIntent(Context context, Uri responseUri) {
        Intent intent = createBaseIntent(context);
        intent.setData(responseUri);
        // SINGLE_TOP together with CLEAR_TOP brings back the existing instance and hands it this
        // intent through onNewIntent, instead of creating a second instance, and it clears
        // activities above it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private static Intent createBaseIntent(Context context) {
        return new Intent(context, GoogleOAuthActivity.class);
    }

    private void extractState(Bundle savedInstance) {
        if (savedInstance == null) {
            finishSafty();
        } else {
            mAuthorizationStarted = savedInstance.getBoolean("authStarted", false);
        }
    }

    private void finishSafty() {
        // Returns early when finish() has already been called.
        if (isFinishing()) {
            return;
        }
        finish();
    }
}

/*
 * Shows a splash screen at startup. Until the EULA is agreed, it sends the user to EulaActivity.
 * After agreement it runs SplashTask, which waits for the application to become ready and keeps
 * the splash up for at least one second. On success, onPostExecute opens TopActivity and finishes
 * this activity; any failure or false result just finishes it. onActivityResult re-checks
 * agreement when the EULA screen returns, and pressing back cancels the task held in the task
 * field.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;

@AndroidLayout(2131361884)
public class SplashActivity extends ActivityBase {

    private static final String TAG = "" + SplashActivity.class.getSimpleName();

    private class SplashTask extends AsyncTaskWithTPE<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            // A task cancelled before it starts returns false without waiting for readiness or the
            // splash delay.
            if (isCancelled()) {
                return false;
            }
            // The timestamp is taken before waitForReady, so the one-second minimum includes the
            // readiness wait. If readiness takes 300 ms, waitForSplash waits only the remaining
            // 700 ms; if it takes 1500 ms, it returns at once.
            final long start = System.currentTimeMillis();
            try {
                getApplicationContext().waitForReady();

                waitForSplash(start, 1000);
                return true;
            } catch (InterruptedException e) {
                return false;
            } catch (Throwable e) {
                // Any other error goes to TheApp.failThrowable and also yields false.
                TheApp.failThrowable(TAG, e);
                return false;
            }
        }

        // Keeps the splash visible until at least `time` ms have passed since `start`.
        private void waitForSplash(final long start, final long time) throws InterruptedException {
            // wait can return before dt has elapsed, so the remaining time is recomputed on each
            // pass until it reaches zero or below.
            for (;;) {
                final long dt = time - (System.currentTimeMillis() - start);
                if (dt <= 0) {
                    return;
                }
                synchronized (this) {
                    wait(dt);
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // Opening TopActivity is skipped when the activity is already finishing, so the top
            // screen does not appear over a splash that is closing.
            if (Boolean.TRUE.equals(result) && !isFinishing()) {
                final Intent intent;
                intent = new Intent(SplashActivity.this, TopActivity.class);
                setChatteringDisableOneTime(true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Asynchronous task running on a separate thread.
     */
    private AsyncTaskWithTPE<?, ?, ?> task = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // When this boolean resource is false, the screen is locked to portrait.
        if (!getResources().getBoolean(2130968584)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        checkGoogleOAuthInfoVersion();

        startSplash();
    }

    @SuppressWarnings("PMD.AvoidCatchingThrowable")
    private void checkGoogleOAuthInfoVersion() {
        try {
            final TheApp app = getApplicationContext();
            // When the app reports updated OAuth info, the stored Google OAuth2 token info is
            // cleared and the flag is reset through setGoogleOAuthInfoUpdated. Any exception is
            // swallowed so startup continues.
            if (app.isGoogleOAuthInfoUpdated()) {
                GoogleOAuth2Util.clearOAuth2TokenInfo(app);
                app.setGoogleOAuthInfoUpdated();
            }
        } catch (Throwable e) {
        }
    }

    private void startSplash() {
        // Without agreement, EulaActivity is started with request code 2 and the task is not run.
        // onActivityResult calls this method again, and it runs the task once agreement is
        // recorded.
        if (!isEulaAgreed()) {
            final Intent intent = new Intent(this, EulaActivity.class);
            setChatteringDisableOneTime(true);
            startActivityForResult(intent, 2);

        } else {
            task = new SplashTask().execute();
        }
    }

    private boolean isEulaAgreed() {
        try {
            final TheApp app = getApplicationContext();
            return app.isEulaAgreed();
        } catch (Throwable t) {
            TheApp.failThrowable(TAG, t);
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 2:
                // Returning from the EULA screen without agreeing finishes the splash.
                if (!isEulaAgreed()) {
                    finish();
                } else {
                    startSplash();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        // Returning false keeps any panel menu from being shown.
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Cancel the running task
        if (task != null) {
            task.cancel(true);
        }
    }

    public void onClickDisplay(final View source) {
        // Intentionally does nothing.
    }
}

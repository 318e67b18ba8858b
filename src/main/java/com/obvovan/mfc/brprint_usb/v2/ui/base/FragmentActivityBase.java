/*
 * Only on API level 23 (M), getSupportFragmentManager returns a DialogFragmentManager that wraps
 * the real manager with a PauseHandler. onPause pauses that handler and onResume resumes it with
 * this activity. Each message it processes is run as the Runnable held in msg.obj, so msg.obj must
 * be a Runnable. Other API levels get the plain support fragment manager.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.app.Activity;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFragmentManager;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.PauseHandler;

public class FragmentActivityBase extends AppCompatActivity {

    private final PauseHandler pauseHandler = new PauseHandler() {
        @Override
        protected void processMessage(Activity activity, Message msg) {
            ((Runnable) msg.obj).run();
        }
    };
    /**
     * Built from super's manager rather than the overridden method, so the wrapper holds the real
     * manager and not itself.
     */
    private final FragmentManager fragmentManager = new DialogFragmentManager(super.getSupportFragmentManager(), pauseHandler);

    @Override
    public FragmentManager getSupportFragmentManager() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) return fragmentManager;

        return super.getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) pauseHandler.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) pauseHandler.pause();
    }
}

/*
 * Defers show and dismiss through a PauseHandler when the fragment manager is a
 * DialogFragmentManager, so both travel as Runnables inside messages instead of running at once.
 * Any other manager gets the normal DialogFragment behaviour. show remembers the wrapper so that
 * dismiss can still reach its handler after the fragment has lost its activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.generic.Log;

public class DialogFragmentBase extends DialogFragment {

    private static final String TAG = DialogFragmentBase.class.getSimpleName() + "";

    private DialogFragmentManager fm = null;

    protected static final Handler HANLDER = new Handler();

    @Override
    public void show(final FragmentManager manager, final String tag) {

        Log.d(TAG, "show() " + tag);

        if ((manager instanceof DialogFragmentManager) == false) {
            Log.w(TAG, "show() fragmentmanager not DialogFragmentManager");
            super.show(manager, tag);
            return;
        }
        // Kept for dismiss, which needs the handler when getActivity returns null.
        this.fm = (DialogFragmentManager) manager;

        final PauseHandler pauseHandler = fm.getPauseHandler();

        // Message code 1 with the Runnable in obj; what happens to it is up to the PauseHandler
        // subclass's processMessage, and while paused it is buffered until resume.
        final Message message = new Message();
        message.what = 1;
        message.obj = new Runnable() {
            @Override
            public void run() {
                DialogFragmentBase.super.show(manager, tag);
            }
        };
        pauseHandler.sendMessage(message);
    }

    @Override
    public void dismiss() {

        Log.d(TAG, "dismiss() " + getTag());

        final FragmentActivity activity = getActivity();
        final FragmentManager manager;
        // The activity's manager is preferred; without an activity the wrapper saved by show is
        // used, and if show never saw one this is null and takes the direct path.
        if(activity != null){
            manager = activity.getSupportFragmentManager();
        }else{
            manager = this.fm;
        }

        if ((manager instanceof DialogFragmentManager) == false) {
            Log.w(TAG, "dismiss() fragmentmanager not DialogFragmentManager");
            // Runtime exceptions from a direct dismiss are logged and ignored.
            try{
                super.dismiss();
            }catch(RuntimeException e){
                Log.w(TAG, "dismiss() some error. skipped.", e);
            }
            return;
        }

        final PauseHandler pauseHandler = ((DialogFragmentManager) manager).getPauseHandler();

        final Message message = new Message();
        message.what = 1;
        message.obj = new Runnable() {
            @Override
            public void run() {
                DialogFragmentBase.super.dismiss();
            }
        };
        pauseHandler.sendMessage(message);
    }
}

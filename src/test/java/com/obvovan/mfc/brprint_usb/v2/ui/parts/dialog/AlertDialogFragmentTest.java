/*
 * Checks that AlertDialogFragment reports a button press to the activity that hosts it. The host
 * implements the fragment's click and dismiss listener interfaces and records each call together
 * with the fragment's tag. The test expects a click carrying the pressed button's code and then a
 * dismiss, in that order.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlertDialogFragmentTest {

    /**
     * No listener is passed to the builder; the events reach these methods through the activity,
     * which implements both interfaces.
     */
    public static class HostActivity extends FragmentActivity
            implements AlertDialogFragment.OnClickListener, AlertDialogFragment.OnDismissListener {
        /**
         * Each entry is "click tag which" or "dismiss tag", kept in call order so the assertion
         * checks both content and sequence.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onClick(AlertDialogFragment dialog, int which) {
            events.add("click " + dialog.getTag() + " " + which);
        }

        @Override
        public void onDismiss(AlertDialogFragment dialog) {
            events.add("dismiss " + dialog.getTag());
        }
    }

    @Test
    public void buttonReachesHostListenerWithTag() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        AlertDialogFragment fragment = new AlertDialogFragment.Builder(activity)
                .setTitle("title")
                .setMessage("message")
                .setPositiveButton("yes")
                .setNegativeButton("no")
                .createDialog();
        fragment.show(activity.getSupportFragmentManager(), "dialog_tag");
        // executePendingTransactions applies show() at once, so getDialog() is non-null on the
        // next line.
        activity.getSupportFragmentManager().executePendingTransactions();

        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs what the click left queued there, such as the dismiss
        // callback, before the events are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("click dialog_tag " + DialogInterface.BUTTON_NEGATIVE, "dismiss dialog_tag"),
                activity.events);
    }
}

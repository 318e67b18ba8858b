/*
 * Keeps a progress dialog's settings in a Bundle so the dialog can be rebuilt with the same state.
 * Each setter on the inner dialog applies its change and also records it under its own key.
 * commitArguments replays those keys onto a new dialog. The fragment passes its arguments bundle
 * to that dialog, so later setter calls land in the arguments too. Builder fills a bundle through
 * the same setters and hands it to a new fragment. Progress updates and the switch to horizontal
 * style are posted through the DialogFragmentManager's PauseHandler, and cancel and dismiss events
 * are passed on to any fragment or activity that implements the matching listener.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.FragmentUtil;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;

import java.text.NumberFormat;

/**
 * Dialog fragment holding a ProgressDialog whose settings are kept in the
 * fragment arguments, so the dialog can be recreated with the same state.
 * This uses {@linkplain android.app.ProgressDialog#setProgressStyle(int)}
 */
public class ProgressDialogFragment extends DialogFragmentBase {

    /**
     * Called for each attached fragment, and then the activity, that implements it when the dialog
     * is cancelled.
     */
    public interface OnCancelListener {
        void onCancel(ProgressDialogFragment dialog);
    }

    /**
     * Called for each attached fragment, and then the activity, that implements it when the dialog
     * is dismissed.
     */
    public interface OnDismissListener {
        void onDismiss(ProgressDialogFragment dialog);
    }

    private static final String TAG = ""
            + ProgressDialogFragment.class.getSimpleName();

    /**
     * Builds the same string as MyProgressDialog's title id key, because adding a Class to a
     * String uses its toString just as String.valueOf does, so callers can set a title resource id
     * in the arguments directly.
     */
    public static final String TITLE_ID = "args." + String.valueOf(MyProgressDialog.class) + ".title.id";

    /**
     * Returns check unless it is null. It is nested in onCreateDialog to choose the first non-null
     * bundle.
     */
    protected static <T> T has(T check, T defaults) {
        return check == null ? defaults : check;
    }

    protected static class MyProgressDialog extends ProgressDialog {

        /**
         * Every key starts with this prefix, so these settings stay apart from other entries that
         * share the same arguments or saved-state bundle.
         */
        private static final String ARGS_PREFIX = "args."
                + MyProgressDialog.class + ".";

        private static final String ARGS_SET_INDETERMINATE = ARGS_PREFIX
                + "setIndeterminate";

        private static final String ARGS_SET_MAX = ARGS_PREFIX
                + "setMax";

        private static final String ARGS_SET_MESSAGE = ARGS_PREFIX
                + "setMessage";

        private static final String ARGS_SET_MESSAGE_ID = ARGS_PREFIX
                + "setMessage.id";

        private static final String ARGS_SET_PROGRESS = ARGS_PREFIX
                + "setProgress";

        private static final String ARGS_SET_PROGRESS_NUMBER_FORMAT_1 = ARGS_PREFIX
                + "setProgressNumberFormat.1";

        private static final String ARGS_SET_PROGRESS_NUMBER_FORMAT_2 = ARGS_PREFIX
                + "setProgressNumberFormat.2";

        private static final String ARGS_SET_PROGRESS_STYLE = ARGS_PREFIX
                + "setProgressStyle";

        private static final String ARGS_SET_SECONDARY_PROGRESS = ARGS_PREFIX
                + "setSecondaryProgress";

        private static final String ARGS_SET_NEGATIVE_TEXT = ARGS_PREFIX
                + "setNegativeText";

        private static final String ARGS_INHERIT_TITLE = ARGS_PREFIX
                + "title";

        private static final String ARGS_INHERIT_TITLE_ID = ARGS_PREFIX
                + "title.id";

        private static final String ARGS_INHERIT_SET_ICON = ARGS_PREFIX
                + "setIcon";

        private static final String ARGS_INHERIT_CANCELABLE = ARGS_PREFIX
                + "setCancelable";

        private static final String ARGS_OPT_DISABLE_HORIZONTAL_STYLE = ARGS_PREFIX
                + "disableHorizontalStyle";

        /**
         * Receives every recorded setting. When built by the fragment, this is the fragment's own
         * arguments bundle, so changes made here outlive the dialog.
         */
        private final Bundle args;

        public Bundle getArgs() {
            return args;
        }

        /**
         * args is assigned before commitArguments runs, because the setters it calls write back
         * into args. Replaying a key stores the same value again, so the bundle is unchanged.
         */
        public MyProgressDialog(Context context, Bundle args) {
            super(context);
            this.args = args;
            commitArguments(context, args);
        }

        public MyProgressDialog(Context context) {
            this(context, new Bundle());
        }

        /**
         * Order matters here. The title id is applied after the title text and the message id
         * after the message text, so the id wins when both are stored. The style is set before max
         * and progress, so a bundle switched to horizontal starts with those values shown. A
         * subclass may override this, and the override runs from the constructor.
         */
        public MyProgressDialog commitArguments(Context ctx, Bundle args) {
            if (args.containsKey(ARGS_INHERIT_TITLE))
                setTitle(args.getCharSequence(ARGS_INHERIT_TITLE));
            if (args.containsKey(ARGS_INHERIT_TITLE_ID))
                setTitle(args.getInt(ARGS_INHERIT_TITLE_ID));
            if (args.containsKey(ARGS_SET_MESSAGE))
                setMessage(args.getCharSequence(ARGS_SET_MESSAGE));
            // The message id is turned into text here, and setMessage(CharSequence) then also
            // records that text under the message key.
            if (args.containsKey(ARGS_SET_MESSAGE_ID))
                setMessage(getContext().getResources().getString(args.getInt(ARGS_SET_MESSAGE_ID)));
            if (args.containsKey(ARGS_INHERIT_CANCELABLE))
                setCancelable(args.getBoolean(ARGS_INHERIT_CANCELABLE));

            if (args.containsKey(ARGS_SET_PROGRESS_NUMBER_FORMAT_1))
                setProgressNumberFormat(args
                        .getString(ARGS_SET_PROGRESS_NUMBER_FORMAT_1));
            if (args.containsKey(ARGS_SET_PROGRESS_NUMBER_FORMAT_2))
                setProgressPercentFormat((NumberFormat) args
                        .getSerializable(ARGS_SET_PROGRESS_NUMBER_FORMAT_2));
            if (args.containsKey(ARGS_SET_PROGRESS_STYLE))
                setProgressStyle(args.getInt(ARGS_SET_PROGRESS_STYLE));

            if (args.containsKey(ARGS_SET_INDETERMINATE))
                setIndeterminate(args.getBoolean(ARGS_SET_INDETERMINATE));
            if (args.containsKey(ARGS_SET_MAX)) {
                setMax(args.getInt(ARGS_SET_MAX));
            }

            if (args.containsKey(ARGS_SET_PROGRESS))
                setProgress(args.getInt(ARGS_SET_PROGRESS));
            if (args.containsKey(ARGS_SET_SECONDARY_PROGRESS))
                setSecondaryProgress(args.getInt(ARGS_SET_SECONDARY_PROGRESS));

            if (args.containsKey(ARGS_INHERIT_SET_ICON))
                setIcon(args.getInt(ARGS_INHERIT_SET_ICON));
            // The button is added only when a negative-text entry exists. Pressing it calls
            // cancel(), which reaches the cancel listener that onCreateDialog installs.
            if (args.containsKey(ARGS_SET_NEGATIVE_TEXT)) {
                setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(2131624056), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                });
            }

            return this;
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
            super.setIndeterminate(indeterminate);
            args.putBoolean(ARGS_SET_INDETERMINATE, indeterminate);
        }

        /**
         * Drawables are only passed on and are not put in args, so a rebuilt dialog does not get
         * them back.
         */
        @Override
        public void setIndeterminateDrawable(
                android.graphics.drawable.Drawable d) {
            super.setIndeterminateDrawable(d);
        }

        @Override
        public void setMax(int max) {
            super.setMax(max);
            args.putInt(ARGS_SET_MAX, max);
        }

        @Override
        public void setMessage(CharSequence message) {
            super.setMessage(message);
            args.putCharSequence(ARGS_SET_MESSAGE, message);
        }

        /**
         * Only records the id and leaves the current message as it is. The id becomes text the
         * next time commitArguments runs on this bundle.
         */
        public void setMessage(int resid) {
            args.putInt(ARGS_SET_MESSAGE_ID, resid);
        }

        @Override
        public void setProgress(int value) {
            super.setProgress(value);
            args.putInt(ARGS_SET_PROGRESS, value);
        }

        @Override
        public void setProgressDrawable(
                android.graphics.drawable.Drawable d) {
            super.setProgressDrawable(d);

        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void setProgressNumberFormat(String format) {
            super.setProgressNumberFormat(format);
            args.putString(ARGS_SET_PROGRESS_NUMBER_FORMAT_1, format);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void setProgressPercentFormat(NumberFormat format) {
            super.setProgressPercentFormat(format);
            args.putSerializable(ARGS_SET_PROGRESS_NUMBER_FORMAT_2, format);
        }

        @Override
        public void setProgressStyle(int style) {
            super.setProgressStyle(style);
            args.putInt(ARGS_SET_PROGRESS_STYLE, style);
        }

        @Override
        public void setSecondaryProgress(int secondaryProgress) {
            super.setSecondaryProgress(secondaryProgress);
            args.putInt(ARGS_SET_SECONDARY_PROGRESS, secondaryProgress);
        }

        @Override
        public void setIcon(int resId) {
            super.setIcon(resId);
            args.putInt(ARGS_INHERIT_SET_ICON, resId);
        }

        @Override
        public void setTitle(CharSequence title) {
            super.setTitle(title);
            args.putCharSequence(ARGS_INHERIT_TITLE, title);
        }

        @Override
        public void setTitle(int titleId) {
            super.setTitle(titleId);
            args.putInt(ARGS_INHERIT_TITLE_ID, titleId);
        }

        @Override
        public void setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            args.putBoolean(ARGS_INHERIT_CANCELABLE, cancelable);
        }

        /**
         * Only stored. changeHorizontalStyle reads it and skips the style switch when it is true.
         */
        public void setDisableHorizontalStyle(boolean disableHorizontalStyle) {
            args.putBoolean(ARGS_OPT_DISABLE_HORIZONTAL_STYLE, disableHorizontalStyle);
        }

        /**
         * A negative id removes the entry, so commitArguments adds no cancel button. Zero or more
         * stores the id and enables the button.
         */
        public void setNegativeButton(int titleId) {
            if (titleId < 0) {
                args.remove(ARGS_SET_NEGATIVE_TEXT);
            } else {
                args.putInt(ARGS_SET_NEGATIVE_TEXT, titleId);
            }
        }

    }

    /**
     * Set when the dialog is created and cleared in onDestroy. Posted progress updates check it
     * for null.
     */
    private ProgressDialog dialog;

    private FragmentManager fm = null;

    /**
     * Set by dismiss(). A queued horizontal-style switch checks it so that a dialog that is
     * already dismissed is not shown again.
     */
    @SaveInstance
    private boolean trueIfDissmissed = false;

    @Override
    public ProgressDialog getDialog() {
        return this.dialog;
    }

    protected void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * this is constructor
     */
    public ProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws if the fragment is not attached to an activity.
        Context ctx = Preconditions.checkNotNull(getActivity());
        // Uses the arguments first, then the saved state, then an empty bundle. Saved state
        // matters only when no arguments were set. onSaveInstanceState copies all dialog settings
        // into it for that case.
        Bundle args = has(getArguments(), has(savedInstanceState, new Bundle()));
        ProgressDialog dialog = createDialog(ctx, args);

        //NOTE: set for dismiss
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);

        //NOTE: not canceled by touch outside
        dialog.setCanceledOnTouchOutside(false);
        // Copies the stored cancelable flag to the fragment as well, so the fragment and the
        // dialog agree.
        if (args.containsKey(MyProgressDialog.ARGS_INHERIT_CANCELABLE))
            setCancelable(args.getBoolean(MyProgressDialog.ARGS_INHERIT_CANCELABLE));

        setDialog(dialog);

        return dialog;
    }

    /**
     * Overridden by subclasses to supply a dialog type that applies extra keys from the same
     * bundle.
     */
    protected ProgressDialog createDialog(Context ctx, Bundle args) {
        return new MyProgressDialog(ctx, args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        setDialog(null);
    }

    /**
     * Copies every recorded setting into the saved state. After recreation, onCreateDialog reads
     * it when no arguments exist.
     */
    @Override
    public void onSaveInstanceState(Bundle output) {
        super.onSaveInstanceState(output);

        MyProgressDialog pd = (MyProgressDialog) getDialog();
        if (output == null || pd == null) return;

        output.putAll(pd.getArgs());
    }

    /**
     * Does nothing when the arguments turn off the horizontal switch. Otherwise it rebuilds this
     * fragment under its own tag with the given progress and max.
     */
    public void changeHorizontalStyle(final FragmentManager fm, final int firstProgress, final int max) {
        Bundle args = getArguments();
        final String tag = getTag();
        if (!args.getBoolean(MyProgressDialog.ARGS_OPT_DISABLE_HORIZONTAL_STYLE, false)) {
            Log.d(TAG, "changeHorizontalStyle tag=" + tag + " max=" + max);
            dismiss2((DialogFragmentManager) fm, firstProgress, max, tag);
        }
    }

    /**
     * Removes this fragment and shows it again in horizontal style, unless it was dismissed.
     */
    private void dismiss2(final DialogFragmentManager supportFragmentManager, final int firstProgress, final int max, final String tag) {
        Log.d(TAG, "dismiss2() " + this.getTag());

        // The switch is sent as message 1 carrying a Runnable through the manager's PauseHandler,
        // and the Runnable runs when that handler processes the message.
        PauseHandler ph = supportFragmentManager.getPauseHandler();
        Message ms = new Message();
        ms.what = 1;
        ms.obj = new Runnable() {
            public void run() {
                synchronized (this) {
                    // Stops here once dismiss() has run, so a dialog the user or caller has closed
                    // does not come back.
                    if (trueIfDissmissed) return;

                    final Bundle args = getArguments();
                    try {
                        supportFragmentManager.beginTransaction().remove(ProgressDialogFragment.this).commit();
                    } catch (Throwable t) {
                        // A failed removal is reported, and the fragment is still shown again
                        // below.
                        TheApp.failThrowable(TAG, t);
                    }

                    // The new style, first progress and max are written into the arguments before
                    // show(). The next onCreateDialog replays them, so the new dialog opens
                    // horizontal, for example at 0 of 10 when called with 0 and 10.
                    args.putInt(MyProgressDialog.ARGS_SET_PROGRESS_STYLE, ProgressDialog.STYLE_HORIZONTAL);
                    args.putInt(MyProgressDialog.ARGS_SET_PROGRESS, firstProgress);
                    args.putInt(MyProgressDialog.ARGS_SET_MAX, max);
                    show(supportFragmentManager, tag);
                }
            }
        };
        ph.sendMessage(ms);
    }

    @Override
    public void dismiss() {
        // The flag is set before super.dismiss() so that a switch queued later sees it.
        synchronized (this) {
            this.trueIfDissmissed = true;
            super.dismiss();
        }
    }

    /**
     * Posts the update through the PauseHandler instead of setting it now. If the activity is gone
     * or its manager is not a DialogFragmentManager, the update is logged and dropped. The
     * dialog's setProgress also records the value in the arguments, so a rebuilt dialog keeps it.
     */
    public void setProgress(final int progress) {
        final String tag = getTag();
        FragmentActivity a = super.getActivity();
        FragmentManager inputFm = a == null ? null : a.getSupportFragmentManager();
        Log.d(TAG, "setProgress() " + tag);

        if (!(inputFm instanceof DialogFragmentManager)) {
            Log.w(TAG, "show() fragmentmanager not DialogFragmentManager");
            return;
        } else {
            fm = (DialogFragmentManager) inputFm;
        }
        DialogFragmentManager dialogFragmentManager = (DialogFragmentManager) inputFm;
        PauseHandler ph = dialogFragmentManager.getPauseHandler();
        Message ms = new Message();
        ms.what = 1;
        ms.obj = new Runnable() {
            public void run() {
                // The dialog is read when the message runs, not when it is posted, so an update
                // that arrives after onDestroy does nothing.
                ProgressDialog dialog = getDialog();
                if (dialog != null) {
                    dialog.setProgress(progress);
                }
            }
        };
        ph.sendMessage(ms);
    }

    /**
     * Does not call DialogFragmentManager.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // When detached, the event goes no further than DialogFragment's own handling.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Fragments visited by FragmentUtil.foreach are told first and the activity last, and only
        // those that implement OnCancelListener are called.
        FragmentUtil.foreach(activity, new FragmentUtil.FragmentRunnable() {
            @Override
            public void run(Fragment fragment) {
                tryCallOnCancel(fragment);
            }
        });
        tryCallOnCancel(activity);
    }

    private void tryCallOnCancel(Object candidate) {
        if (candidate instanceof OnCancelListener) {
            ((OnCancelListener) candidate).onCancel(ProgressDialogFragment.this);
        }
    }

    /**
     * Does not call DialogFragmentManager.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Same order as onCancel: the fragments first, then the activity, and only those that
        // implement OnDismissListener.
        FragmentUtil.foreach(activity, new FragmentUtil.FragmentRunnable() {
            @Override
            public void run(Fragment fragment) {
                tryCallOnDismiss(fragment);
            }
        });
        tryCallOnDismiss(activity);
    }

    private void tryCallOnDismiss(Object candidate) {
        if (candidate instanceof OnDismissListener) {
            ((OnDismissListener) candidate).onDismiss(ProgressDialogFragment.this);
        }
    }

    /**
     * A real ProgressDialog used only to fill a bundle through the recording setters. It is never
     * shown, and createDialog hands its bundle to a new fragment as arguments.
     */
    public static class Builder extends MyProgressDialog {

        public Builder(Context context) {
            super(context);
            // Every built dialog gets a cancel button unless a caller removes it with a negative
            // id.
            setNegativeButton(2131624056);
            // Hook that runs inside the constructor. A subclass override therefore runs before
            // that subclass's own field initializers and constructor body.
            prepare();
        }

        public void prepare() {
        }

        public ProgressDialogFragment createDialog() {
            ProgressDialogFragment ret = new ProgressDialogFragment();
            ret.setArguments(getArgs());
            return ret;
        }

    }

}

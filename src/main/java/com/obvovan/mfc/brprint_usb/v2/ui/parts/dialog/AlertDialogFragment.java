/*
 * Builds an AlertDialog from texts kept in the fragment arguments, so a dialog recreated by the
 * framework gets the same title, message, buttons and items. Builder gathers the texts in a
 * Bundle, createDialog copies it into a new fragment, and onCreateDialog reads it back. No
 * listener is stored. At each click, cancel or dismiss, notifyListeners offers the event to the
 * fragments FragmentUtil.foreach hands over and then to the activity. Each candidate reacts only
 * if it implements the matching interface, and receivers tell dialogs apart by tag.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.FragmentUtil;

/**
 * Alert dialog whose texts are kept in the fragment arguments, so it is recreated with the same
 * content. Button and item clicks, cancel and dismiss are reported to every fragment of the
 * activity and to the activity itself that implement the listener; they tell dialogs apart by
 * getTag().
 */
public class AlertDialogFragment extends DialogFragmentBase {

    /**
     * which is a DialogInterface BUTTON_ constant for a button, or the tapped item's index in a
     * list dialog.
     */
    public interface OnClickListener {
        void onClick(AlertDialogFragment dialog, int which);
    }

    /**
     * A cancelled dialog is also dismissed, so OnDismissListener receivers hear about it after
     * this one.
     */
    public interface OnCancelListener {
        void onCancel(AlertDialogFragment dialog);
    }

    public interface OnDismissListener {
        void onDismiss(AlertDialogFragment dialog);
    }

    /**
     * Bundle keys. A part is added to the dialog only when its key is present, so a button never
     * set is left out.
     */
    private static final String ARGS_TITLE = "args.title";
    private static final String ARGS_MESSAGE = "args.message";
    private static final String ARGS_POSITIVE = "args.positive";
    private static final String ARGS_NEGATIVE = "args.negative";
    private static final String ARGS_NEUTRAL = "args.neutral";
    private static final String ARGS_ITEMS = "args.items";

    /**
     * Resource ids are read as text when set. The dialog is cancelable unless set otherwise.
     */
    public static class Builder {

        private final Context context;
        private final Bundle args = new Bundle();
        /**
         * Not kept in the Bundle; createDialog applies it with DialogFragment.setCancelable.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            // getText keeps any styling of the string resource, which getString would drop.
            return setTitle(context.getText(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence(ARGS_TITLE, title);
            return this;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(ARGS_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int textRes) {
            return setPositiveButton(context.getText(textRes));
        }

        public Builder setPositiveButton(CharSequence text) {
            args.putCharSequence(ARGS_POSITIVE, text);
            return this;
        }

        public Builder setNegativeButton(int textRes) {
            return setNegativeButton(context.getText(textRes));
        }

        public Builder setNegativeButton(CharSequence text) {
            args.putCharSequence(ARGS_NEGATIVE, text);
            return this;
        }

        public Builder setNeutralButton(int textRes) {
            args.putCharSequence(ARGS_NEUTRAL, context.getText(textRes));
            return this;
        }

        /**
         * An item click reports the item's index as which.
         */
        public Builder setItems(CharSequence[] items) {
            // When items are set, onCreateDialog shows them in place of the message, so a message
            // set as well is not shown.
            args.putCharSequenceArray(ARGS_ITEMS, items);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogFragment createDialog() {
            final AlertDialogFragment fragment = new AlertDialogFragment();
            // A copy, so reusing the builder after createDialog doesn't change this dialog's
            // texts.
            fragment.setArguments(new Bundle(args));
            fragment.setCancelable(cancelable);
            return fragment;
        }

        /** Creates the dialog and shows it under the tag. */
        public AlertDialogFragment show(FragmentManager manager, String tag) {
            final AlertDialogFragment fragment = createDialog();
            // The tag given here is what receivers compare through getTag().
            fragment.show(manager, tag);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments give a dialog with nothing set instead of failing on the reads below.
        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // One listener serves the list and all three buttons; which tells them apart.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                notifyListeners(new Call() {
                    @Override
                    void call(Object candidate) {
                        if (candidate instanceof OnClickListener) {
                            ((OnClickListener) candidate).onClick(AlertDialogFragment.this, which);
                        }
                    }
                });
            }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(Preconditions.checkNotNull(getActivity()))
                .setTitle(args.getCharSequence(ARGS_TITLE));
        // Items and message exclude each other, and items win when both were set.
        if (args.containsKey(ARGS_ITEMS)) {
            builder.setItems(args.getCharSequenceArray(ARGS_ITEMS), listener);
        } else {
            builder.setMessage(args.getCharSequence(ARGS_MESSAGE));
        }
        if (args.containsKey(ARGS_POSITIVE)) {
            builder.setPositiveButton(args.getCharSequence(ARGS_POSITIVE), listener);
        }
        if (args.containsKey(ARGS_NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(ARGS_NEGATIVE), listener);
        }
        if (args.containsKey(ARGS_NEUTRAL)) {
            builder.setNeutralButton(args.getCharSequence(ARGS_NEUTRAL), listener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The superclass runs first, then the receivers are told.
        super.onCancel(dialog);
        notifyListeners(new Call() {
            @Override
            void call(Object candidate) {
                if (candidate instanceof OnCancelListener) {
                    ((OnCancelListener) candidate).onCancel(AlertDialogFragment.this);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, whether by a button, by cancel or from code.
        super.onDismiss(dialog);
        notifyListeners(new Call() {
            @Override
            void call(Object candidate) {
                if (candidate instanceof OnDismissListener) {
                    ((OnDismissListener) candidate).onDismiss(AlertDialogFragment.this);
                }
            }
        });
    }

    /**
     * Wraps one event as a FragmentUtil.FragmentRunnable, so the same object can be passed to
     * foreach for the fragments and called directly for the activity.
     */
    private abstract static class Call implements FragmentUtil.FragmentRunnable {
        abstract void call(Object candidate);

        @Override
        public void run(Fragment fragment) {
            call(fragment);
        }
    }

    /**
     * Every fragment of the activity, then the activity itself. Nothing happens once detached.
     */
    private void notifyListeners(Call call) {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity to search, so the event is dropped.
        if (activity == null) return;
        FragmentUtil.foreach(activity, call);
        // The activity comes last. When both an activity and a fragment implement the interface,
        // both are told, fragments first.
        call.call(activity);
    }
}

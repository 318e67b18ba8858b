/*
 * Builds a confirmation dialog with an optional title, message, checkbox and two buttons, where
 * ticking the checkbox disables the positive button. The Builder copies its texts, listener and
 * cancelable flag straight into the fragment's fields. onCreateView applies each field and makes a
 * view visible only when a string or resource was given. Either button dismisses through
 * DialogFragmentBase and then reports which button was pressed and whether the box was ticked.
 * None of these fields go into a bundle, so a fragment rebuilt by the framework starts with every
 * field at its default.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;

public class DontAskAgainDialogFragment extends DialogFragmentBase {

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; ischecked is the checkbox state
     * at the moment of the click.
     */
    public static interface OnClickListener {
        public void onClick(DialogFragment dialog, int which, boolean ischecked);
    }

    public static class Builder {

        /**
         * -1 marks "no resource given"; onCreateView tests only for -1, so any other value, 0
         * included, counts as set.
         */
        private int titleRes = -1;
        private int messageRes = -1;
        private int descriptionRes = -1;
        private int negativeRes = -1;
        private int positiveRes = -1;
        private String title;
        private String message;
        private String description;
        private String negative;
        private String positive;

        private DontAskAgainDialogFragment.OnClickListener onClickListener;

        /**
         * Defaults to false, so a dialog built without setCancelable(true) cannot be cancelled
         * with back or an outside touch.
         */
        private boolean cancelable;

        public Builder setMessage(final int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public Builder setDescription(final int descriptionRes) {
            this.descriptionRes = descriptionRes;
            return this;
        }

        public Builder setNegativeButton(final int negativeRes) {
            this.negativeRes = negativeRes;
            return this;
        }

        public Builder setPositiveButton(final int positiveRes) {
            this.positiveRes = positiveRes;
            return this;
        }

        public Builder setOnClickListener(final DontAskAgainDialogFragment.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Builder setCancelable(final boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call returns a new fragment from the builder's current values, so one builder can
         * produce several dialogs.
         */
        public DontAskAgainDialogFragment createDialog() {
            final DontAskAgainDialogFragment fragment = new DontAskAgainDialogFragment();
            fragment.title = title;
            fragment.titleRes = titleRes;
            fragment.message = message;
            fragment.messageRes = messageRes;
            fragment.message = message;
            fragment.checkBoxDescription = description;
            fragment.checkBoxDescriptionRes = descriptionRes;
            fragment.negative = negative;
            fragment.negativeRes = negativeRes;
            fragment.positive = positive;
            fragment.positiveRes = positiveRes;
            fragment.onClickListener = onClickListener;
            fragment.setCancelable(cancelable);
            return fragment;
        }
    }

    private TextView titleTextView;
    /**
     * Each text has a string and a resource id; the string defaults to null and the id to -1, and
     * either one alone is enough to show the view.
     */
    private int titleRes = -1;
    private String title;
    private TextView messageTextView;
    private int messageRes = -1;
    private String message;
    private TextView checkBoxDescriptionTextView;
    private int checkBoxDescriptionRes = -1;
    private String checkBoxDescription;
    private CheckBox checkBox;
    private LinearLayout checkBoxLayout;
    private Button negativeButton;
    private int negativeRes = -1;
    private String negative;
    private Button positiveButton;
    private int positiveRes = -1;
    private String positive;

    private OnClickListener onClickListener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false, so the inflated layout itself is returned and the fragment
        // machinery attaches it.
        final View view = inflater.inflate(R.layout.dialog_cleanase_dont_show_message, container, false);
        titleTextView = (TextView) view.findViewById(R.id.title);
        messageTextView = (TextView) view.findViewById(R.id.message);
        checkBoxDescriptionTextView = (TextView) view.findViewById(R.id.checkbox_description);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBoxLayout = (LinearLayout) view.findViewById(R.id.checkbox_ly);
        negativeButton = (Button) view.findViewById(R.id.negative);
        positiveButton = (Button) view.findViewById(R.id.positive);

        // The string is applied first and the resource second, so when both are set the resource
        // text wins; for example, message "Hi" plus a messageRes shows the resource text.
        if (TextUtils.isEmpty(title) == false) {
            Preconditions.checkNotNull(titleTextView).setText(title);
            Preconditions.checkNotNull(titleTextView).setVisibility(View.VISIBLE);
        }
        if (titleRes != -1) {
            Preconditions.checkNotNull(titleTextView).setText(titleRes);
            Preconditions.checkNotNull(titleTextView).setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(message) == false) {
            Preconditions.checkNotNull(messageTextView).setText(message);
            Preconditions.checkNotNull(messageTextView).setVisibility(View.VISIBLE);
        }
        if (messageRes != -1) {
            Preconditions.checkNotNull(messageTextView).setText(messageRes);
            Preconditions.checkNotNull(messageTextView).setVisibility(View.VISIBLE);
        }

        // A description also reveals the checkbox_ly container, so the checkbox row appears only
        // when a description string or resource was supplied.
        if (TextUtils.isEmpty(checkBoxDescription) == false) {
            Preconditions.checkNotNull(checkBoxDescriptionTextView).setText(checkBoxDescription);
            Preconditions.checkNotNull(checkBoxDescriptionTextView).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(checkBoxLayout).setVisibility(View.VISIBLE);
        }
        if (checkBoxDescriptionRes != -1) {
            Preconditions.checkNotNull(checkBoxDescriptionTextView).setText(checkBoxDescriptionRes);
            Preconditions.checkNotNull(checkBoxDescriptionTextView).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(checkBoxLayout).setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(negative) == false) {
            Preconditions.checkNotNull(negativeButton).setText(negative);
            Preconditions.checkNotNull(negativeButton).setVisibility(View.VISIBLE);
        }
        if (negativeRes != -1) {
            Preconditions.checkNotNull(negativeButton).setText(negativeRes);
            Preconditions.checkNotNull(negativeButton).setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(positive) == false) {
            Preconditions.checkNotNull(positiveButton).setText(positive);
            Preconditions.checkNotNull(positiveButton).setVisibility(View.VISIBLE);
        }
        if (positiveRes != -1) {
            Preconditions.checkNotNull(positiveButton).setText(positiveRes);
            Preconditions.checkNotNull(positiveButton).setVisibility(View.VISIBLE);
        }

        // dismiss runs first, on DialogFragmentBase's possibly queued path, and the listener is
        // called right after with the checkbox state read at click time.
        Preconditions.checkNotNull(negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(DontAskAgainDialogFragment.this, DialogInterface.BUTTON_NEGATIVE, Preconditions.checkNotNull(checkBox).isChecked());
                }
            }
        });
        Preconditions.checkNotNull(positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(DontAskAgainDialogFragment.this, DialogInterface.BUTTON_POSITIVE, Preconditions.checkNotNull(checkBox).isChecked());
                }
            }
        });

        // Ticking disables the positive button and unticking enables it again, so while the box is
        // ticked only the negative button can report a click.
        Preconditions.checkNotNull(checkBox).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Preconditions.checkNotNull(positiveButton).setEnabled(!isChecked);
            }
        });

        return view;
    }

}

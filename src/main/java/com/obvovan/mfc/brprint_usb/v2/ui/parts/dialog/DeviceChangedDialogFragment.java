/*
 * Shows a device-changed dialog with a message in one of two layouts and routes its button taps
 * back to the host. The positive and negative buttons call the host activity when it implements
 * the nested OnClickListener. The close control simply dismisses, and in the close-button layout
 * the positive button does too. The message and the layout choice survive recreation through the
 * saved-state bundle, and a caller-set OnDismissListener is told when the dialog goes away.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class DeviceChangedDialogFragment extends DialogFragmentBase implements View.OnClickListener {

    public static interface OnClickListener {
        void onClick(DeviceChangedDialogFragment dialog, int which);
    }

    public static interface OnDismissListener {
        void onDismiss(DeviceChangedDialogFragment dialog);
    }

    private static final String EXTRA_MESSAGE = "local.DeviceChangedDialogFragment.message";
    private static final String EXTRA_SHOW_CLOSE_BTN = "local.DeviceChangedDialogFragment.isShowCloseBtn";

    private boolean isShowCloseBtn;
    private String message;
    private DeviceChangedDialogFragment.OnDismissListener onDismissListener;

    /**
     * The framework rebuilds fragments through this no-argument constructor, so after recreation
     * message and isShowCloseBtn come only from the saved bundle.
     */
    public DeviceChangedDialogFragment() {
    }

    public DeviceChangedDialogFragment(final String message, boolean isShowCloseBtn) {
        this.message = message;
        this.isShowCloseBtn = isShowCloseBtn;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_MESSAGE, message);
        outState.putBoolean(EXTRA_SHOW_CLOSE_BTN, isShowCloseBtn);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // On recreation the bundle overwrites the fields, which the no-argument constructor left
        // at null and false.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(EXTRA_MESSAGE);
            isShowCloseBtn = savedInstanceState.getBoolean(EXTRA_SHOW_CLOSE_BTN);
        }
        Dialog dialog = getDialog();
        // Window features must be requested before content is set, and DialogFragment sets the
        // content later, in onActivityCreated.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view;
        // True picks the discovery layout, where positive only dismisses; false picks the USB
        // alert layout, where positive goes to onClick and a separate close button dismisses.
        if (isShowCloseBtn) {
            view = inflater.inflate(R.layout.dialog_discovery_process, container);
            Button btnOk = (Button) view.findViewById(R.id.device_changed_positive);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissAllowingStateLoss is not overridden in DialogFragmentBase, so this
                    // bypasses the pause-handler queue and removes the dialog even after state is
                    // saved.
                    dismissAllowingStateLoss();
                }
            });
        } else {
            view = inflater.inflate(R.layout.dialog_alert_usb, container);

            Button btnOk = (Button) view.findViewById(R.id.device_changed_positive);
            ImageButton btnClose = (ImageButton) view.findViewById(R.id.device_changed_close);

            btnOk.setOnClickListener(this);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }

        TextView tv = (TextView) view.findViewById(R.id.device_changed_message);
        // A null message leaves whatever text the layout itself defines.
        if(message != null) {
            tv.setText(message);
        }

        // Both layouts must contain this id; its click always reaches onClick and is reported as
        // BUTTON_NEGATIVE.
        Button btnCancelLink = (Button) view.findViewById(R.id.device_changed_negative);
        btnCancelLink.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping outside of the dialog does not dismiss it.
        getDialog().setCanceledOnTouchOutside(false);

        // set transparent background
        if (!isShowCloseBtn) {
            // Only the alert layout replaces the default dialog background, with a fully
            // transparent one of color value 0.
            Window window = getDialog().getWindow();

            // Remove the default background
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Rejects null with a NullPointerException; the listener is not saved, so after recreation it
     * stays unset until this is called again.
     */
    public void setOnDismissListener(DeviceChangedDialogFragment.OnDismissListener onDismissListener) {
        if (onDismissListener == null) {
            throw new NullPointerException("onDismissListener");
        }
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onClick(final View v) {
        // Clicks are silently dropped when the fragment has no activity or the activity does not
        // implement the nested OnClickListener.
        final FragmentActivity parent = getActivity();
        if (parent == null) {
            return;
        }

        if (!(parent instanceof DeviceChangedDialogFragment.OnClickListener)) {
            return;
        }

        final DeviceChangedDialogFragment.OnClickListener listener = (DeviceChangedDialogFragment.OnClickListener) parent;
        // Any other view id falls through without a callback.
        switch (v.getId()) {
            case R.id.device_changed_positive:
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                break;

            case R.id.device_changed_negative:
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the superclass has handled the dismissal; with no listener set nothing more
        // happens.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }

}

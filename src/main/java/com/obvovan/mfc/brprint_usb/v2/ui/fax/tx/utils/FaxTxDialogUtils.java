package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;

/**
 * Shows at most one two-button dialog per instance for the fax send screen.
 */
public class FaxTxDialogUtils {
    private static final String TAG = "" + FaxTxDialogUtils.class.getSimpleName();

    private final FaxTxActivity context;
    private AlertDialog alertDialog = null;

    public interface ButtonAction {
        String buttonStr();

        void onClicked();
    }

    /**
     * コンストラクタ
     */
    public FaxTxDialogUtils(FaxTxActivity context) {
        this.context = context;
    }

    /**
     * Create the dialog.
     * A person should select yes or no.
     * Also, you can set button string and its action.
     *
     * @param title               This will be used title at the dialog.
     * @param message             This will be used message at the dialog.
     * @param positiveButtonClick The positive button's string and its action.
     * @param negativeButtonClick The negative button's string and its action.
     */
    public void dispSelectDialog(String title, String message, final ButtonAction positiveButtonClick, final ButtonAction negativeButtonClick) {
        // check alert dialog was already created and displayed.
        if (alertDialog != null && alertDialog.isShowing()) {
            // A request made while the previous dialog is still on screen is dropped, so repeated
            // taps never stack dialogs.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Each listener only forwards the click to its ButtonAction. Closing the dialog after the
        // click is left to AlertDialog.
        builder.setNegativeButton(positiveButtonClick.buttonStr(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                positiveButtonClick.onClicked();
            }
        });
        builder.setPositiveButton(negativeButtonClick.buttonStr(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                negativeButtonClick.onClicked();
            }
        });
        // The dialog that was shown is kept so the next call can check whether it is still
        // visible.
        alertDialog = builder.show();
    }
}

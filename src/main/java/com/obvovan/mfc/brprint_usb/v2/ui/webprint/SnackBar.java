/*
 * Shows a full-width popup bar holding a message, a secondary message part and one action button,
 * and hides it by itself three seconds after it is shown. The constructor inflates the layout and
 * wraps it in a PopupWindow. show, dismiss and the delayed dismissRunnable all act on that one
 * window through a single Handler, so calling show again while the bar is visible restarts the
 * timer instead of opening a second popup.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class SnackBar {

    private PopupWindow mShowView;

    private TextView mMessageView;

    private TextView mMessagePartView;

    private Button mActionButton;

    /**
     * Created along with the object, so it posts to the Looper of the thread that constructs the
     * SnackBar, and the timed dismissal runs on that thread.
     */
    private Handler mHandler = new Handler();

    private int viewHeight;

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Both checks make a late or repeated run do nothing once the popup is already gone.
            if (mShowView.getContentView().isShown() && mShowView.isShowing()) {
                mShowView.dismiss();
            }
        }
    };

    public SnackBar(Context context, String message, String messagePart) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View presetView = layoutInflater.inflate(R.layout.web_snackbar_layout, null);

        mMessageView = presetView.findViewById(R.id.web_snackbar_message);

        mMessagePartView = presetView.findViewById(R.id.web_snackbar_message_part);

        mActionButton = presetView.findViewById(R.id.web_snackbar_button);

        mShowView = new PopupWindow(context);
        mShowView.setBackgroundDrawable(null);
        mShowView.setContentView(presetView);
        mShowView.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mShowView.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mShowView.setAnimationStyle(R.style.Theme_Brprint_WebSimpleSnackbar);

        mMessageView.setText(message);
        // Null and empty input both end up as empty text in the second view; updateMessage applies
        // the same rule.
        if (messagePart == null || messagePart.equals("")) {
            messagePart = "";
        }
        mMessagePartView.setText(messagePart);
        // A measure spec of 0 means UNSPECIFIED with size 0, so the layout reports its natural
        // height without any parent constraint.
        presetView.measure(0, 0);
        viewHeight = presetView.getMeasuredHeight();
    }

    public void updateMessage(String message, String messagePart) {
        mMessageView.setText(message);
        if (messagePart == null || messagePart.equals("")) {
            messagePart = "";
        }
        mMessagePartView.setText(messagePart);
    }

    public void setOnClickListener(String msg, View.OnClickListener listener) {
        mActionButton.setText(msg);
        mActionButton.setOnClickListener(listener);
    }

    public void show(View parent, int gravity, int x, int y) {
        // If the bar is already visible, the pending dismissal is cancelled instead of showing the
        // popup again, so the three-second countdown starts over from this call.
        if (mShowView.isShowing()) {
            mHandler.removeCallbacks(dismissRunnable);
        } else {
            mShowView.showAtLocation(parent, gravity, x, y);
        }
        mHandler.postDelayed(dismissRunnable, 3000);
    }

    public void dismiss() {
        if (mShowView.isShowing()) {
            // Cancelling the callback first stops an old timer from later closing a popup that is
            // shown again afterwards.
            mHandler.removeCallbacks(dismissRunnable);
            mShowView.dismiss();
        }
    }
}

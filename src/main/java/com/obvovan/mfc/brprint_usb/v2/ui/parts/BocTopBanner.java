/*
 * A horizontal banner built from an inflated layout that holds a close image and a text view. By
 * default a click on the close image hides the whole banner. Callers can replace that handler,
 * attach a click handler to the text, and change the text.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class BocTopBanner extends LinearLayout {
    private ImageView closeButton;
    private TextView displayTextView;

    public BocTopBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public BocTopBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BocTopBanner(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        // Inflating into this view attaches the layout's children to the banner itself, so the
        // findViewById calls below search that tree.
        View view = LayoutInflater.from(context).inflate(2131361829, this);
        closeButton = (ImageView) view.findViewById(R.id.ImageView);
        // This is only the default close action: setCloseClickListener replaces it rather than
        // adding to it, so a replacement must hide the banner itself if that is still wanted.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BocTopBanner.this.setVisibility(View.GONE);
            }
        });
        displayTextView = (TextView) view.findViewById(R.id.TextView);
    }

    public void setCloseClickListener(OnClickListener onClickListener) {
        if(closeButton != null) {
            closeButton.setOnClickListener(onClickListener);
        }
    }

    public void setDiplayTextClickListener(OnClickListener onClickListener) {
        if(displayTextView != null) {
            displayTextView.setOnClickListener(onClickListener);
        }
    }

    public void setDisplayText(String text) {
        if(displayTextView != null) {
            displayTextView.setText(text);
            // postInvalidate queues a redraw of the banner after the text change.
            postInvalidate();
        }
    }
}

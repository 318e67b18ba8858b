/*
 * A small grey box that shows one value under a title, inflated from its own layout. setVal
 * colours the box by whether a value is present: non-empty text gets the ready gradient, and null
 * or empty text gets the offline gradient.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

/**
 * 用于显示单个值及其标题
 */
public class SingleValBox extends LinearLayout {

    TextView valTextView;

    TextView titleTextView;

    public SingleValBox(Context context){
        super(context);
        initBox(context);
    }

    public SingleValBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBox(context);
    }

    private void initBox(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.single_val_box, this);

        valTextView = (TextView) view.findViewById(R.id.singleval);

        titleTextView = (TextView) view.findViewById(R.id.title);

        this.setBackgroundColor(Color.LTGRAY);
    }

    public void setVal(String val) {
        // Null or "" only switches to the offline background and leaves the old value text on
        // screen. "12" sets the ready gradient, then the text.
        if(val != null && !val.equals("")){
            setOnlineView();
            if (valTextView != null) {
                valTextView.setText(val);
            }
        }else{
            setOfflineView();
        }
    }

    public void setTitle(String title){
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setOnlineView(){
        setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_readystatus));
    }

    public void setOfflineView(){
        setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_offlinestatus));
    }

    /**
     * Chooses between setBackground (API 16 and later) and the deprecated setBackgroundDrawable by
     * the running SDK level.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundHelper(Drawable drawable){
        //自动从SDK判断使用合适的方式
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            setBackgroundDrawable(drawable);
        }else{
            setBackground(drawable);
        }
    }

}

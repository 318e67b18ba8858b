/*
 * Compound view that inflates a settings button layout into itself and shows it as active or
 * inactive. setVal chooses the state by whether the given value is empty. A null or empty string
 * selects the offline background and disables the view; any other string selects the online
 * background and enables it.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class AllSettingBox extends LinearLayout{

    TextView titleTextView;

    public AllSettingBox(Context context) {
        super(context);
        initBox(context);
    }
    
    public AllSettingBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBox(context);
    }

    private void initBox(Context context) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        final View view =
         inflater.inflate(R.layout.status_view_all_settings_btn, this);

        // Kept as a field so setTitle can change the text later; setTitle skips the call if this
        // lookup found nothing.
        titleTextView = (TextView)view.findViewById(R.id.allsettingBtn_title);

        // The box stays plain light gray until setVal or one of the view setters replaces the
        // background with a drawable.
        setBackgroundColor(Color.LTGRAY);
    }

    public void setVal(String val){
        if(TextUtils.isEmpty(val)){
            setOfflineView();
        }else{
            setOnlineView();
        }
    }

    public void setTitle(String text) {
        if ( titleTextView != null ) {
            titleTextView.setText(text);
        }
    }

    public void setOnlineView() {
        setBackgroundHelper(
                getContext().getResources().getDrawable( R.drawable.px_onlinestatus));
        setEnabled(true);
    }
    
    public void setOfflineView() {
        setBackgroundHelper(
                getContext().getResources().getDrawable( R.drawable.px_offlinestatus));
        setEnabled(false);
    }

    /**
     * The annotation lets the API 16 setBackground call compile, while the runtime check sends
     * older releases to setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundHelper(Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

}

/*
 * Horizontal compound view that inflates an embedded fax management layout, shows a
 * country-specific icon and uses the online background. The icon is chosen once at construction
 * from BocUtil's country checks, US first and then UK. For any other country the layout's own
 * image stays. Setting the display text reapplies the online background, and no method here
 * switches the box to an offline background.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;

public class BocManageBox extends LinearLayout {

    private ImageView iconView;
    private TextView displayTextView;

    public BocManageBox(Context context) {
        super(context);
        initView(context);

    }

    public BocManageBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BocManageBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this box as root attaches the layout's children to the box, so the
        // returned view is the box itself and the lookups below search those children.
        final View view = inflater.inflate(R.layout.status_manage_embedded_fax_view, this) ;

        iconView = (ImageView) view.findViewById(R.id.manageEmbeddedFaxIconImageView);

        if(BocUtil.isUSCountry()) {
            iconView.setImageResource(R.drawable.status_us_icon);
        }
        else if(BocUtil.isUKCountry()) {
            iconView.setImageResource(R.drawable.uk_icon);
        }

        displayTextView = (TextView)view.findViewById(R.id.manageEmbeddedFaxTextView);

        setOnlineView();
    }

    public void setDisplayText(String text) {
        if ( displayTextView != null ) {
            // Reapplies the online background before setting the text, whatever background was
            // shown before.
            setOnlineView();
            displayTextView.setText(text);
        }
    }

    public void setOnlineView() {
        setBackgroundHelper(
                getContext().getResources().getDrawable( R.drawable.px_onlinestatus));
    }

    /**
     * Chooses the background setter by runtime API level, since setBackground only exists from API
     * 16.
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

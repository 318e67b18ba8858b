/*
 * Fills a mail header view from a Bundle and sizes it by manual measure and layout. Header values
 * go into fields, the matching rows are made visible and filled, and the view is laid out at a
 * fixed size. The height is then cut to the bottom of the lowest visible row, so later layouts
 * give a header only as tall as its content. The size fields persist on the instance, so a second
 * showMailHeader call starts from the previous content height, not the 1200 by 1700 default.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class HtmlMailTools {
    private Context mContext;

    private View mHeadView = null;
    /**
     * Initial layout bounds in pixels, used until showMailHeader replaces them with the measured
     * content size.
     */
    private int mHeadViewWidth = 1200;
    private int mHeadViewHeight = 1700;

    private String mFrom = null;
    private String[] mMailTo = null;
    private String[] mMailCC = null;
    private String[] mMailBCC = null;
    private String mDateTX = null;
    private String mDateRX = null;

    public HtmlMailTools(Context context) {
        mContext = context;
    }

    /**
     * Forces a synchronous measure and layout at exactly the stored width and height, placed at
     * the origin, so child positions such as getBottom are valid straight away.
     */
    protected final void invalidateLayout(View view) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mHeadViewWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mHeadViewHeight, View.MeasureSpec.EXACTLY);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, mHeadViewWidth, mHeadViewHeight);
        view.invalidate();
    }

    /**
     * Sender and address arrays are replaced on every call and become null when their key is
     * missing. The two dates change only when their key exists, so a date from an earlier bundle
     * survives a bundle without one.
     */
    public final void getMailHeadInfoFromBundle(Bundle mailHeadBorundle) {
        mFrom       = mailHeadBorundle.getString("from");
        mMailTo     = mailHeadBorundle.getStringArray("mail_to");
        mMailCC     = mailHeadBorundle.getStringArray("mail_cc");
        mMailBCC    = mailHeadBorundle.getStringArray("mail_bcc");
        if (mailHeadBorundle.containsKey("date_rx")) {
            mDateRX     = mailHeadBorundle.getString("date_rx");
        }
        if (mailHeadBorundle.containsKey("date_tx")) {
            mDateTX     = mailHeadBorundle.getString("date_tx");
        }
    }

    /**
     * A null bundle reuses the values stored by an earlier call.
     */
    public final void showMailHeader(View view, Bundle mailHeadBorundle) {
        boolean bShowedAtLeastOneField = false;
        if (mailHeadBorundle != null) {
            getMailHeadInfoFromBundle(mailHeadBorundle);
        }

        // This first layout gives the TextViews a width, so combineEmailAddress reads line counts
        // against real bounds.
        invalidateLayout(view);

        /* --- show mail head inf --- */
        setVisibleEmailHeader(view, true);
        {
            if(null != mFrom) {
                view.findViewById(R.id.mail_header_from_linear_layout).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.mail_header_from);
                tv.setText(mFrom);
                bShowedAtLeastOneField = true;
            }

            if(null != mMailTo) {
                view.findViewById(R.id.mail_header_to_linear_layout).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.mail_header_to);
                combineEmailAddress(view, tv, mMailTo);
                bShowedAtLeastOneField = true;
            }

            if(null != mMailCC) {
                view.findViewById(R.id.mail_header_cc_linear_layout).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.mail_header_cc);
                combineEmailAddress(view, tv, mMailCC);
                bShowedAtLeastOneField = true;
            }

            if(null != mMailBCC) {
                view.findViewById(R.id.mail_header_bcc_linear_layout).setVisibility(View.VISIBLE);
                TextView tv = (TextView) view.findViewById(R.id.mail_header_bcc);
                combineEmailAddress(view, tv, mMailBCC);
                bShowedAtLeastOneField = true;
            }

            // The transmit date takes precedence: when both dates are set, only the transmit label
            // and its date are shown.
            if (null != mDateTX) {
                ((TextView)view.findViewById(R.id.mail_type))
                        .setText(mContext.getText(R.string.ids_lbl_transmit_mail));
                ((TextView)view.findViewById(R.id.mail_date))
                        .setText(mDateTX);
                view.findViewById(R.id.mail_type_linear_layout).setVisibility(View.VISIBLE);
                bShowedAtLeastOneField = true;
            } else if (null != mDateRX) {
                ((TextView)view.findViewById(R.id.mail_type))
                        .setText(mContext.getText(R.string.ids_lbl_receive_mail));
                ((TextView)view.findViewById(R.id.mail_date))
                        .setText(mDateRX);
                view.findViewById(R.id.mail_type_linear_layout).setVisibility(View.VISIBLE);
                bShowedAtLeastOneField = true;
            }


            // Passing false has no effect, so a header made visible above stays visible even when
            // no field was shown.
            setVisibleEmailHeader(view, bShowedAtLeastOneField);
        }

        // Three passes: fill at the old size, lay out to get row positions, then lay out again at
        // the reduced size. Example: if the last visible row ends at 240 px, the view keeps its
        // measured width and is laid out 240 px tall.
        invalidateLayout(view);

        mHeadViewWidth = view.getMeasuredWidth();
        mHeadViewHeight = getHeadViewContentHeight(view);

        invalidateLayout(view);
    }

    /**
     * Joins addresses with " ; " and starts an address on a new line when adding it changes the
     * line count. Each candidate is probed by setting the text plus a trailing "a" and reading
     * getLineCount. Example: if A fits on one line but A with B needs two, the probes give 1 then
     * 2, so the result is "A ; " then a newline then "B ; ".
     */
    private void combineEmailAddress(View parent, TextView tv, String[] emailAddress){
        if(emailAddress == null) {
            return;
        }

        int lastLineCount = 0;
        StringBuffer stringBuffer = new StringBuffer();
        for (String s : emailAddress) {
            String ss = s + " ; ";
            tv.setText(stringBuffer.toString() + ss + "a");
            parent.invalidate();
            int lines = tv.getLineCount();

            if (lastLineCount == lines || lastLineCount == 0) {
                stringBuffer.append(ss);
            } else {
                stringBuffer.append("\n" + ss);
            }
            lastLineCount = lines;
        }
        tv.setText(stringBuffer.toString());
    }

    private void setVisibleEmailHeader(View view, boolean bVisible) {
        if(bVisible) {
            view.findViewById(R.id.mail_header_layout).setVisibility(View.VISIBLE);
            view.invalidate();
        }
    }

    /**
     * Returns the largest getBottom among the rows that showMailHeader filled; 0 when no field is
     * set.
     */
    private int getHeadViewContentHeight(View headView) {
        int height = 0;
        if (null != mFrom) {
            View lL = headView.findViewById(R.id.mail_header_from_linear_layout);
            height = Math.max(height, lL.getBottom());
        }

        if (null != mMailTo) {
            View lL = headView.findViewById(R.id.mail_header_to_linear_layout);
            height = Math.max(height, lL.getBottom());
        }

        if (null != mMailCC) {
            View lL = headView.findViewById(R.id.mail_header_cc_linear_layout);
            height = Math.max(height, lL.getBottom());
        }

        if (null != mMailBCC) {
            View lL = headView.findViewById(R.id.mail_header_bcc_linear_layout);
            height = Math.max(height, lL.getBottom());
        }

        if (null != mDateTX || null != mDateRX) {
            View lL = headView.findViewById(R.id.mail_type_linear_layout);
            height = Math.max(height, lL.getBottom());
        }

        return height;
    }
}

/*
 * Shows fax receive memory use as a count-over-capacity text, a percentage graph and a warning row
 * for full or near-full memory. setFaxMemory reads the counts from the given memory info, stores
 * the percentage in mFaxMemoryPph and updates the texts and the warning row. A null argument turns
 * the box offline and keeps the stored percentage. The graph is redrawn only when the caller asks,
 * and from the stored percentage, so it can show a value from an earlier call.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.mfcpcontrol.func.MfcFuncFaxRxMemory;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;

public class FaxMemoryBox extends LinearLayout{

    private TextView titleTextView;

    /**
     * Last computed fill percentage; it stays 0 until a call supplies a count and a positive
     * capacity.
     */
    private int mFaxMemoryPph = 0;

    //  Full & NearFull
    private LinearLayout faxMemoryFullLine;
    private TextView faxMemoryFullMsg;
    private ImageView faxMemoryFullImage;

    private TextView memoryNumView;

    public FaxMemoryBox(Context context) {
        super(context);
        initBox(context);
    }

    public FaxMemoryBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBox(context);
    }

    private void initBox(Context context) {

        final LayoutInflater inflater = LayoutInflater.from(context);

        final View view =
                inflater.inflate(R.layout.status_view_memory_box, this);

        // Applied before the child views are looked up, so a new box starts with the offline
        // background.
        setOfflineView();

        titleTextView = (TextView)view.findViewById(R.id.faxMemoryTextView);

        memoryNumView = (TextView)view.findViewById(R.id.memory_bar_text);

        faxMemoryFullLine = (LinearLayout)view.findViewById(R.id.faxMemoryWarningLine);
        faxMemoryFullMsg = (TextView)view.findViewById(R.id.faxMemoryFullMessage);
        faxMemoryFullImage = (ImageView)view.findViewById(R.id.faxMemoryFullImage);
    }

    /**
     * FAXメモリ情報をViewに反映します
     * @param faxmemory FAXメモリ情報
     * @param changeGraph グラフを変更する場合は true を指定してください。
     * @return FAXメモリ情報の取得に成功した場合は true を、 失敗した場合は false を返します。
     */
    public boolean setFaxMemory(MfcFuncFaxRxMemory faxmemory, boolean changeGraph) {

        // res becomes true only when the counts are usable. A non-null argument with a missing or
        // zero capacity still gets the online background and the full check, but returns false.
        boolean res = false;
        boolean isNearFull = false;

        if ( faxmemory != null ) {
            setOnlineView();

            Integer memoryNum = faxmemory.getFaxStorageCount();
            Integer memorySize = faxmemory.getFaxStorageMaxCount();

            if ( memorySize != null && memorySize.intValue() > 0 && memoryNum != null ) {
                // Integer percentage, truncated: 30 stored of 120 gives 3000 / 120 = 25, and 119
                // of 120 gives 99. Capacity was checked to be above zero, so this cannot divide by
                // zero.
                mFaxMemoryPph = memoryNum * 100 / memorySize.intValue();
                String memoryText = getContext().getString(R.string.status_fax_mem);

                if ( titleTextView != null ) {
                    titleTextView.setText(memoryText);
                }
                if ( memoryNumView != null ) {
                    memoryNumView.setText( memoryNum + " / " + memorySize);
                }

                // Near full when the free slots are at or below the device's near-full count. For
                // example, capacity 120, 110 stored and a near-full count of 10 give 10 <= 10,
                // which is true.
                isNearFull = ( (memorySize.intValue()-memoryNum.intValue())
                        <= faxmemory.getFaxStorageNearFullCount().intValue());
                res = true;
            }

            // Full is read from its own status field, separately from the counts, and takes
            // priority over near full below.
            boolean bIsFull = faxmemory.getFaxStorageMemoryFull().equals(OidFactory.BrFaxStorageMemory.Full);

            // The warning row only changes when all three of its views were found in the layout.
            if ( faxMemoryFullLine != null && faxMemoryFullMsg != null && faxMemoryFullImage != null ) {
                if ( bIsFull ) {
                    faxMemoryFullLine.setVisibility(View.VISIBLE);
                    // Full and near full show the same message text and differ only in the icon
                    // resource.
                    faxMemoryFullMsg.setText(getResources().getString(2131624765));
                    faxMemoryFullMsg.setVisibility(View.VISIBLE);
                    faxMemoryFullImage.setImageResource(2131165758);
                } else if ( isNearFull ) {
                    faxMemoryFullLine.setVisibility(View.VISIBLE);
                    faxMemoryFullMsg.setText(getResources().getString(2131624765));
                    faxMemoryFullMsg.setVisibility(View.VISIBLE);
                    faxMemoryFullImage.setImageResource(2131165756);
                } else {
                    // When the row is hidden the icon is left as it was; only the row and the
                    // message are cleared.
                    faxMemoryFullLine.setVisibility(View.GONE);
                    faxMemoryFullMsg.setText("");
                    faxMemoryFullMsg.setVisibility(View.GONE);
                }
            }
        } else {
            setOfflineView();
        }

        // Uses the stored percentage, so after a null call or one without usable counts the graph
        // shows the previous value.
        if ( changeGraph ) {
            setGraph(mFaxMemoryPph);
        }
        return res;
    }

    /**
     * Looks up the graph view by id on each call and passes the percentage straight through to it.
     */
    public void setGraph(int pph){
        FaxMemoryGraphView faxmemoryView = (FaxMemoryGraphView)this.findViewById(R.id.memory_graph);
        faxmemoryView.setGraph(pph);
    }

    public int getFaxMemoryPph() {
        return mFaxMemoryPph;
    }

    public void setOnlineView() {
        setBackgroundHelper(
                getContext().getResources().getDrawable( R.drawable.px_onlinestatus));
    }

    public void setOfflineView() {
        setBackgroundHelper(
                getContext().getResources().getDrawable( R.drawable.px_offlinestatus));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundHelper(Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

}

/*
 * A switch preference whose row height follows the length of its title. After each bind, a
 * one-time layout callback counts the title's lines and gives the title and its row container the
 * same height, taken from one of two dimension resources. It then asks the owning fragment to
 * resize its list. On later binds, the height computed earlier is put straight onto the new views
 * before layout runs, and hasCalculate marks that such a height exists.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.setting;

import android.content.Context;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class SettingSwitchPreference extends SwitchPreference {
    private TextView mTitle = null;
    /**
     * Optional; when it is set, setListViewHeight runs after every height change.
     */
    SettingPreferenceFragment sf;
    /**
     * Set after a layout pass has sized the title, so later binds know mTitle carries a computed
     * height.
     */
    boolean hasCalculate = false;
    private Context mContext;

    /**
     * @param context The Context this is associated with
     */
    public SettingSwitchPreference(Context context) {
        super(context, null);
        mContext = context;
    }



    public void setSettingFragment(SettingPreferenceFragment sf){
        this.sf =sf;
    }


    /*(non-Javadoc)
    * @see android.preference.Preference#onBindView(android.view.View)
    */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Read from the previously bound title before mTitle is replaced; stays 0 when no height
        // has been computed.
        int initialHeight = 0;
        if((mTitle!=null)&&(hasCalculate==true)){
            initialHeight = mTitle.getLayoutParams().height; //already calculate the layout once
        }
        final RelativeLayout switchItemLayout = (RelativeLayout) view.findViewById(R.id.switch_item);
        mTitle = (TextView) view.findViewById(android.R.id.title);

        /**
         * reapply the height calculated on an earlier bind
         * */
        if ((initialHeight != 0) && (initialHeight != mTitle.getLayoutParams().height)) {
            setSwitchItemRealHeight(initialHeight,switchItemLayout);
        }

        if (mTitle != null) {
            CharSequence title = getTitle();
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
                mTitle.setVisibility(View.VISIBLE);
            } else {
                mTitle.setVisibility(View.GONE);
            }
            final TextView titleView = mTitle;
            mTitle.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Removed on its first call, so the sizing runs once per bind,
                                    // not on every layout pass.
                                    titleView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);


                                    // getLineCount is only meaningful after layout, which is why
                                    // this runs here. More than two lines selects height1,
                                    // otherwise height2.
                                    int lineCount = titleView.getLineCount();
                                    final ViewGroup.LayoutParams titleLayoutParams = titleView.getLayoutParams();
                                    final ViewGroup.LayoutParams layoutParams = switchItemLayout.getLayoutParams();

                                    if (lineCount > 2) {
                                        titleLayoutParams.height = (int) mContext.getResources().getDimension(R.dimen.preference_title_flow_height1);
                                        layoutParams.height = titleLayoutParams.height;
                                    } else {
                                        titleLayoutParams.height = (int) mContext.getResources().getDimension(R.dimen.preference_title_flow_height2);
                                        layoutParams.height = titleLayoutParams.height;
                                    }

                                    titleView.setLayoutParams(titleLayoutParams);
                                    switchItemLayout.setLayoutParams(layoutParams);
                                    hasCalculate = true;
                                    if (sf != null){
                                        sf.setListViewHeight();
                                    }
                                }
                            });
        }
    }

    /**
     * Gives the title and the row container the same fixed height, as the layout callback does.
     */
    private void setSwitchItemRealHeight(int itemHeight, RelativeLayout switchItemLayout){
        final ViewGroup.LayoutParams titleLayoutParams = mTitle.getLayoutParams();
        titleLayoutParams.height = itemHeight;
        mTitle.setLayoutParams(titleLayoutParams);
        final ViewGroup.LayoutParams layoutParams = switchItemLayout.getLayoutParams();
        layoutParams.height = itemHeight;
        switchItemLayout.setLayoutParams(layoutParams);
    }
}

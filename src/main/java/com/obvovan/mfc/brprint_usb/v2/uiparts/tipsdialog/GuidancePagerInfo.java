/*
 * Describes one guidance page as an image resource and a text string, and inflates a view showing
 * both when the adapter asks for that page.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;

public class GuidancePagerInfo extends PagerInfoBase {
    private final int imageResId;
    /**
     * Holds the display text itself, which is set on the TextView as is rather than looked up as a
     * resource.
     */
    private final String textResId;

    public GuidancePagerInfo(final int imageResId, final String _textResId){
        this.imageResId = imageResId;
        this.textResId = _textResId;
    }

    @Override
    View createView(final LayoutInflater inflater, final ViewGroup container, final int position) {
        // Inflated without a parent, because MyPagerAdapter adds the returned view to the pager
        // itself.
        final View view = inflater.inflate(2131361856, null);

        // 画像と文章を表示する
        final ImageView iv = (ImageView) view.findViewById(R.id.image);
        iv.setImageResource(imageResId);
        final String label = textResId;
        final TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(label);
        return view;
    }
}

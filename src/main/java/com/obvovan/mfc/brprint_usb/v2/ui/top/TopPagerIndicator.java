/*
 * Draws a row of page dots for a ViewPager and highlights the dot of the selected page.
 * setViewPager registers the indicator as the pager's page change listener and draws the initial
 * state. onPageSelected then rebuilds the whole row for the new position. No dots are shown for a
 * null pager, a pager without an adapter, or one with fewer than two pages.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TopPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager pager = null;

    public TopPagerIndicator(final Context context) {
        super(context);
        initView(context);
    }

    public TopPagerIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopPagerIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(final Context context) {
        context.getResources();
    }

    /**
     * Removes all dots and adds one ImageView per adapter page on each call, so the row follows
     * the page count at that moment. With 3 pages and currentItem 1, the middle dot gets the
     * selected image.
     */
    private void updateView(final Context context, final int currentItem) {
        final ViewPager pager = this.pager;
        final PagerAdapter adapter;

        if (pager != null) {
            adapter = pager.getAdapter();
        } else {
            adapter = null;
        }

        // View構築
        this.removeAllViewsInLayout();
        final int count = adapter != null ? adapter.getCount() : 0;

        // 2枚未満（0, 1）の場合はIndicatorを出さない
        if (count < 2) {
            invalidate();
            return;
        }

        for (int i = 0; i < count; i++) {
            final LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final ImageView dot = new ImageView(context);
            dot.setLayoutParams(layoutParams);
            dot.setImageResource(i == currentItem ? 2131165829 : 2131165828);
            this.addView(dot);
        }

        invalidate();
    }

    public void setViewPager(final ViewPager pager) {
        this.pager = pager;

        // 解除扱い
        if (pager == null) {
            // -1 matches no dot, and with no pager the count is 0 anyway, so the row is simply
            // cleared.
            updateView(getContext(), -1);
            return;
        }

        // setOnPageChangeListener keeps a single listener and replaces any one set earlier on this
        // pager.
        pager.setOnPageChangeListener(this);

        // 現在のアイテムで初期化
        updateView(getContext(), pager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // nothing
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // nothing
    }

    @Override
    public void onPageSelected(final int position) {
        updateView(getContext(), position);
    }

}

/*
 * Adapts a list of PagerInfoBase items to a ViewPager. Each page view is built by the item's
 * createView when the pager requests that position, added to the pager, and used as the page key
 * itself, so isViewFromObject is an identity check.
 */
package com.obvovan.mfc.brprint_usb.v2.uiparts.tipsdialog;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final List<PagerInfoBase> viewInfoList;

    public MyPagerAdapter(final LayoutInflater _inflater, final List<PagerInfoBase> viewInfoList) {
        this.inflater = _inflater;
        this.viewInfoList = viewInfoList;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager)container).removeView((View)object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // A fresh view is built on each call; pages the pager destroys are removed and built again
        // when requested.
        final View pagerView = viewInfoList.get(position).createView(inflater, container, position);
        ((ViewPager)container).addView(pagerView, 0);
        return pagerView;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == (View)object;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing instead of failing.
        return (viewInfoList == null) ? 0 : viewInfoList.size();
    }
}

package com.obvovan.mfc.edittor.preview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.util.List;

/**
 * Pages of the touch pager: one TouchPagerItemView per item. Each page listens to this adapter,
 * so notifyDataSetChanged makes the pages still shown reload their images.
 */
public class TouchPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Layout params given to each page, or null for the pager's default.
     */
    private final ViewGroup.LayoutParams pageLayoutParams;
    private TouchPreviewParams params;
    private PreviewOnCheckedChangeListener previewOnCheckedChangeListener = null;

    public TouchPagerAdapter(Context context, TouchPreviewParams params) {
        this(context, null, params);
    }

    public TouchPagerAdapter(Context context, ViewGroup.LayoutParams pageLayoutParams, TouchPreviewParams params) {
        this.context = context;
        this.pageLayoutParams = pageLayoutParams;
        this.params = params;
    }

    public TouchPreviewParams getParams() {
        return params;
    }

    /**
     * Takes effect on the next notifyDataSetChanged.
     */
    public TouchPagerAdapter setParams(TouchPreviewParams params) {
        this.params = params;
        return this;
    }

    public void setPreviewOnCheckedChangeListener(PreviewOnCheckedChangeListener previewOnCheckedChangeListener) {
        this.previewOnCheckedChangeListener = previewOnCheckedChangeListener;
    }

    private List<? extends PreviewItemInterface> getList() {
        return params.getItemInfoList();
    }

    @Override
    public int getCount() {
        return getList().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final TouchPagerItemView page = new TouchPagerItemView(context, getList().get(position), position, params);
        page.setPreviewOnCheckedChangeListener(previewOnCheckedChangeListener);
        registerDataSetObserver(page.getDataSetObserver());
        if (pageLayoutParams != null) {
            container.addView(page, pageLayoutParams);
        } else {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final TouchPagerItemView page = (TouchPagerItemView) object;
        unregisterDataSetObserver(page.getDataSetObserver());
        container.removeView(page);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A page whose position is still in the list keeps its view and takes the item now at that
     * position; it then reloads through its observer. Pages past the end are removed.
     */
    @Override
    public int getItemPosition(Object object) {
        final TouchPagerItemView page = (TouchPagerItemView) object;
        final List<? extends PreviewItemInterface> list = getList();
        final int pageno = page.getPageno();
        if (pageno < 0 || pageno >= list.size()) {
            return POSITION_NONE;
        }
        page.setItemInfo(list.get(pageno));
        return POSITION_UNCHANGED;
    }
}

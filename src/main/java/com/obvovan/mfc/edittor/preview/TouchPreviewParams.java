package com.obvovan.mfc.edittor.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;
import java.util.List;

/**
 * What the touch preview shows: the items, whether their checkboxes are visible, and how their
 * images are loaded. Adapters compare params with equals to decide whether loaded images are
 * still valid.
 */
public class TouchPreviewParams {

    /**
     * Loads the item's printable image at the requested size, with nothing applied.
     */
    private static final PreviewBitmapLoadAdapter PRINTABLE_BITMAP_LOADER = new PreviewBitmapLoadAdapter() {
        @Override
        public Bitmap loadBitmap(Context context, PreviewItemInterface item, int width, int height, BitmapFactory.Options options) throws IOException {
            if (item == null) {
                throw new IOException("no item");
            }
            return item.getPrintableBitmap(context, width, height);
        }
    };

    private List<? extends PreviewItemInterface> itemInfoList;
    private int checkboxVisiblity = View.VISIBLE;
    private PreviewBitmapLoadAdapter previewBitmapLoadAdapter = PRINTABLE_BITMAP_LOADER;

    public TouchPreviewParams(List<? extends PreviewItemInterface> itemInfoList) {
        this.itemInfoList = checkNotNull(itemInfoList);
    }

    /**
     * The copy shares the item list and the loader with src.
     */
    public TouchPreviewParams(TouchPreviewParams src) {
        this.itemInfoList = src.itemInfoList;
        this.checkboxVisiblity = src.checkboxVisiblity;
        this.previewBitmapLoadAdapter = src.previewBitmapLoadAdapter;
    }

    /**
     * Returned as the list type the caller expects, e.g. the concrete item list it set.
     */
    @SuppressWarnings("unchecked")
    public <T extends List<? extends PreviewItemInterface>> T getItemInfoList() {
        return (T) itemInfoList;
    }

    public void setItemInfoList(List<? extends PreviewItemInterface> itemInfoList) {
        this.itemInfoList = checkNotNull(itemInfoList);
    }

    /**
     * View.VISIBLE, INVISIBLE or GONE, applied to each page's checkbox once its image is shown.
     */
    public int getCheckboxVisiblity() {
        return checkboxVisiblity;
    }

    public void setCheckboxVisiblity(int checkboxVisiblity) {
        this.checkboxVisiblity = checkboxVisiblity;
    }

    public PreviewBitmapLoadAdapter getPreviewBitmapLoadAdapter() {
        return previewBitmapLoadAdapter;
    }

    /**
     * null restores the plain printable-image loader.
     */
    public void setPreviewBitmapLoadAdapter(PreviewBitmapLoadAdapter previewBitmapLoadAdapter) {
        this.previewBitmapLoadAdapter = previewBitmapLoadAdapter != null ? previewBitmapLoadAdapter : PRINTABLE_BITMAP_LOADER;
    }

    private static List<? extends PreviewItemInterface> checkNotNull(List<? extends PreviewItemInterface> itemInfoList) {
        if (itemInfoList == null)
            throw new NullPointerException("itemInfoList");
        return itemInfoList;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TouchPreviewParams)) return false;
        final TouchPreviewParams other = (TouchPreviewParams) o;
        return checkboxVisiblity == other.checkboxVisiblity
                && itemInfoList.equals(other.itemInfoList)
                && previewBitmapLoadAdapter.equals(other.previewBitmapLoadAdapter);
    }

    @Override
    public int hashCode() {
        int result = itemInfoList.hashCode();
        result = result * 59 + checkboxVisiblity;
        result = result * 59 + previewBitmapLoadAdapter.hashCode();
        return result;
    }
}

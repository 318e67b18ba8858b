/*
 * A PaperViewParam whose setters for dpi, crop, skew, rotation, scale, bitmap rectangle, auto
 * layout and paper size do nothing. This lets one shared instance stand for having no parameters
 * without callers altering it. Getters, and every method not overridden here, behave as in
 * PaperViewParam.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import android.graphics.BitmapFactory;

import com.obvovan.mfc.edittor.edit.paper.EdittorPaperSize;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PointFF;
import com.obvovan.mfc.edittor.edit.paper.RectFF;

public class NullPaperViewParam extends PaperViewParam {

    @Override
    public synchronized PaperViewParam setDpi(PointFF dpi) {
        return this;
    }

    @Override
    public synchronized PaperViewParam setDpi(float dpi) {
        return this;
    }

    @Override
    public synchronized PaperViewParam setDpiByMaxPx(int maxWidthPx, int maxHeightPx) {
        return this;
    }

    @Override
    public void setCropRect(RectFF crop) {
    }

    @Override
    public void setSkew(float skew) {
    }

    @Override
    public void setRotateR90() {
    }

    @Override
    public void setBitmapRotate(float angleDeg) {
    }

    @Override
    public void setBitmapRotateOffset(PointFF rotate) {
    }

    @Override
    public void setBitmapScale(float scaleX, float scaleY) {
    }

    @Override
    public void setBitmapRect(RectFF rect) {
    }

    /**
     * Because auto layout is ignored, laying out an item that still holds this value leaves the
     * value unchanged.
     */
    @Override
    public void setBitmapAutoLayout(int bitmapWidthPx, int bitmapHeightPx, FitInMode fitInMode) {
    }

    @Override
    public void setBitmapAutoLayout(BitmapFactory.Options options, FitInMode fitInMode) {
    }

    @Override
    public void setBitmapAutoLayout(RectFF margin) {
    }

    @Override
    public void setPaperSize(EdittorPaperSize paperSize) {
    }
}

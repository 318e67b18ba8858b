/*
 * Adapts page preview bitmaps to a print job ticket. The constructor reads media size, dpi, color
 * and margins from the ticket's print section, using defaults for absent items, and precomputes
 * pixel sizes and flags. loadBitmap then pads the page with scaled margins and greys it for
 * monochrome jobs, and stretches it when horizontal and vertical dpi differ. Each replaced bitmap
 * is recycled. equals and hashCode compare the derived values, so different tickets that yield the
 * same values are equal.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.edittor.edit.paper.PointS;
import com.obvovan.mfc.edittor.edit.paper.RectS;
import com.obvovan.mfc.edittor.preview.PreviewBitmapLoadAdapter;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.IOException;

public class CjtPreviewBitmapLoadAdapter implements PreviewBitmapLoadAdapter {
    private static final String TAG = CjtPreviewBitmapLoadAdapter.class.getSimpleName();

    /** 白黒カラーマトリクス. */
    public static final ColorMatrixColorFilter BW_FILTER = createColorMatrixColorFilter(0f);

    /**
     * One shared Paint carrying the zero-saturation filter, set up in the static block below.
     * Every monochrome adapter uses it as its monoPaint.
     */
    private static final Paint BW_PAINT = new Paint();

    static {
        BW_PAINT.setColorFilter(BW_FILTER);
    }

    private static final CJT.MediaSizeTicketItem DEFAULT_MEDIASIZE_TICKET = CJT.MediaSizeTicketItem.newBuilder()
            .setWidthMicrons(210000).setHeightMicrons(280000).build();

    private static final CJT.DpiTicketItem DEFAULT_DPI_TICKET = CJT.DpiTicketItem.newBuilder()
            .setHorizontalDpi(300).setVerticalDpi(300).build();

    private static final CJT.MarginsTicketItem DEFAULT_MARGINES_TICKET = CJT.MarginsTicketItem.newBuilder().build();

    private static final CDD.Color.Type DEFAULT_COLOR_TICKET = CDD.Color.Type.STANDARD_COLOR;

    private final boolean color;
    private final Paint monoPaint;
    /**
     * True only when the ticket has both dpi axes and they differ; loadBitmap then stretches the
     * result.
     */
    private final boolean trueIfDifferentDpi;
    private final boolean trueIfRequireMargins;
    private final PointF dpi;
    /**
     * Printable area in ticket-resolution pixels, which is the media size minus the margins. It is
     * zero unless margins are needed and the ticket has both media size and dpi.
     */
    private final PointS mediaSizePx;
    private final RectS marginRectPx;

    /**
     * Lets a subclass refuse equality, so equals stays symmetric across subclasses.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CjtPreviewBitmapLoadAdapter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CjtPreviewBitmapLoadAdapter)) return false;
        final CjtPreviewBitmapLoadAdapter other = (CjtPreviewBitmapLoadAdapter) o;
        // monoPaint is left out because it follows directly from color.
        if (!other.canEqual((Object) this)) return false;
        final Object this$mediaSizePx = this.mediaSizePx;
        final Object other$mediaSizePx = other.mediaSizePx;
        if (this$mediaSizePx == null ? other$mediaSizePx != null : !this$mediaSizePx.equals(other$mediaSizePx)) return false;
        final Object this$marginRectPx = this.marginRectPx;
        final Object other$marginRectPx = other.marginRectPx;
        if (this$marginRectPx == null ? other$marginRectPx != null : !this$marginRectPx.equals(other$marginRectPx)) return false;
        final Object this$dpi = this.dpi;
        final Object other$dpi = other.dpi;
        if (this$dpi == null ? other$dpi != null : !this$dpi.equals(other$dpi)) return false;
        if (this.color != other.color) return false;
        if (this.trueIfDifferentDpi != other.trueIfDifferentDpi) return false;
        if (this.trueIfRequireMargins != other.trueIfRequireMargins) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal adapters get equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $mediaSizePx = this.mediaSizePx;
        result = result * PRIME + ($mediaSizePx == null ? 43 : $mediaSizePx.hashCode());
        final Object $marginRectPx = this.marginRectPx;
        result = result * PRIME + ($marginRectPx == null ? 43 : $marginRectPx.hashCode());
        final Object $dpi = this.dpi;
        result = result * PRIME + ($dpi == null ? 43 : $dpi.hashCode());
        result = result * PRIME + (this.color ? 79 : 97);
        result = result * PRIME + (this.trueIfDifferentDpi ? 79 : 97);
        result = result * PRIME + (this.trueIfRequireMargins ? 79 : 97);
        return result;
    }

    public CjtPreviewBitmapLoadAdapter(final CJT.CloudJobTicket cjt) {
        this(Preconditions.checkNotNull(cjt.getPrint()));
    }

    public CjtPreviewBitmapLoadAdapter(final CJT.PrintTicketSection pts) {
        // Each absent ticket item falls back to the matching default above.
        final CJT.MediaSizeTicketItem ms = pts.hasMediaSize() ? pts.getMediaSize() : DEFAULT_MEDIASIZE_TICKET;
        final CJT.DpiTicketItem dpi = pts.hasDpi() ? pts.getDpi() : DEFAULT_DPI_TICKET;
        final CDD.Color.Type c = pts.hasColor() ? pts.getColor().getType() : DEFAULT_COLOR_TICKET;
        final CJT.MarginsTicketItem ma = pts.hasMargins() ? pts.getMargins() : DEFAULT_MARGINES_TICKET;

        this.color = isLocalColor(c);
        // Null for color jobs, which tells loadBitmap to skip greying.
        this.monoPaint = isLocalColor(c) ? null : BW_PAINT;
        this.trueIfDifferentDpi = isDifferentDpi(dpi);
        this.trueIfRequireMargins = isRequireMargins(ma);
        this.dpi = new PointF(dpi.getHorizontalDpi(), dpi.getVerticalDpi());
        // Width uses the left and right margins at horizontal dpi, and height uses the top and
        // bottom margins at vertical dpi.
        this.mediaSizePx = this.trueIfRequireMargins && pts.hasMediaSize() && pts.hasDpi()
                ? new PointS(
                    BitmapUtil.micron2px(ms.getWidthMicrons() - ma.getLeftMicrons() - ma.getRightMicrons(), dpi.getHorizontalDpi()),
                    BitmapUtil.micron2px(ms.getHeightMicrons() - ma.getTopMicrons() - ma.getBottomMicrons(), dpi.getVerticalDpi())) :
                new PointS(0, 0);
        this.marginRectPx = this.trueIfRequireMargins && pts.hasMargins() && pts.hasDpi()
                ? new RectS(
                    BitmapUtil.micron2px(ma.getLeftMicrons(), dpi.getHorizontalDpi()),
                    BitmapUtil.micron2px(ma.getTopMicrons(), dpi.getVerticalDpi()),
                    BitmapUtil.micron2px(ma.getRightMicrons(), dpi.getHorizontalDpi()),
                    BitmapUtil.micron2px(ma.getBottomMicrons(), dpi.getVerticalDpi())) :
                new RectS(0, 0, 0, 0);
        Log.d(TAG, "c'tor mediaSizePx=" + this.mediaSizePx);
        Log.d(TAG, "c'tor marginRectPx=" + this.marginRectPx);
    }

    @Override
    public Bitmap loadBitmap(final Context context, final PreviewItemInterface pii, int width, int height, final BitmapFactory.Options options) throws IOException {
        Bitmap result = pii.getPrintableBitmap(context, width, height);
        // A single pass handles both padding and greying; a monochrome job with no margins gets
        // scale 0, so the bitmap is only greyed.
        if (this.trueIfRequireMargins || this.monoPaint != null) {
            // [背景色] Label 透明色 / その他 白色
            final int bgColor = (pii.isCdLabelImage() ? 0x00000000 : 0xFFFFFFFF);
            result = autoRecycle(createBitmapWithMarginsAndBw(result, this.monoPaint, bgColor), result);
        }
        // Uses the ticket's own dpi. A ticket with no dpi, or missing either axis, is never stretched.
        if (this.trueIfDifferentDpi) {
            result = autoRecycle(BitmapUtil.stretchBitmapAdjustAspect(result, this.dpi), result);
        }
        return result;
    }

    private Bitmap createBitmapWithMarginsAndBw(final Bitmap source, final Paint paint, final int bgColor) {
        // Maps ticket-resolution margins onto the preview's size. For example, with mediaSizePx.x
        // of 2400 and a source width of 600, scaleX is 0.25, and a 59 px left margin becomes
        // (int)(14.75 + 0.5) = 15. A zero media size makes the scale 0, so the margins collapse.
        final float scaleX = this.mediaSizePx.x != 0 ? (float) source.getWidth() / this.mediaSizePx.x : 0f;
        final float scaleY = this.mediaSizePx.y != 0 ? (float) source.getHeight() / this.mediaSizePx.y : 0f;
        final RectS marginsPx = new RectS(
                (int)(this.marginRectPx.left * scaleX + 0.5f),
                (int)(this.marginRectPx.top * scaleY + 0.5f),
                (int)(this.marginRectPx.right * scaleX + 0.5f),
                (int)(this.marginRectPx.bottom * scaleY + 0.5f));
        // ARGB_8888 keeps the transparent CD label background.
        final Bitmap bitmap = Bitmap.createBitmap(source.getWidth() + marginsPx.left + marginsPx.right, source.getHeight() + marginsPx.top + marginsPx.bottom, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        // A null paint draws the source unchanged, and BW_PAINT draws it in grey.
        canvas.drawBitmap(source, marginsPx.left, marginsPx.top, paint);
        return bitmap;
    }

    /**
     * Recycles the old bitmap only when a new one replaced it and it is not yet recycled. Callers
     * must not use oldBmp afterwards.
     */
    private static Bitmap autoRecycle(final Bitmap newBmp, final Bitmap oldBmp) {
        if (newBmp != oldBmp) {
            if (!oldBmp.isRecycled()) {
                oldBmp.recycle();
            }
        }
        return newBmp;
    }

    /**
     * A saturation of 0 maps each color to its grey level.
     */
    private static ColorMatrixColorFilter createColorMatrixColorFilter(final float saturation) {
        final ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        return new ColorMatrixColorFilter(cm);
    }

    private static boolean isDifferentDpi(final CJT.DpiTicketItem dpi) {
        return dpi != null
                && dpi.hasHorizontalDpi() && dpi.hasVerticalDpi() && dpi.getHorizontalDpi() != dpi.getVerticalDpi();
    }

    /**
     * True if any side is present and non-zero.
     */
    private static boolean isRequireMargins(final CJT.MarginsTicketItem margins) {
        return (margins.hasLeftMicrons() && margins.getLeftMicrons() != 0)
                || (margins.hasTopMicrons() && margins.getTopMicrons() != 0)
                || (margins.hasRightMicrons() && margins.getRightMicrons() != 0)
                || (margins.hasBottomMicrons() && margins.getBottomMicrons() != 0);
    }

    /**
     * Only the two monochrome types count as non-color, so any other type, including null, renders
     * in color.
     */
    private static boolean isLocalColor(final CDD.Color.Type type) {
        return !CDD.Color.Type.STANDARD_MONOCHROME.equals(type)
                && !CDD.Color.Type.CUSTOM_MONOCHROME.equals(type);
    }
}

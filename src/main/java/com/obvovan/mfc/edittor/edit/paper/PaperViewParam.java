/*
 * Holds the serializable geometry of one image placed on a paper: paper size, dpi, crop rect,
 * bitmap rect, rotation and rotation pivot, all in pixels at the current dpi. The rotation splits
 * into an orientation of whole quarter turns and a skew within 45 degrees either way. setDpi
 * rescales the geometry when the dpi changes. The auto-layout methods place the bitmap through
 * EdittorPaperSize and derive the crop from it. The pivot is measured from bitmapRect's corner and
 * is refreshed by the methods that move the rects, though setBitmapRect leaves it as it is.
 */
package com.obvovan.mfc.edittor.edit.paper;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.obvovan.mfc.edittor.edit.Log;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class PaperViewParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final static String TAG = PaperViewParam.class.getSimpleName();

    public enum FitInMode {
        NO_FITTING,
        FIT_TO_PAGE,
        FIT_TO_PAGE_WITH_AUTO_ROTATE,
        FILL_PAGE,
        FILL_PAGE_WITH_AUTO_ROTATE
    }

    /**
     * Half a quarter turn; adding it before flooring to a multiple of 90 rounds an angle to its
     * nearest quarter turn.
     */
    private final float DEG_PARTICULARLY = 45;

    protected EdittorPaperSize paperSize = EdittorPaperSize.A4;
    protected volatile PointFF dpi = new PointFF(300,300);
    /**
     * Field order matters here: cropRect reads paperSize and dpi, and the pivot reads cropRect, so
     * each is declared after what it uses. By default the crop covers the whole paper.
     */
    protected RectFF cropRect = new RectFF(0, 0, paperSize.getPxWidth(dpi.x), paperSize.getPxHeight(dpi.y)); // crop base size
    protected RectFF bitmapRect = new RectFF();
    protected float bitmapRotate = 0;
    protected PointFF bitmapRotateOffset = new PointFF(cropRect.centerX(), cropRect.centerY());

    protected boolean cropMode = false;

    public PaperViewParam() {
        super();
    }

    public PaperViewParam(EdittorPaperSize paperSize, PointFF dpi) {
        super();
        this.paperSize = paperSize;
        this.dpi = dpi;
        cropRect = new RectFF(0, 0, paperSize.getPxWidth(dpi.x), paperSize.getPxHeight(dpi.y));
        bitmapRect = new RectFF();
        bitmapRotate = 0;
        bitmapRotateOffset = new PointFF(cropRect.centerX(), cropRect.centerY());
    }

    public PaperViewParam(PaperViewParam other) {
        this.paperSize = other.paperSize;
        this.dpi = other.dpi;
        // The rects and the pivot are copied, while paperSize and dpi are shared; setDpi replaces
        // dpi rather than changing it.
        this.cropRect = new RectFF(other.cropRect);
        this.bitmapRect = new RectFF(other.bitmapRect);
        this.bitmapRotate = other.bitmapRotate;
        this.bitmapRotateOffset = new PointFF(other.bitmapRotateOffset);
        this.cropMode = other.cropMode;
    }

    public boolean isCropMode() {
        return cropMode;
    }

    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
    }

    public EdittorPaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(EdittorPaperSize paperSize) {
        if (paperSize == null)
            throw new NullPointerException("paperSize");
        this.paperSize = paperSize;
    }

    public RectFF getCropRect() {
        return cropRect;
    }

    public RectFF getBitmapRect() {
        return bitmapRect;
    }

    /**
     * Unlike setCropRect, this does not recompute the pivot offset; updateBitmapRotateOffset does
     * that.
     */
    public void setBitmapRect(RectFF bitmapRect) {
        if (bitmapRect == null)
            throw new NullPointerException("bitmapRect");
        this.bitmapRect = bitmapRect;
    }

    public float getBitmapRotate() {
        return bitmapRotate;
    }

    public void setBitmapRotate(float bitmapRotate) {
        this.bitmapRotate = bitmapRotate;
    }

    public PointFF getBitmapRotateOffset() {
        return bitmapRotateOffset;
    }

    public void setBitmapRotateOffset(PointFF bitmapRotateOffset) {
        if (bitmapRotateOffset == null)
            throw new NullPointerException("bitmapRotateOffset");
        this.bitmapRotateOffset = bitmapRotateOffset;
    }

    public void setCropRect(RectFF cropRect) {
        this.cropRect = cropRect;
        updateBitmapRotateOffset();
    }

    public void updateBitmapRotateOffset() {
        bitmapRotateOffset = getBitmapRotateOffset(bitmapRect, cropRect);
    }

    /**
     * Compares every geometry field except cropMode, with exact float equality for the rotation.
     */
    public static boolean hasDifference(PaperViewParam param1, PaperViewParam param2) {
        return !EdittorPaperSize.isSamePaperSize(param1.paperSize, param2.paperSize) ||
                !param1.dpi.equals(param2.dpi) ||
                !param1.cropRect.equals(param2.cropRect) ||
                !param1.bitmapRect.equals(param2.bitmapRect) ||
                param1.bitmapRotate != param2.bitmapRotate ||
                !param1.bitmapRotateOffset.equals(param2.bitmapRotateOffset);
    }

    /**
     * Crop center minus bitmap corner: a bitmap at left 100, top 200 with the crop centered at
     * 500,700 gives 400,500.
     */
    protected static PointFF getBitmapRotateOffset(RectF bmRect, RectF cropRect) {
        float px = cropRect.centerX() - bmRect.left;
        float py = cropRect.centerY() - bmRect.top;
        PointFF ret = new PointFF(px, py);
        Log.d(TAG, String.format("getImageRotateOffset()bmRect=%s,cropRect=%s -> %s", bmRect, cropRect, ret));
        return ret;
    }

    public float getSkew() {
        return getSkew(bitmapRotate);
    }

    /**
     * The result lies in the range from -45 up to but not including 45: rotate 100 gives 145 % 90
     * - 45 = 10, and rotate 350 gives 35 - 45 = -10.
     */
    private float getSkew(float rotDeg) {
        // 回転
        return (absDegrees(rotDeg + 45)) % 90 - DEG_PARTICULARLY;
    }

    /**
     * Nearest quarter turn in 0..270: rotate 100 gives 90, rotate 350 gives 0, and exactly 45
     * rounds up to 90.
     */
    public int getBitmapOrientation() {
        return getBitmapOrientation(bitmapRotate + DEG_PARTICULARLY);
    }

    private static int getBitmapOrientation(float rotDeg) {
        return ((int) absDegrees(rotDeg)) / 90 * 90;
    }

    /**
     * Keeps the orientation and replaces the skew: rotate 100 with skew -5 becomes 85. A skew
     * beyond 45 either way shifts the orientation the next time it is read.
     */
    public void setSkew(float skew) {
        this.bitmapRotate = getBitmapOrientation() + skew;
    }

    /**
     * In crop mode the paper itself turns and its size is swapped; otherwise paperSize stays and
     * only the crop and bitmap rects turn.
     */
    public void setRotateR90() {
        if (!isCropMode()) {
            setRotateR90Paper();
        } else {
            setRotateR90Crop();
        }
    }

    private void setRotateR90Paper() {

        cropRect.rotate(90d);
        // The bitmap turns about the center the crop rect has after its own turn.
        bitmapRect.rotate(90d, cropRect.centerX(), cropRect.centerY());

        bitmapRotate += 90;
        bitmapRotate %= 360;

        bitmapRotateOffset = getBitmapRotateOffset(bitmapRect, cropRect);

    }

    /**
     * Rotates everything about the paper's center. It then shifts so the rotated paper starts at
     * 0,0 again and swaps the paper size. The offset is relative to bitmapRect, which moves with
     * cropRect, so the shift leaves it unchanged.
     */
    private void setRotateR90Crop() {
        PointFF dpi = getDpi();
        RectFF rc = new RectFF(0, 0, paperSize.getPxWidth(dpi.x), paperSize.getPxHeight(dpi.y));

        bitmapRect.rotate(90d, rc.centerX(), rc.centerY());
        cropRect.rotate(90d, rc.centerX(), rc.centerY());
        // The paper rect is turned only after serving as the pivot.
        rc.rotate(90d);

        bitmapRotate += 90;
        bitmapRotate %= 360;

        bitmapRotateOffset = getBitmapRotateOffset(bitmapRect, cropRect);

        cropRect.offset(-rc.left, -rc.top);
        bitmapRect.offset(-rc.left, -rc.top);

        paperSize = paperSize.rotateNew(90);

    }

    public float getPaperWidth() {
        return paperSize.getPxWidth(getDpi().x);
    }

    public float getPaperHeight() {
        return paperSize.getPxHeight(getDpi().y);
    }

    synchronized public PointFF getDpi() {
        return this.dpi;
    }

    /**
     * Scales every rect and the pivot by new dpi over old dpi so they keep their size on paper:
     * going from 300 to 150 halves them, so a crop 2480 wide becomes 1240. The old dpi must be
     * nonzero on both axes.
     */
    synchronized public PaperViewParam setDpi(PointFF dpi) {
        Log.d(TAG,"setDpi("+dpi);
        double scaleX = dpi.x / this.dpi.x;
        double scaleY = dpi.y / this.dpi.y;
        this.cropRect = RectUtil.scale(this.cropRect, scaleX, scaleY);
        this.bitmapRect = RectUtil.scale(this.bitmapRect, scaleX, scaleY);
        this.bitmapRotateOffset.scale(scaleX, scaleY);
        this.dpi = dpi;
        return this;
    }

    synchronized public PaperViewParam setDpi(float scdpi) {
        return setDpi(new PointFF(scdpi, scdpi));
    }

    /**
     * Picks one scale so the whole paper fits the box and keeps its proportions: a 2000x3000 px
     * paper at 300 dpi in a 1000x1000 box gives min(0.5, 0.333) and dpi 100.
     */
    synchronized public PaperViewParam setDpiByMaxPx(int maxWidth, int maxHeight) {
        float scaleX = maxWidth / paperSize.getPxWidth(this.dpi.x);
        float scaleY = maxHeight / paperSize.getPxHeight(this.dpi.y);
        float scale = Math.min(scaleX, scaleY);
        setDpi(new PointFF(scale * dpi.x, scale * dpi.y));
        return this;
    }

    public void setBitmapScale(float scaleX, float scaleY) {
        Log.d(TAG, String.format("setBitmapScale(%f,%f)", scaleX, scaleY));
    }

    /**
     * Returns the largest power of two not above the value, or 1 for values up to 1: 3 gives 2, 5
     * gives 4, 8 gives 8.
     */
    private int getRealInSampleSize(int longSide) {
        if (longSide <= 1) {
            return 1;
        }

        int ret = 1;
        while (longSide > 1) {
            ret <<= 1;
            longSide >>= 1;
        }
        return ret;
    }

    /**
     * at first, set Dpi
     */
    public void setBitmapAutoLayout(
            BitmapFactory.Options options,
            FitInMode fitToPage) {

        // BitmapFactory uses only powers of two as sample size, so the decoded size times that
        // factor gives back the source size: outWidth 500 with inSampleSize 3 means 1000.
        int realInSampleSize = getRealInSampleSize(options.inSampleSize);

        setBitmapAutoLayout(
                options.outWidth * realInSampleSize,
                options.outHeight * realInSampleSize,
                fitToPage
                );

    }

    /**
     * at first, set Dpi
     */
    public void setBitmapAutoLayout(int widthPx, int heightPx, FitInMode fitToPage) {
        PointFF dpi = getDpi();
        bitmapRotate = paperSize.getFitInRotate(dpi, widthPx, heightPx, fitToPage);
        // A rotation that is an odd number of quarter turns, such as 90, swaps width and height
        // before the fit.
        bitmapRect = paperSize.getFitInRect(dpi,
                bitmapRotate % 180 == 0 ? widthPx : heightPx,
                bitmapRotate % 180 == 0 ? heightPx : widthPx,
                fitToPage);
        cropRect = paperSize.cropRect(dpi, bitmapRect);
        bitmapRotateOffset = getBitmapRotateOffset(bitmapRect, cropRect);

    }

    public void setBitmapAutoLayout(RectFF rc) {
        this.bitmapRect = rc;
        cropRect = paperSize.cropRect(getDpi(), rc);
        bitmapRotateOffset = getBitmapRotateOffset(rc, cropRect);
    }

    public PointFF getBitmapAcpectRatio() {
        // The long side is scaled to 1: 400x200 gives 1, 0.5. An empty rect counts as equal and
        // gives 1, 1 instead of dividing by zero.
        if (bitmapRect.width() == bitmapRect.height()) {
            return new PointFF(1f, 1f);
        } else if (bitmapRect.width() > bitmapRect.height()) {
            return new PointFF(1f, bitmapRect.height() / bitmapRect.width());
        } else {// width<height
            return new PointFF(bitmapRect.width() / bitmapRect.height(), 1f);
        }
    }

    /**
     * Copies other's geometry into this dpi and keeps this paperSize and dpi: with this at 150 and
     * other at 300, everything scales by 0.5. The rects and pivot are taken by reference and
     * scaled in place, so other holds the same scaled objects afterwards.
     */
    public void convertFrom(PaperViewParam other) {

        float mmx = dpi.x / other.dpi.x;
        float mmy = dpi.y / other.dpi.y;

        bitmapRotate = other.bitmapRotate;

        bitmapRotateOffset = other.bitmapRotateOffset;
        bitmapRotateOffset.x *= mmx;
        bitmapRotateOffset.y *= mmy;

        cropRect = other.cropRect;
        cropRect.left *= mmx;
        cropRect.right *= mmx;
        cropRect.top *= mmy;
        cropRect.bottom *= mmy;

        bitmapRect = other.bitmapRect;
        bitmapRect.left *= mmx;
        bitmapRect.right *= mmx;
        bitmapRect.top *= mmy;
        bitmapRect.bottom *= mmy;

    }

    private static float absDegrees(float deg) {
        // Java's % keeps the sign of the dividend, so 360 is added first: -30 becomes 330, and
        // every result lies in [0, 360).
        return (deg % 360 + 360) % 360;
    }

}

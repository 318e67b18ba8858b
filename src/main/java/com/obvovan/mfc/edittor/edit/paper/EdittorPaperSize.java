/*
 * Describes a paper size in millimetres and inches, plus optional tables of exact pixel sizes
 * keyed by whole dpi, and turns it into pixel sizes, rectangles and fit or fill placements inside
 * a view. The factories build sizes from inches, microns or pixels, and the constructors also fill
 * in whichever unit is missing. getPxWidth and getPxHeight are the single route to pixels:
 * getRect, the fit and crop helpers, the rotation decision and isSamePaperSize all call them.
 * Instances hold the table objects they are given, so copies and rotated sizes share those tables
 * with the original.
 */
package com.obvovan.mfc.edittor.edit.paper;

import android.graphics.RectF;

import java.io.Serializable;

public class EdittorPaperSize implements Serializable {

    /**
     * Tolerance for deciding that a requested dpi is a whole number and may be looked up in a
     * pixel table.
     */
    private static final double DOUBLE_COMPARE_THRESHOLD = 1E-07;
    /**
     * Written as a float literal, so the stored double is the nearest float to 25.4, and every
     * mm/inch conversion uses that value.
     */
    private static final double MM_PER_INCH = 25.4f;
    private static final double MICRON_PER_MILLS = 1000;
    private static final int DPI300 = 300;

    /**
     * Maps an integer dpi to an exact pixel width; a missing or non-positive entry means the width
     * is computed from inches instead.
     */
    private final SparseIntArraySerializable pxWidthDpiTable;
    private final SparseIntArraySerializable pxHeightDpiTable;
    private final String tag;
    private final double mmWidth;
    private final double mmHeight;
    private final double inWidth;
    private final double inHeight;

    /**
     * The 300 and 600 dpi entries are appended before writeProtect is called on each table.
     */
    public static final EdittorPaperSize A4 = new EdittorPaperSize(
            210.0, 297.0, 8.27, 11.7,
            new SparseIntArraySerializable().appendAnd(300, 2480).appendAnd(600, 4960).writeProtect(),
            new SparseIntArraySerializable().appendAnd(300, 3508).appendAnd(600, 7016).writeProtect(),
            "A4"
    );

    public static final EdittorPaperSize A3 = new EdittorPaperSize(297.0, 420.0, 11.7, 16.5,
            new SparseIntArraySerializable().appendAnd(300, 3508).appendAnd(600, 7016).writeProtect(),
            new SparseIntArraySerializable().appendAnd(300, 4961).appendAnd(600, 9922).writeProtect(),
            "A3"
    );

    public String toString() {
        return "EdittorPaperSize(inWidth=" + this.getInWidth() + ", inHeight=" + this.getInHeight() + ", mmWidth=" + this.getMmWidth() + ", mmHeight=" + this.getMmHeight() + ", tag=" + tag + ", pxWidthDpiTable=" + this.getPxWidthDpiTable() + ", pxHeightDpiTable=" + this.getPxHeightDpiTable() + ")";
    }

    public double getInWidth() {
        return this.inWidth;
    }

    public double getInHeight() {
        return this.inHeight;
    }

    public double getMmWidth() {
        return this.mmWidth;
    }

    public double getMmHeight() {
        return this.mmHeight;
    }

    public SparseIntArraySerializable getPxWidthDpiTable() {
        return pxWidthDpiTable;
    }

    public SparseIntArraySerializable getPxHeightDpiTable() {
        return pxHeightDpiTable;
    }

    /**
     * Millimetres are rounded to whole numbers, e.g. 8.5 in becomes 215.9 mm and then 216. The
     * tables start empty, so pixel sizes are always computed.
     */
    public static EdittorPaperSize fromInch(double inWidth, double inHeight, String tag) {
        int mmWidth = (int) Math.round((inWidth * MM_PER_INCH));
        int mmHeight = (int) Math.round((inHeight * MM_PER_INCH));
        return new EdittorPaperSize(mmWidth, mmHeight, inWidth, inHeight, new SparseIntArraySerializable(), new SparseIntArraySerializable(), tag);
    }

    public static EdittorPaperSize fromMicron(int micronWidth, int micronHeight, String tag) {
        return EdittorPaperSize.fromMicron(micronWidth, micronHeight, new SparseIntArraySerializable(), new SparseIntArraySerializable(), tag);
    }

    /**
     * Example: 210000 by 297000 gives 210.0 by 297.0 mm and about 8.27 by 11.69 in.
     */
    public static EdittorPaperSize fromMicron(int micronWidth, int micronHeight, SparseIntArraySerializable pxWidthDpi, SparseIntArraySerializable pxHeightDpi, String tag) {
        double mmWidth = micronWidth / MICRON_PER_MILLS;
        double mmHeight = micronHeight / MICRON_PER_MILLS;
        return new EdittorPaperSize(mmWidth, mmHeight, mmWidth / MM_PER_INCH, mmHeight / MM_PER_INCH, pxWidthDpi, pxHeightDpi, tag);
    }

    /**
     * Fractional dpi is truncated toward zero, e.g. 299.9 becomes 299.
     */
    public static EdittorPaperSize fromPixel(int pxWidth, int pxHeight, PointFF dpiF, String tag) {
        return EdittorPaperSize.fromPixel(pxWidth, pxHeight, new PointS((int) dpiF.x, (int) dpiF.y), tag);
    }

    /**
     * dpi is checked before the divisions, and both pixel sizes must be strictly positive.
     * Example: 2480 px at 300 dpi gives about 8.267 in and 209.97 mm, and the table entry makes
     * getPxWidth(300) return exactly 2480.
     */
    public static EdittorPaperSize fromPixel(int pxWidth, int pxHeight, PointS dpi, String tag) {
        checkDpi(dpi);
        final double inWidth = (double) checkZeroOrPositive(pxWidth, "pxWidth wrong") / (double) dpi.x;
        final double inHeight = (double) checkZeroOrPositive(pxHeight, "pxHeight wrong") / (double) dpi.y;
        final double mmWidth = pxWidth * MM_PER_INCH / dpi.x;
        final double mmHeight = pxHeight * MM_PER_INCH / dpi.y;

        final SparseIntArraySerializable pxWidthDpi = new SparseIntArraySerializable();
        final SparseIntArraySerializable pxHeightDpi = new SparseIntArraySerializable();
        pxWidthDpi.append(dpi.x, pxWidth);
        pxHeightDpi.append(dpi.y, pxHeight);

        return new EdittorPaperSize(mmWidth, mmHeight, inWidth, inHeight, pxWidthDpi, pxHeightDpi, tag);
    }

    private static PointS checkDpi(PointS dpi) {
        if (dpi.x <= 0 || dpi.y <= 0) {
            throw new IllegalArgumentException("dpi param maybe zero " + dpi);
        }
        return dpi;
    }

    /**
     * Rejects zero as well as negatives, so the accepted range is 1 and up.
     */
    private static int checkZeroOrPositive(int value, String msg) {
        if (value <= 0) {
            throw new IllegalArgumentException(msg + " (" + value + ")");
        }
        return value;
    }

    /**
     * The pixel tables are shared with the source, not copied.
     */
    public EdittorPaperSize(EdittorPaperSize paperSize) {
        this(paperSize.mmWidth, paperSize.mmHeight, paperSize.inWidth, paperSize.inHeight, paperSize.pxWidthDpiTable, paperSize.pxHeightDpiTable, paperSize.tag);
    }

    public EdittorPaperSize(double mmWidth, double mmHeight, double inWidth, double inHeight, final SparseIntArraySerializable pxWidthDpiTable, final SparseIntArraySerializable pxHeightDpiTable, String tag) {
        this.mmHeight = mmHeight;
        this.mmWidth = mmWidth;
        this.inHeight = inHeight;
        this.inWidth = inWidth;
        this.pxWidthDpiTable = pxWidthDpiTable;
        this.pxHeightDpiTable = pxHeightDpiTable;
        // A null tag is replaced by one built from the millimetre size, so tag is never null
        // afterwards.
        this.tag = null != tag ? tag : "#autotag(" + mmWidth + "," + mmHeight + ")";
    }

    public EdittorPaperSize(double mmWidth, double mmHeight, String tag) {
        this(mmWidth, mmHeight, mm2inch(mmWidth), mm2inch(mmHeight), new SparseIntArraySerializable(), new SparseIntArraySerializable(), tag);
    }

    public EdittorPaperSize(double mmWidth, double mmHeight) {
        this(mmWidth, mmHeight, null);
    }

    /**
     * A table entry is used only when dpi is within the tolerance of its truncated value and that
     * entry is positive; otherwise the result is inWidth times dpi. For A4, 300 gives 2480 and 250
     * gives 8.27 × 250 = 2067.5. A value just below a whole number, such as 299.9999999, truncates
     * to 299 and falls back to the computed width.
     */
    public float getPxWidth(double dpi) {
        final int mm = (int) dpi;
        final float dpiInt = (float) (inWidth * dpi);
        return (float) (Math.abs(dpi - mm) < DOUBLE_COMPARE_THRESHOLD ? this.pxWidthDpiTable.get(mm) : 0) > 0 ? pxWidthDpiTable.get(mm) : dpiInt;
    }

    public float getPxHeight(double dpi) {
        final int mm = (int) dpi;
        final float dpiInt = (float) (inHeight * dpi);
        return (float) (Math.abs(dpi - mm) < DOUBLE_COMPARE_THRESHOLD ? this.pxHeightDpiTable.get(mm) : 0) > 0 ? pxHeightDpiTable.get(mm) : dpiInt;
    }

    public RectF getRect(double dpi) {
        return getRect(new RectF(), dpi);
    }

    /**
     * Keeps the given left and top and sets right and bottom from them, so the passed rectangle is
     * changed and returned.
     */
    public RectF getRect(RectF rectF, double dpi) {
        rectF.right = rectF.left + getPxWidth(dpi);
        rectF.bottom = rectF.top + getPxHeight(dpi);
        return rectF;
    }

    /**
     * Both auto-rotate modes get the same rectangle as their plain modes; any other mode returns
     * the whole view.
     */
    public RectFF getFitInRect(PointFF pxDpi, int pxWidth, int pxHeight, PaperViewParam.FitInMode fitInMode) {
        switch (fitInMode) {
            case FIT_TO_PAGE:
            case FIT_TO_PAGE_WITH_AUTO_ROTATE:
                return this.centerFitInside(pxDpi, pxWidth, pxHeight);
            case FILL_PAGE:
            case FILL_PAGE_WITH_AUTO_ROTATE:
                return this.centerCrop(pxDpi, pxWidth, pxHeight);
            default:
                return new RectFF(0, 0, pxWidth, pxHeight);
        }
    }

    /**
     * Returns 90 when the paper and the view differ in orientation. A square view counts as not
     * horizontal.
     */
    public float getFitInRotate(PointFF pxDpi, int pxWidth, int pxHeight, PaperViewParam.FitInMode fitInMode) {
        float rotate = 0.0F;
        if (PaperViewParam.FitInMode.FIT_TO_PAGE_WITH_AUTO_ROTATE.equals(fitInMode) || PaperViewParam.FitInMode.FILL_PAGE_WITH_AUTO_ROTATE.equals(fitInMode)) {
            boolean horizonContentSize = getPxWidth(pxDpi.x) > getPxHeight(pxDpi.y);
            boolean horizonFitInSize = pxWidth > pxHeight;
            rotate = horizonContentSize != horizonFitInSize ? 90.0F : 0.0F;
        }
        return rotate;
    }

    /**
     * Finds the largest rectangle with the view's aspect ratio that fits in the content, centred
     * in content pixels. Example: content 2480×3508 and view 1000×1000 give factors 2.48 and
     * 3.508, so min 2.48 yields 2480×2480, offsetY (3508−2480)/2 = 514 and the rectangle
     * (0,514,2480,2994).
     */
    public RectFF centerFitInside(PointFF pxDpi, int pxWidth, int pxHeight) {
        float contentWidth = getPxWidth(pxDpi.x);
        float contentHeight = getPxHeight(pxDpi.y);

        double wFact = contentWidth / (double) pxWidth;
        double hFact = contentHeight / (double) pxHeight;
        double fact = Math.min(wFact, hFact);

        float newWidth = (float) (pxWidth * fact);
        float newHeight = (float) (pxHeight * fact);

        // Clamps so that rounding in fact never makes the rectangle larger than the content.
        float fitWidth = newWidth > contentWidth ? contentWidth : newWidth;
        float fitHeight = newHeight > contentHeight ? contentHeight : newHeight;

        RectFF rect = new RectFF();
        float offsetX = (contentWidth - fitWidth) / 2;
        float offsetY = (contentHeight - fitHeight) / 2;
        rect.left = offsetX;
        rect.top = offsetY;
        rect.right = offsetX + fitWidth;
        rect.bottom = offsetY + fitHeight;
        return rect;
    }

    /**
     * Finds the smallest rectangle with the view's aspect ratio that covers the content, so its
     * offsets are zero or negative. In the same example the max factor 3.508 gives 3508×3508,
     * offsetX (2480−3508)/2 = −514 and the rectangle (−514,0,2994,3508).
     */
    public RectFF centerCrop(PointFF pxDpi, int pxWidth, int pxHeight) {
        float contentWidth = getPxWidth(pxDpi.x);
        float contentHeight = getPxHeight(pxDpi.y);

        double wFact = contentWidth / (double) pxWidth;
        double hFact = contentHeight / (double) pxHeight;
        double fact = Math.max(wFact, hFact);

        float newWidth = (float) (pxWidth * fact);
        float newHeight = (float) (pxHeight * fact);
        // Clamps so that rounding never makes the rectangle smaller than the content.
        float fitWidth = newWidth < contentWidth ? contentWidth : newWidth;
        float fitHeight = newHeight < contentHeight ? contentHeight : newHeight;

        RectFF rect = new RectFF();
        float offsetX = (contentWidth - fitWidth) / 2;
        float offsetY = (contentHeight - fitHeight) / 2;
        rect.left = offsetX;
        rect.top = offsetY;
        rect.right = offsetX + fitWidth;
        rect.bottom = offsetY + fitHeight;
        return rect;
    }

    /**
     * Clips a rectangle, such as one from centerCrop, to the content bounds from 0 up to the pixel
     * width and height at the given dpi.
     */
    public RectFF cropRect(PointFF pxDpi, RectF fitInRect) {
        RectFF rect = new RectFF();
        rect.left = fitInRect.left < 0 ? 0 : fitInRect.left;
        rect.top = fitInRect.top < 0 ? 0 : fitInRect.top;
        rect.right = fitInRect.right > getPxWidth(pxDpi.x) ? getPxWidth(pxDpi.x) : fitInRect.right;
        rect.bottom = fitInRect.bottom > getPxHeight(pxDpi.y) ? getPxHeight(pxDpi.y) : fitInRect.bottom;
        return rect;
    }

    public EdittorPaperSize rotateNew(int degree) {
        // Swaps dimensions and tables for 90, 270 or −90 degrees; 0, 180, 360 and angles that are
        // not multiples of 90 return this same instance.
        return 0 == degree % 90 && 0 != degree % 180 ? new EdittorPaperSize(mmHeight, mmWidth, inHeight, inWidth, pxHeightDpiTable, pxWidthDpiTable, tag) : this;
    }

    /**
     * Compares the two sizes at 200 dpi through getRect, so sizes whose pixel rectangles match
     * there count as the same.
     */
    public static boolean isSamePaperSize(EdittorPaperSize first, EdittorPaperSize second) {
        return first.getRect(200.0).equals(second.getRect(200.0));
    }

    private static double mm2inch(double d) {
        return d / MM_PER_INCH;
    }
}

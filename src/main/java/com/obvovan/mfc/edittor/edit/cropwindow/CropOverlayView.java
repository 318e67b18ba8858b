package com.obvovan.mfc.edittor.edit.cropwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.edit.cropwindow.handle.Handle;
import com.obvovan.mfc.edittor.edit.paper.RectFF;

/**
 * The crop frame drawn over the image: the outside is dimmed, the frame has a border, optional
 * corner marks and rule-of-thirds guidelines. While enabled, a finger drags its corners, its edges
 * or the whole frame, always inside the crop limit (setCropMaxRect). Coordinates are those of this
 * view.
 */
public class CropOverlayView extends View {

    private static final String TAG = CropOverlayView.class.getSimpleName();

    /** Guidelines are never drawn. */
    public static final int GUIDELINES_OFF = 0;
    /** Guidelines are drawn only while the frame is being dragged. */
    public static final int GUIDELINES_ON_TOUCH = 1;
    /** Guidelines are always drawn. */
    public static final int GUIDELINES_ON = 2;

    private static final float TOUCH_RADIUS_DP = 24;
    private static final float MIN_CROP_LENGTH_DP = 20;
    private static final float BORDER_DP = 2;
    private static final float CORNER_THICKNESS_DP = 4;
    private static final float CORNER_LENGTH_DP = 16;

    private final Paint borderPaint = new Paint();
    private final Paint guidelinePaint = new Paint();
    private final Paint cornerPaint = new Paint();
    private final Paint surroundingAreaPaint = new Paint();

    private float touchRadius;
    private float minCropLength;
    private float cornerThickness;
    private float cornerLength;

    private final RectFF cropRect = new RectFF();
    private final RectFF cropMaxRect = new RectFF();

    private int guidelines = GUIDELINES_ON;
    private boolean fixAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean drawingCorners = true;

    private CropOverlayViewListener coListener = null;

    /** Handle being dragged, or null. */
    private Handle pressedHandle = null;
    private RectFF rectAtTouchDown = null;
    private float touchDownX;
    private float touchDownY;

    public CropOverlayView(Context context) {
        super(context);
        init(context);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchRadius = dp(context, TOUCH_RADIUS_DP);
        minCropLength = dp(context, MIN_CROP_LENGTH_DP);
        cornerThickness = dp(context, CORNER_THICKNESS_DP);
        cornerLength = dp(context, CORNER_LENGTH_DP);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(context, BORDER_DP));
        borderPaint.setColor(0xAAFFFFFF);

        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(1);
        guidelinePaint.setColor(0xAAFFFFFF);

        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(cornerThickness);
        cornerPaint.setColor(Color.WHITE);

        surroundingAreaPaint.setStyle(Paint.Style.FILL);
        surroundingAreaPaint.setColor(0xB0000000);
    }

    private static float dp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Sets the values EditImageView reads from its attributes. Guidelines must be one of the
     * GUIDELINES_ constants and the ratio sides positive.
     */
    public void setInitialAttributeValues(int guidelines, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY) {
        if (guidelines < GUIDELINES_OFF || guidelines > GUIDELINES_ON) {
            throw new IllegalArgumentException("guidelines " + guidelines);
        }
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("aspect ratio " + aspectRatioX + ":" + aspectRatioY);
        }
        this.guidelines = guidelines;
        this.fixAspectRatio = fixAspectRatio;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setCoListener(CropOverlayViewListener coListener) {
        this.coListener = coListener;
    }

    /**
     * The limit every drag keeps the frame in. It does not move the current frame.
     */
    public void setCropMaxRect(Rect rect) {
        cropMaxRect.set(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Places the frame; a drag in progress ends.
     */
    public void setCropRect(Rect rect) {
        cropRect.set(rect.left, rect.top, rect.right, rect.bottom);
        pressedHandle = null;
        rectAtTouchDown = null;
        invalidate();
    }

    /**
     * A copy: changing it does not move the frame.
     */
    public RectFF getCropRect() {
        return new RectFF(cropRect);
    }

    /**
     * Puts the frame back on the whole crop limit, e.g. when a new image is set.
     */
    public void resetCropOverlayView() {
        cropRect.set(cropMaxRect);
        pressedHandle = null;
        rectAtTouchDown = null;
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        if (guidelines < GUIDELINES_OFF || guidelines > GUIDELINES_ON) {
            throw new IllegalArgumentException("guidelines " + guidelines);
        }
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
    }

    /**
     * A side of 0 or less, as from an empty frame, leaves the ratio free until both are positive.
     */
    public void setAspectRatioX(int aspectRatioX) {
        this.aspectRatioX = aspectRatioX;
    }

    public void setAspectRatioY(int aspectRatioY) {
        this.aspectRatioY = aspectRatioY;
    }

    public void setDrawingCorners(boolean drawingCorners) {
        this.drawingCorners = drawingCorners;
        invalidate();
    }

    private float getTargetAspectRatio() {
        if (!fixAspectRatio || aspectRatioX <= 0 || aspectRatioY <= 0) {
            return 0;
        }
        return (float) aspectRatioX / (float) aspectRatioY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final RectF r = cropRect;
        final float w = getWidth();
        final float h = getHeight();

        // Dims everything outside the frame.
        canvas.drawRect(0, 0, w, r.top, surroundingAreaPaint);
        canvas.drawRect(0, r.bottom, w, h, surroundingAreaPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, surroundingAreaPaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, surroundingAreaPaint);

        if (guidelines == GUIDELINES_ON || (guidelines == GUIDELINES_ON_TOUCH && pressedHandle != null)) {
            final float thirdW = r.width() / 3;
            final float thirdH = r.height() / 3;
            canvas.drawLine(r.left + thirdW, r.top, r.left + thirdW, r.bottom, guidelinePaint);
            canvas.drawLine(r.right - thirdW, r.top, r.right - thirdW, r.bottom, guidelinePaint);
            canvas.drawLine(r.left, r.top + thirdH, r.right, r.top + thirdH, guidelinePaint);
            canvas.drawLine(r.left, r.bottom - thirdH, r.right, r.bottom - thirdH, guidelinePaint);
        }

        canvas.drawRect(r, borderPaint);

        if (drawingCorners) {
            final float o = cornerThickness / 2;
            final float l = cornerLength;
            canvas.drawLine(r.left - o, r.top - o, r.left - o, r.top + l, cornerPaint);
            canvas.drawLine(r.left - o, r.top - o, r.left + l, r.top - o, cornerPaint);
            canvas.drawLine(r.right + o, r.top - o, r.right + o, r.top + l, cornerPaint);
            canvas.drawLine(r.right + o, r.top - o, r.right - l, r.top - o, cornerPaint);
            canvas.drawLine(r.left - o, r.bottom + o, r.left - o, r.bottom - l, cornerPaint);
            canvas.drawLine(r.left - o, r.bottom + o, r.left + l, r.bottom + o, cornerPaint);
            canvas.drawLine(r.right + o, r.bottom + o, r.right + o, r.bottom - l, cornerPaint);
            canvas.drawLine(r.right + o, r.bottom + o, r.right - l, r.bottom + o, cornerPaint);
        }
    }

    /**
     * Only a touch that lands on a handle is taken; others pass to the views below. A disabled
     * overlay takes none.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = Handle.getPressedHandle(event.getX(), event.getY(), cropRect, touchRadius);
                if (pressedHandle == null) {
                    return false;
                }
                rectAtTouchDown = new RectFF(cropRect);
                touchDownX = event.getX();
                touchDownY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle == null || rectAtTouchDown == null) {
                    return false;
                }
                onActionMove(event.getX() - touchDownX, event.getY() - touchDownY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedHandle == null) {
                    return false;
                }
                pressedHandle = null;
                rectAtTouchDown = null;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * One move step: the frame follows the finger's offset from the touch-down point, and the
     * listener gets the frame before and after this step.
     */
    private void onActionMove(float dx, float dy) {
        final RectFF before = new RectFF(cropRect);
        final RectFF after = pressedHandle.drag(rectAtTouchDown, dx, dy, cropMaxRect, minCropLength, getTargetAspectRatio());
        cropRect.set(after);
        Log.d(TAG, "onActionMove " + pressedHandle + " " + before + " -> " + after);
        if (coListener != null) {
            coListener.onActionMove(pressedHandle, before, new RectFF(after));
        }
        invalidate();
    }
}

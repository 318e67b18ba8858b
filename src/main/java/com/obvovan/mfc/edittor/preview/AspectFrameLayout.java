/*
 * Sizes a FrameLayout so its height equals its width times aspectRatioY/aspectRatioX, and caps
 * each ImageView child at that size. The two ratio values come from XML attributes read in init.
 * onMeasure first runs the normal FrameLayout pass. It overrides that result only when both ratio
 * values are positive and at most one dimension is EXACTLY.
 */
package com.obvovan.mfc.edittor.preview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvovan.mfc.edittor.R;

/**
 * FrameLayout that keeps the aspect ratio given by aspectRatioX / aspectRatioY
 * and limits the size of its ImageView children accordingly.
 */
public class AspectFrameLayout extends FrameLayout {

    /**
     * Serves both as the default for a missing XML attribute and as the ratio returned when either
     * side is not positive.
     */
    private static final int INVALID = -1;
    private static final int DEFAULT_ASPECT_RATIO_X = 0;
    private static final int DEFAULT_ASPECT_RATIO_Y = 0;

    private int aspectRatioX = DEFAULT_ASPECT_RATIO_X;
    private int aspectRatioY = DEFAULT_ASPECT_RATIO_Y;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * A missing attribute reads as INVALID (-1), so a layout without these attributes measures
     * like a plain FrameLayout. The finally block recycles the TypedArray even if reading throws.
     */
    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout,
                0, 0);

        try {
            aspectRatioX = a.getInteger(R.styleable.AspectFrameLayout_aspectRatioX, INVALID);
            aspectRatioY = a.getInteger(R.styleable.AspectFrameLayout_aspectRatioY, INVALID);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns height per unit of width; for example aspectRatioX 4 and aspectRatioY 3 give 0.75.
     * If either side is zero or negative, it returns INVALID, which onMeasure treats as no
     * constraint.
     */
    private float getAspectRatio() {
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            return (float) (aspectRatioY) / (float) (aspectRatioX);
        } else {
            return INVALID;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float aspectRatio = getAspectRatio();
        if (aspectRatio <= 0) {
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // When the parent fixes both sizes, the result of the first super.onMeasure stands and the
        // children keep their previous max sizes.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            return;
        }

        int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
        float w = (widthSpec > 0 ? widthSpec : Integer.MAX_VALUE);
        float h = (heightSpec > 0 ? heightSpec : Integer.MAX_VALUE);

        if (widthMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.EXACTLY) {
                w = widthSpec;
                // With the width fixed, height is width times ratio; for example width 800 and
                // ratio 0.75 give height 600.
                h = aspectRatio * w;
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // With the height fixed, width is height divided by ratio; for example height 600
                // and ratio 0.75 give width 800.
                w = heightSpec / aspectRatio;
                h = heightSpec;
            }
        } else {
            // Neither side is exact. With ratio 2 and specs 600x900 this gives 450x900. With ratio
            // 0.5 and width 600 it gives 600x300.
            if (aspectRatio > 1) {
                w = heightSpec / aspectRatio;
                h = heightSpec;
            } else {
                w = widthSpec;
                h = aspectRatio * w;
            }
        }

        // The int cast truncates, so a fractional size drops by up to one pixel.
        int width = (int) w;
        int height = (int) h;
        // Children are capped before the second measure pass so that ImageViews measure against
        // the new bounds.
        setChildMaxSpec(width, height);

        // Re-measures the children with the computed size as EXACTLY specs, then pins the frame
        // itself to the same width and height.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        super.setMeasuredDimension(width, height);
    }

    private void setChildMaxSpec(int width, int height) {
        int childCount = super.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = super.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView v = (ImageView) child;
                v.setMaxHeight(height);
                v.setMaxWidth(width);
            }
        }
    }
}

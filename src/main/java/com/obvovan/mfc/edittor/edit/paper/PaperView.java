/*
 * A FrameLayout that inflates the paper layout holding a TrimImageView and sizes itself to the
 * paper's shape. The PaperViewInfo it holds is shared with that image view through
 * setPaperViewInfo. When neither side is fixed during measuring, it fits the paper into the space
 * offered and writes the resulting dpi back into the info, which rescales its geometry. It then
 * reports that fitted size. After layout it passes the new bounds to an optional listener.
 */
package com.obvovan.mfc.edittor.edit.paper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvovan.mfc.edittor.R;
import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.edit.util.ImageViewUtil;

public class PaperView extends FrameLayout {

    private static final String TAG = PaperView.class.getSimpleName();

    private TrimImageView mImageView;

    /**
     * Starts as a fresh info so measuring works before a caller supplies one; if it is set to
     * null, onMeasure keeps the size from super.
     */
    private PaperViewInfo paperViewInfo = new PaperViewInfo();

    /**
     * Pixels kept free on each side of the paper while crop mode is on.
     */
    public static final int MARGINE_SIDE_PX = 50;

    public PaperViewInfo getPaperViewInfo() {
        return paperViewInfo;
    }

    public void setPaperViewInfo(PaperViewInfo paperViewInfo) {
        this.paperViewInfo = paperViewInfo;
        if (mImageView != null) {
            mImageView.setPaperViewInfo(paperViewInfo);
        }
    }

    public PaperView(Context context) {
        super(context);
        init(context);
    }

    public PaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // イメージビュー設定
        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated children are attached to this view, so the image view is looked up inside
        // this layout.
        View view = inflater.inflate(R.layout.edittor_paper_view, this, true);

        // イメージビューを検索
        mImageView = (TrimImageView) view.findViewById(R.id.ImageView_image);
    }

    public void setVisibilityImages(int visibility) {
        if (mImageView != null) {
            mImageView.setVisibility(visibility);
        }
    }

    /**
     * Bounds in the parent's coordinates from the last layout, as a new Rect on each call.
     */
    public Rect getLayoutRect() {
        return new Rect(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        Log.i(TAG, "verifyDrawable");
        return super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i(TAG, String.format("onMeasure(%s,%s)",
                View.MeasureSpec.toString(widthMeasureSpec),
                View.MeasureSpec.toString(heightMeasureSpec)));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (paperViewInfo == null) return;

        int wSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // With no limit, Integer.MAX_VALUE lets the paper's other side decide the size, and
        // subtracting the margin still leaves a positive value.
        int widthSize = (wSpecMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = (hSpecMode == View.MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : View.MeasureSpec.getSize(heightMeasureSpec);

        // Only when neither side is fixed: fit the paper aspect ratio into the available size
        if (wSpecMode != View.MeasureSpec.EXACTLY && hSpecMode != View.MeasureSpec.EXACTLY) {
            // In crop mode each side loses 100 px (50 per side), so the reported size leaves room
            // around the paper.
            int paper_layout_margine = 0;
            if (paperViewInfo.isCropMode()) {
                paper_layout_margine = MARGINE_SIDE_PX * 2;
            }

            EdittorPaperSize ps = paperViewInfo.getPaperSize();
            // The paper's size at 1 dpi gives only its proportions; a rect with those proportions
            // is fitted into the space left.
            RectFF rc = ImageViewUtil.getBitmapRectCenterInside(ps.getPxWidth(1.0), ps.getPxHeight(1.0),
                    widthSize - paper_layout_margine, heightSize - paper_layout_margine);
            // Dividing the fitted size by the size at 1 dpi gives the dpi at which the paper fills
            // it: an 800 px wide fit for a paper 8 px wide at 1 dpi gives 100. setDpi also
            // rescales the info's rects to match.
            paperViewInfo.setDpi(new PointFF(
                    rc.width() / ps.getPxWidth(1),
                    rc.height() / ps.getPxHeight(1)
                    ));

            Log.i(TAG, String.format("setMeasuredDimension(%f,%f)", rc.width(), rc.height()));

            // Rounded up so the fractional fit is not cut short; when either side is EXACTLY, the
            // size from super stands and the dpi is left as it was.
            super.setMeasuredDimension((int) Math.ceil(rc.width()), (int) Math.ceil(rc.height()));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i(TAG, String.format("onSizeChanged(w=%d,h=%d,oldw=%d,oldh=%d",
                w, h, oldw, oldh));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.i(TAG, String.format("onLayout(changed=%s,left=%d,top=%d,right=%d,bottom=%d)",
                Boolean.toString(changed),
                left,
                top,
                right,
                bottom
                ));
        // Children are laid out first, so the listener sees them in place.
        super.onLayout(changed, left, top, right, bottom);

        if (paperViewListener != null) {
            paperViewListener.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.i(TAG, "onDraw");
        super.onDraw(canvas);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        Log.i(TAG,"setLayoutParams");
        super.setLayoutParams(params);
    }

    private PaperViewListener paperViewListener = null;

    public interface PaperViewListener{
        void onLayout(boolean changed, int left, int top, int right, int bottom);
    }
    public void setPaperViewListener(PaperViewListener paperViewListener){
        this.paperViewListener = paperViewListener;
    }

}

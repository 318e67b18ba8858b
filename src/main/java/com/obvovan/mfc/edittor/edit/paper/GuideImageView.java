/*
 * Draws the bitmap held by a PaperViewInfo, placed and turned as its geometry describes. Each
 * onDraw rebuilds one matrix in three steps: it scales the bitmap to the size of bitmapRect,
 * rotates it by the remaining skew about the crop center, then shifts it by bitmapRect's corner
 * plus paperRect's offset. The info and the paper rect come in through setters and are read only
 * while drawing. With no info set, nothing is drawn.
 */
package com.obvovan.mfc.edittor.edit.paper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obvovan.mfc.edittor.edit.Log;

public class GuideImageView extends View {

    private final static String TAG = GuideImageView.class.getSimpleName();

    public GuideImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GuideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideImageView(Context context) {
        super(context);
    }

    private Paint sparePaint = new Paint();
    private Paint paint = new Paint();

    /**
     * Reused by every onDraw and reset first, because the post* calls compose onto whatever the
     * matrix already holds.
     */
    private Matrix matrix = new Matrix();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, String.format("onMeasure(%s,%s)",
                View.MeasureSpec.toString(widthMeasureSpec),
                View.MeasureSpec.toString(heightMeasureSpec)
                ));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, String.format("onLayout( changed=%s, left=%d, top=%d, right=%d, bottom=%d )",
                Boolean.toString(changed),
                left,
                top,
                right,
                bottom
                ));
        super.onLayout(changed, left, top, right, bottom);
    }

    private PaperViewInfo paperViewInfo;

    /**
     * Offset of the paper inside this view; it stays empty until setPaperRect, so until then the
     * shift is only bitmapRect's own corner.
     */
    private Rect paperRect = new Rect();

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw");
        super.onDraw(canvas);
        if (paperViewInfo == null) return;

        matrix.reset();

        RectFF bmRect = paperViewInfo.getBitmapRect();
        Bitmap bitmap = paperViewInfo.getBitmap();
        matrix.postScale(bmRect.width() / bitmap.getWidth(), bmRect.height() / bitmap.getHeight()); // TODO src,dstにする

        // The stored bitmap is already turned by the orientation (whole quarter turns), so only
        // the rest is applied here: rotate 100 gives orientation 90 and a 10 degree turn.
        float rotate = paperViewInfo.getBitmapRotate() - paperViewInfo.getBitmapOrientation();
        // The pivot is the crop center measured from the bitmap's top-left, which is where the
        // scaled bitmap sits before the translate.
        float px = paperViewInfo.getBitmapRotateOffset().x;
        float py = paperViewInfo.getBitmapRotateOffset().y;
        Log.d(TAG, String.format("postRotate(%f,%f,%f)", rotate, px, py));
        matrix.postRotate(rotate, px, py);
        float dx = paperViewInfo.getBitmapRect().left + paperRect.left;
        float dy = paperViewInfo.getBitmapRect().top + paperRect.top;
        Log.d(TAG, String.format("postTranslate(%f,%f)", dx, dy));
        matrix.postTranslate(dx, dy);

        canvas.drawBitmap(bitmap, matrix, paint);
    }

    public void setPaperViewInfo(PaperViewInfo paperViewInfo) {
        Log.d(TAG,"setPaperViewInfo");
        this.paperViewInfo = paperViewInfo;
    }

    public void setPaperRect(Rect paperRect) {
        this.paperRect = paperRect;
    }

}

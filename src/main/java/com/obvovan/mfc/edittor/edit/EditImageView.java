/*
 * A FrameLayout that stacks a paper view, a guide image view and a crop overlay, and switches them
 * among View, Crop, Resize and Rotate editing modes. setCropperMode is the hub: on a mode change
 * it first writes the overlay's rectangle back into the paper's PaperViewInfo when leaving Crop or
 * Resize, then shows the guide image and configures the overlay for the new mode. Mode requests
 * that arrive before the first completed layout are held in a field and replayed once from
 * onLayout. Overlay rectangles are in this view's coordinates and are shifted by the paper view's
 * layout origin to become paper coordinates, and back. In Resize mode an overlay listener rewrites
 * the paper info's bitmap and crop rectangles on every drag and reports through
 * EditImageViewListener whether the crop still overlaps the paper.
 */
package com.obvovan.mfc.edittor.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obvovan.mfc.edittor.R;
import com.obvovan.mfc.edittor.edit.cropwindow.CropOverlayView;
import com.obvovan.mfc.edittor.edit.cropwindow.CropOverlayViewListener;
import com.obvovan.mfc.edittor.edit.cropwindow.handle.Handle;
import com.obvovan.mfc.edittor.edit.paper.EdittorImageMode;
import com.obvovan.mfc.edittor.edit.paper.GuideImageView;
import com.obvovan.mfc.edittor.edit.paper.PaperView;
import com.obvovan.mfc.edittor.edit.paper.PaperViewInfo;
import com.obvovan.mfc.edittor.edit.paper.RectFF;
import com.obvovan.mfc.edittor.edit.paper.RectUtil;
import com.obvovan.mfc.edittor.edit.util.ImageViewUtil;

/**
 * Custom view that provides cropping capabilities to an image.
 */
public class EditImageView extends FrameLayout {

    //
    // Private Constants
    //

    private static final int ANDROID_NOUGAT_SDK = 24;
    private static final String TAG = "EditImageView";

    // Sets the default image guidelines to show when resizing
    public static final int DEFAULT_GUIDELINES = 2;

    // Sets the default fixed aspect ratio to 1 for when fixing aspect ratio is enabled
    public static final int DEFAULT_ASPECT_RATIO_X = 1;

    // Sets the default fixed aspect ratio to 1 for when fixing aspect ratio is enabled
    public static final int DEFAULT_ASPECT_RATIO_Y = 1;

    public static final boolean DEFAULT_FIXED_ASPECT_RATIO = false;

    private static final int DEFAULT_IMAGE_RESOURCE = 0;

    private static final String DEGREES_ROTATED = "DEGREES_ROTATED";
    /**
     * Shared static instance passed as the overlay's limit when no bitmap is set, so nothing may
     * modify it in place.
     */
    private static final Rect EMPTY_RECT = new Rect();

    //
    // Private Variables
    //
    private PaperView mPaperView = null;
    private CropOverlayView mCropOverlayView;
    private GuideImageView mGuideImageView = null;

    private Bitmap mBitmap;             // The Bitmap shown on the paper
    /**
     * Written to the saved state and read back from it, but only when a bitmap is already present
     * at restore time.
     */
    private int mDegreesRotated = 0;    // the amount the image was rotated in degrees

    private EditImageViewListener editImageViewListener = null;

    private int mGuidelines = DEFAULT_GUIDELINES;
    /**
     * Read only when entering Resize mode, where true locks the overlay to the proportions of the
     * current crop within the paper.
     */
    private boolean mFixAspectRatio = false;
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_X;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_Y;
    private int mImageResource = DEFAULT_IMAGE_RESOURCE;
    /**
     * Replaced in init with the running SDK level and compared with ANDROID_NOUGAT_SDK in
     * onLayout.
     */
    private int mCurrentSdkVersion = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * The mode currently applied. setCropperMode reads it to decide what to save on leaving, and
     * setSkew and doSetRotateR90 do nothing unless it is Rotate.
     */
    private EdittorImageMode preCropMode =EdittorImageMode.View;
    /**
     * Flips to true once and never back; until then setCropperMode only records the requested mode
     * in editModeWhenLayoutComplete, so only the last request before layout takes effect.
     */
    private boolean trueIfLayoutComplete = false;
    private EdittorImageMode editModeWhenLayoutComplete=EdittorImageMode.View;

    public EditImageView(Context context) {
        super(context);
        init(context);
    }

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so the guideline count handed to the overlay in init is
        // the XML value.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditImageView, 0, 0);

        try {
            mGuidelines = ta.getInteger(R.styleable.EditImageView_guidelines, DEFAULT_GUIDELINES);
            mFixAspectRatio = ta.getBoolean(R.styleable.EditImageView_fixAspectRatio, DEFAULT_FIXED_ASPECT_RATIO);
        } finally {
            ta.recycle();
        }

        init(context);
    }

    public void setEditImageViewListener(EditImageViewListener editImageViewListener) {
        this.editImageViewListener = editImageViewListener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt(DEGREES_ROTATED, mDegreesRotated);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // Without a bitmap the rotation stays at its current value and the saved one is
            // dropped.
            if (mBitmap != null) {
                mDegreesRotated = bundle.getInt(DEGREES_ROTATED);
            }

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, String.format("onMeasure(%s,%s)", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec)));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, String.format("onSizeChanged(w=%d,h=%d,oldw=%d,oldh=%d",w,h,oldw,oldh));
        super.onSizeChanged(w, h, oldw, oldh);
        // The overlay's limit becomes the bitmap's centre-inside rectangle within the paper view.
        // Crop and Resize modes later replace this limit with the paper's layout rectangle.
        if (mBitmap != null) {
            Rect r = ImageViewUtil.getBitmapRectCenterInside(mBitmap, mPaperView);
            mCropOverlayView.setCropMaxRect(r);
        }else{
            mCropOverlayView.setCropMaxRect(EMPTY_RECT);
        }
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, String.format("onLayout(changed=%s,left=%d,top=%d,right=%d,bottom=%d)",Boolean.toString(changed),left,top,right,bottom));
        super.onLayout(changed, left, top, right, bottom);
        // From Android N on, the layout counts as complete even when changed is true
        if(!trueIfLayoutComplete && (changed==false || mCurrentSdkVersion>=ANDROID_NOUGAT_SDK)){
            trueIfLayoutComplete=true;
            setCropperMode(editModeWhenLayoutComplete);
        }
    }

    public void setPaperViewInfo(PaperViewInfo paperViewInfo) {
        mPaperView.setPaperViewInfo(paperViewInfo);
        // Kept so onSizeChanged can recompute the overlay limit from the bitmap.
        mBitmap = paperViewInfo.getBitmap();
        if(mCropOverlayView!=null){
            mCropOverlayView.resetCropOverlayView();
        }
    }

    public int getImageResource() {
        return mImageResource;
    }

    public Bitmap getCroppedImage() {
        // Returns whatever the paper view's drawing cache holds; no cropping is computed here.
        return mPaperView.getDrawingCache();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mCropOverlayView.setFixedAspectRatio(fixAspectRatio);
    }

    public void setGuidelines(int guidelines) {
        mCropOverlayView.setGuidelines(guidelines);
    }

    // Switches the edit mode; deferred until the layout is complete.
    public void setCropperMode(EdittorImageMode editImageMode) {
        Log.d(TAG, "setCropperMode("+editImageMode);
        if(!trueIfLayoutComplete){
            editModeWhenLayoutComplete=editImageMode;
            return;
        }
        PaperViewInfo pvi = mPaperView.getPaperViewInfo();

        // On a real mode change, the overlay rectangle is moved into paper coordinates before the
        // new mode overwrites the overlay. Example: paper at left 40, top 100 and overlay
        // (60,150,300,400) store a crop of (20,50,260,300).
        if (!preCropMode.equals(editImageMode)) {
            if (EdittorImageMode.Crop.equals(preCropMode)) {
                RectFF r = mCropOverlayView.getCropRect();
                r.offset(-mPaperView.getLayoutRect().left, -mPaperView.getLayoutRect().top);
                pvi.setCropRect(r);
                mGuideImageView.setVisibility(View.GONE);
            } else if (EdittorImageMode.Resize.equals(preCropMode)) {
                RectFF r = mCropOverlayView.getCropRect();
                r.offset(-mPaperView.getLayoutRect().left, -mPaperView.getLayoutRect().top);
                pvi.setCropRect(r);
                mGuideImageView.setVisibility(View.GONE);
            } else if (EdittorImageMode.Rotate.equals(preCropMode)) {
                mGuideImageView.setVisibility(View.GONE);
            }

            preCropMode = editImageMode;
        }

        // View mode detaches the drag listener so hidden overlay changes no longer touch the paper
        // info.
        if (EdittorImageMode.View.equals(editImageMode)) {
            mCropOverlayView.setCoListener(null);
            mCropOverlayView.setVisibility(View.INVISIBLE);
            mPaperView.setVisibilityImages(View.VISIBLE);
            mPaperView.invalidate();

        } else if (EdittorImageMode.Crop.equals(editImageMode)) {
            // Crop mode limits the overlay to the paper, starts it at the stored crop in view
            // coordinates, and always leaves the aspect ratio free.
            mPaperView.setVisibilityImages(View.GONE);
            mGuideImageView.setPaperViewInfo(mPaperView.getPaperViewInfo());
            mGuideImageView.setPaperRect(mPaperView.getLayoutRect());
            mGuideImageView.setVisibility(View.VISIBLE);
            mGuideImageView.invalidate();
            mCropOverlayView.setCropMaxRect(mPaperView.getLayoutRect());
            mCropOverlayView.setCropRect(paperToDisplayRect(pvi.getCropRect()));
            mCropOverlayView.setVisibility(View.VISIBLE);
            mCropOverlayView.setEnabled(true);
            mCropOverlayView.invalidate();
            mCropOverlayView.setGuidelines(mGuidelines);
            mCropOverlayView.setFixedAspectRatio(false);
            mCropOverlayView.setDrawingCorners(true);

        } else if (EdittorImageMode.Resize.equals(editImageMode)) {
            mPaperView.setVisibilityImages(View.GONE);
            mGuideImageView.setPaperViewInfo(mPaperView.getPaperViewInfo());
            mGuideImageView.setPaperRect(mPaperView.getLayoutRect());
            mGuideImageView.setVisibility(View.VISIBLE);
            mGuideImageView.invalidate();
            mCropOverlayView.setVisibility(View.VISIBLE);
            mCropOverlayView.setGuidelines(mGuidelines);
            mCropOverlayView.setEnabled(true);
            mCropOverlayView.setCropMaxRect(mPaperView.getLayoutRect());
            // r is the part of the stored crop that lies inside the paper, used only for the
            // locked aspect ratio. Example: paper (0,0,800,600) and crop (100,-50,500,300) give
            // (100,0,500,300), a 400:300 lock.
            Rect r = resizeRect(mPaperView.getLayoutRect(), paperToDisplayRect(pvi.getCropRect()));
            mCropOverlayView.setCropRect(paperToDisplayRect(pvi.getCropRect()));
            mCropOverlayView.setDrawingCorners(true);
            if (mFixAspectRatio) {
                mCropOverlayView.setAspectRatioX(r.width());
                mCropOverlayView.setAspectRatioY(r.height());
                mCropOverlayView.setFixedAspectRatio(true);
            } else {
                mCropOverlayView.setFixedAspectRatio(false);
            }
            mCropOverlayView.setCoListener(new CropOverlayViewListener() {
                // Captured when the listener is built, so each call edits the paper info current
                // at Resize entry.
                private PaperViewInfo pvi = mPaperView.getPaperViewInfo();

                @Override
                public void onActionMove(Handle handle, RectFF rect_start, RectFF rect_end) {
                    // A drag that left the rectangle unchanged changes nothing and sends no commit
                    // notification.
                    if (rect_start.equals(rect_end)) {
                        return;
                    }
                    Log.d(TAG, ""+handle);
                    // Moving the whole overlay translates the bitmap by the same left/top delta,
                    // so the image follows the frame.
                    if(Handle.CENTER.equals(handle)){
                        float b_left=rect_end.left - rect_start.left;
                        float b_top=rect_end.top - rect_start.top;
                        RectFF rp=pvi.getBitmapRect();
                        rp.offset(b_left, b_top);
                        pvi.setBitmapRect(rp);
                    }else{
                        // Edge or corner drags scale the bitmap by new/old overlay size and scale
                        // its offset from the overlay's edge too. Example: overlay left 20 to 0,
                        // width 200 to 220 (scale 1.1), bitmap left 10 width 400: gap -10 becomes
                        // -11, bitmap left -11, width 440.
                        RectFF bp=pvi.getBitmapRect();
                        RectFF rp = displayToPaperRect(rect_start);

                        float p_scale_horizontal = rect_end.width()/rect_start.width();
                        float p_scale_virtical = rect_end.height()/rect_start.height();
                        float expend_left = bp.left - rp.left;
                        bp.right=bp.left+bp.width()*p_scale_horizontal;
                        bp.offset((rect_end.left- rect_start.left) + expend_left * p_scale_horizontal - expend_left,0);
                        float expend_top = bp.top - rp.top;
                        bp.bottom=bp.top+bp.height()*p_scale_virtical;
                        bp.offset(0,(rect_end.top- rect_start.top)+expend_top * p_scale_virtical - expend_top);
                        pvi.setBitmapRect(bp);
                        // The crop is resaved in paper coordinates after each resize so it matches
                        // the overlay.
                        RectFF cr = mCropOverlayView.getCropRect();
                        RectFF cp = displayToPaperRect(cr);
                        pvi.setCropRect(cp);
                    }
                    mGuideImageView.invalidate();
                    // Re-evaluates whether the crop still overlaps the paper and tells the
                    // listener.
                    updateCanCommit();
                }
            });

            mCropOverlayView.setGuidelines(DEFAULT_GUIDELINES);
            mCropOverlayView.invalidate();

        } else if (EdittorImageMode.Rotate.equals(editImageMode)) {
            mPaperView.setVisibilityImages(View.GONE);
            // Rotate mode paints this view gray behind the guide image.
            setBackgroundColor(Color.GRAY);
            mGuideImageView.setPaperViewInfo(mPaperView.getPaperViewInfo());
            mGuideImageView.setPaperRect(mPaperView.getLayoutRect());
            mGuideImageView.setVisibility(View.VISIBLE);
            mGuideImageView.invalidate();
            // The limit is the whole view rather than the paper, and the overlay is disabled and
            // drawn without corners, so it only displays the crop while rotation and skew move it.
            mCropOverlayView.setCropMaxRect(new Rect(0, 0, getWidth(), getHeight()));
            mCropOverlayView.setCropRect(paperToDisplayRect(pvi.getCropRect()));
            mCropOverlayView.setVisibility(View.VISIBLE);
            mCropOverlayView.setEnabled(false);
            mCropOverlayView.setGuidelines(DEFAULT_GUIDELINES);
            mCropOverlayView.setDrawingCorners(false);
            mCropOverlayView.invalidate();
        }
        invalidate();
        preCropMode = editImageMode;
    }
    /**
     * Intersection of the two rectangles; disjoint inputs yield a negative width or height, which
     * is not checked.
     */
    private Rect resizeRect(Rect waku, Rect target) {
        Rect n=new Rect();
        n.top = Math.max(waku.top, target.top);
        n.left = Math.max(waku.left, target.left);
        n.right = Math.min(waku.right, target.right);
        n.bottom = Math.min(waku.bottom, target.bottom);
        return n;
    }
    /**
     * Tests which corners of d lie inside f and maps the pattern to a handle, e.g. only d's
     * bottom-right inside f gives TOP_LEFT. Patterns not listed, including no corner inside, give
     * CENTER.
     */
    public Handle checkZoomMode(RectFF d, RectFF f) {
        boolean tl = f.contains(d.left, d.top);
        boolean tr = f.contains(d.right, d.top);
        boolean br = f.contains(d.right, d.bottom);
        boolean bl = f.contains(d.left, d.bottom);

        if (!tl && !tr && !bl && br) return Handle.TOP_LEFT;
        if (!tl && !tr && bl && br) return Handle.TOP;
        if (!tl && !tr && bl && !br) return Handle.TOP_RIGHT;
        if (!tl && tr && !bl && br) return Handle.LEFT;
        if (tl && tr && bl && br) return Handle.CENTER;
        if (tl && !tr && bl && !br) return Handle.RIGHT;
        if (!tl && tr && !bl && !br) return Handle.BOTTOM_LEFT;
        if (tl && tr && !bl && !br) return Handle.BOTTOM;
        if (tl && !tr && !bl && !br) return Handle.BOTTOM_RIGHT;

        return Handle.CENTER;
    }

    /**
     * Bounds in the parent's coordinates, not this view's own.
     */
    public Rect getLayoutRect() {
        return new Rect(getLeft(), getTop(), getRight(), getBottom());
    }

    private RectFF displayToPaperRect(RectFF res) {
        //Rectをcloneを作成
        RectFF r = new RectFF(res);
        //レイアウト座標系からPaperの座標系に変換します。
        r.offset(-mPaperView.getLayoutRect().left, -mPaperView.getLayoutRect().top);
        return r;
    }

    private Rect paperToDisplayRect(RectF res) {
        // RectF.round rounds each edge to the nearest integer, e.g. 10.4 to 10 and 10.5 to 11.
        RectF r = new RectF(res);
        Rect out=new Rect();
        //Paperの座標系からレイアウト座標系に変換します。
        r.offset(mPaperView.getLayoutRect().left, mPaperView.getLayoutRect().top);
        r.round(out);
        return out;
    }

    /**
     * Float variant of paperToDisplayRect, used where rounding must be avoided.
     */
    private RectFF paperToDisplayRectF(RectFF res) {
        //Rectをcloneを作成
        RectFF r = new RectFF(res);
        //Paperの座標系からレイアウト座標系に変換します。
        r.offset(mPaperView.getLayoutRect().left, mPaperView.getLayoutRect().top);
        return r;
    }

    /**
     * Ignored outside Rotate mode. The overlay's current rectangle is stored as the crop before
     * the skew is applied so the two stay in step.
     */
    public void setSkew(float paperSkew) {
        if (!EdittorImageMode.Rotate.equals(preCropMode)) {
            return;
        }
        Log.d(TAG, "setSkew "+paperSkew);
        PaperViewInfo pvi = mPaperView.getPaperViewInfo();

        RectFF r = mCropOverlayView.getCropRect();
        pvi.setCropRect(displayToPaperRect(r));
        pvi.setSkew(paperSkew);
        mGuideImageView.invalidate();

    }

    /**
     * The View-then-Rotate cycle rebuilds the overlay from the rotated paper info; the overlay's
     * rectangle is then read back as the crop. Outside Rotate mode no rotation occurs, yet the
     * view still ends in Rotate mode.
     */
    public void setRotateR90() {
        doSetRotateR90();
        setCropperMode(EdittorImageMode.View);
        setCropperMode(EdittorImageMode.Rotate);
        PaperViewInfo pvi = mPaperView.getPaperViewInfo();
        RectFF cr = mCropOverlayView.getCropRect();
        RectFF cp = displayToPaperRect(cr);
        pvi.setCropRect(cp);
        mGuideImageView.invalidate();
    }

    public void setRotateL90() {
        // A left turn is done as three right turns.
        doSetRotateR90();doSetRotateR90();doSetRotateR90();
        setCropperMode(EdittorImageMode.View);
        setCropperMode(EdittorImageMode.Rotate);
        PaperViewInfo pvi = mPaperView.getPaperViewInfo();
        RectFF cr = mCropOverlayView.getCropRect();
        RectFF cp = displayToPaperRect(cr);
        pvi.setCropRect(cp);
        mGuideImageView.invalidate();
    }

    /**
     * Saves the overlay into the paper info, rotates it there, then puts the rotated crop back on
     * the overlay in view coordinates.
     */
    private void doSetRotateR90() {
        if (!EdittorImageMode.Rotate.equals(preCropMode)) {
            return;
        }
        PaperViewInfo pvi = mPaperView.getPaperViewInfo();
        RectFF r = mCropOverlayView.getCropRect();
        pvi.setCropRect(displayToPaperRect(r));
        pvi.setRotateR90();
        RectFF cr = paperToDisplayRectF(pvi.getCropRect());
        mCropOverlayView.setCropRect(RectUtil.valueOf(cr));
        mGuideImageView.invalidate();
        mCropOverlayView.invalidate();
    }

    /**
     * Sets the aspect ratio given two sides (x and y), e.g. 3 x 4.
     *
     * @param aspectRatioX The X-side of the aspect ratio.
     * @param aspectRatioY The Y-side of the aspect ratio.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // In Resize mode with a locked ratio, setCropperMode overrides these values with the
        // crop's width and height.
        mAspectRatioX = aspectRatioX;
        mCropOverlayView.setAspectRatioX(mAspectRatioX);

        mAspectRatioY = aspectRatioY;
        mCropOverlayView.setAspectRatioY(mAspectRatioY);
    }

    public PaperView getPaperView() {
        return mPaperView;
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this FrameLayout; the layout must provide the paper, guide_image and
        // CropOverlayView ids used below.
        View view = inflater.inflate(R.layout.edittor_crop_image_view, this, true);
        mPaperView = (PaperView) view.findViewById(R.id.paper);
        mGuideImageView = (GuideImageView) view.findViewById(R.id.guide_image);
        mCropOverlayView = (CropOverlayView) view.findViewById(R.id.CropOverlayView);
        mCropOverlayView.setInitialAttributeValues(mGuidelines, DEFAULT_FIXED_ASPECT_RATIO, mAspectRatioX, mAspectRatioY);
        mCurrentSdkVersion = android.os.Build.VERSION.SDK_INT;
    }

    private void updateCanCommit() {
        if(editImageViewListener != null){
            editImageViewListener.onCanCommitChanged(checkCanCommit());
        }
    }
    /**
     * True when the overlay and paper overlap with positive area; touching edges count as no
     * overlap. Crop edges are truncated to int first, e.g. crop top 600.7 against paper bottom 600
     * gives false.
     */
    public boolean checkCanCommit(){
        RectFF croprect = mCropOverlayView.getCropRect();
        Rect r = mPaperView.getLayoutRect();
        return !(r.top>=(int)croprect.bottom||
                r.bottom<=(int)croprect.top||
                r.left>=(int)croprect.right||
                r.right<=(int)croprect.left);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The listener is notified on every draw of this view, so it can receive the same value
        // repeatedly.
        updateCanCommit();
    }
}

/*
 * A ViewPager that feeds its own touch stream to a tap detector and a pinch detector, scales the
 * page shown for the current item, and hides or shows each page's text label while swiping. The
 * touch listener installed in init passes every event to getTextChild first. It then passes the
 * event to the tap detector unless a pinch is active, and to the scale detector when zoom is on.
 * The scale callbacks share scaleFactor and gestureDetectMode: onScaleBegin switches to Multi,
 * onScale multiplies the factor, and onScaleEnd classifies it, lets the listener keep it or resets
 * it to 1, then returns to None. onDestroyView passes teardown on to the attached pages and the
 * adapter.
 */
package com.obvovan.mfc.edittor.preview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.obvovan.mfc.edittor.R;
import com.obvovan.mfc.edittor.edit.Log;

public class TouchPagerView extends ViewPager implements ScaleGestureDetector.OnScaleGestureListener,OnDestroyViewInterface {
    public static final int DEFAULT_MARGIN_DP = 40;
    private static final String TAG = TouchPagerView.class
            .getSimpleName();
    /**
     * Used only as the fallback for the touchZoom XML attribute. The field enableZoom starts true,
     * so a view built from code zooms, while an inflated one zooms only if touchZoom is set.
     */
    private static final boolean DEFAULT_ENABLE_ZOOM = false;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * The pinch factor accumulated over onScale calls. It never drops below 0.5 and goes back to 1
     * in onScaleEnd unless the listener returns true.
     */
    private float scaleFactor = 1.f;
    private GestureDetector gestureDetector;

    public void setTouchPagerViewListener(
            TouchPagerViewListener touchPagerViewListener) {
        this.touchPagerViewListener = touchPagerViewListener;
    }

    private TouchPagerViewListener touchPagerViewListener = null;

    /**
     * Returning true keeps the page at its current zoom. Returning false, or having no listener,
     * makes the page snap back to scale 1.
     */
    public interface TouchPagerViewListener {
        boolean onScaleEnd(TouchPagerView view, ScaleMode mode);
    }

    public TouchPagerView(Context context) {
        super(context);
        init();
    }

    private boolean enableZoom = true;

    public TouchPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        TypedArray a = super.getContext().obtainStyledAttributes(
                attrs, R.styleable.TouchPagerView, 0, 0);
        try {
            enableZoom = a.getBoolean(R.styleable.TouchPagerView_touchZoom,
                    DEFAULT_ENABLE_ZOOM);
        } finally {
            a.recycle();
        }

    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        // Twice DEFAULT_MARGIN_DP, that is 80dp, in pixels: at density 2 this gives 160px.
        // Negated, it makes neighbouring pages overlap by that much instead of being spaced apart.
        final int maxMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MARGIN_DP * 2,
                getResources().getDisplayMetrics());
        super.setPageMargin(-maxMargin);
        scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), singleTapListener);
        super.setOnTouchListener(onTouchListener);
    }

    private View.OnClickListener onClickListener;
    @SuppressLint("ClickableViewAccessibility")
    private final OnTouchListener onTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            getTextChild(event);
            if (!GestureDetectMode.Multi.equals(gestureDetectMode)) {
                if(gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
            }

            if (enableZoom) {
                scaleGestureDetector.onTouchEvent(event);
            }
            // Returning true during a pinch consumes the event, so ViewPager's onTouchEvent never
            // runs and the pages do not swipe while zooming.
            return GestureDetectMode.Multi.equals(gestureDetectMode);
        }
    };
    /**
     * The previous masked action, so that the first MOVE straight after a DOWN does not reveal the
     * labels.
     */
    private int mAction = 0;

    /**
     * Every action other than MOVE (down, up, cancel, pointer changes) fades out and hides each
     * visible label. A MOVE that does not follow a DOWN shows the labels again. Each attached page
     * is expected to contain an R.id.text TextView.
     */
    private void getTextChild(MotionEvent event) {
        int count = getChildCount();
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        Animation animation =
                AnimationUtils.loadAnimation(getContext(), R.anim.number_inout_anim);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            TextView text = (TextView) child.findViewById(R.id.text);
            if (action != MotionEvent.ACTION_MOVE) {
                if (text.getVisibility() == View.VISIBLE) {
                    text.startAnimation(animation);
                    text.setVisibility(View.GONE);
                }
            } else {
                // With only one page attached, the labels stay hidden even while dragging.
                if (mAction != MotionEvent.ACTION_DOWN && count > 1) {
                    text.setVisibility(View.VISIBLE);
                }
            }
        }

        mAction = action;
    }



    /**
     * Example: 1.5 gives Larged, 1.0 gives UNKNOWN and 0.6 gives Smalled. The bounds are
     * exclusive, so exactly 1.4 is UNKNOWN and exactly 0.7 is Smalled.
     */
    private ScaleMode getScaleMode(float dfactor) {
        if (dfactor > 1.4f) {
            return ScaleMode.Larged;
        }
        if (dfactor > .7f) {
            return ScaleMode.UNKNOWN;
        }
        return ScaleMode.Smalled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scaleFactor *= detector.getScaleFactor();
        // Example: 0.8 × 0.5 = 0.4, which is clamped to 0.5. There is no upper limit.
        scaleFactor = (scaleFactor > .5f) ? scaleFactor : .5f;

        Log.d(TAG, "onScale( dfactor= " + scaleFactor);
        setChildScale(scaleFactor, scaleFactor);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setChildScale(float x, float y) {
        // Only the page whose page number equals the current item is scaled; the other pages keep
        // whatever scale they have.
        final View view = getFocusedChild(getCurrentItem());
        if(  view == null ){
            return;
        }
        // From API 11 the View scale properties are used. Older releases can scale the page only
        // if it implements ScaleViewInterface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setScaleX(x);
            view.setScaleY(y);
            view.invalidate();
        } else {
            if (view instanceof ScaleViewInterface) {
                ((ScaleViewInterface) view).setScaleX(x);
                ((ScaleViewInterface) view).setScaleY(y);
            } else {
                Log.w(TAG, "can't setChildScale implement ScaleViewInterface plz.");
            }
        }
    }

    /**
     * A linear scan of the attached children that matches only TouchPagerItemView pages by
     * getPageno. It returns null if the requested page is not attached, and the caller then does
     * nothing.
     */
    private View getFocusedChild(final int pagenum) {
        final int next = getChildCount();
        View currntView = null;
        for (int i = 0; i < next; i++) {
            final View childAt = getChildAt(i);
            if( childAt == null ){
                continue;
            }
            if (childAt instanceof TouchPagerItemView) {
                final TouchPagerItemView item = (TouchPagerItemView) (childAt);
                if (item.getPageno() == pagenum) {
                    currntView = childAt;
                    break;
                }
            }
        }
        return currntView;
    }



    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        gestureDetectMode = GestureDetectMode.Multi;
        return true;
    }

    private GestureDetectMode gestureDetectMode = GestureDetectMode.None;

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The mode is classified from the accumulated factor before any reset, so the listener
        // sees the final pinch result.
        final ScaleMode mode = getScaleMode(scaleFactor);
        if (touchPagerViewListener == null
                || !touchPagerViewListener.onScaleEnd(this, mode)) {
            scaleFactor = 1.f;
            setChildScale(scaleFactor, scaleFactor);
        }
        // Back to None, so the tap detector receives events again on the next gesture.
        gestureDetectMode = GestureDetectMode.None;
    }

    private enum GestureDetectMode {
        None, Multi,
    }



    @Override
    public void onDestroyView() {
        // Pages are torn down first and the adapter afterwards. Children that do not implement the
        // interface are skipped.
        final int size = this.getChildCount();
        for (int i = 0; i < size; i++){
            final View child = this.getChildAt(i);
            if( child == null ){
                continue;
            }
            if(child instanceof OnDestroyViewInterface){
                ((OnDestroyViewInterface)child).onDestroyView();
            }
        }
        final PagerAdapter adapter = this.getAdapter();
        if( adapter == null ){
            return;
        }
       if(adapter instanceof OnDestroyViewInterface){
           ((OnDestroyViewInterface)(adapter))  .onDestroyView();
        }
    }


    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Kept so that singleTapListener can call it when the gesture detector confirms a single
        // tap.
        onClickListener = l;
    }
    private final GestureDetector.SimpleOnGestureListener singleTapListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(onClickListener != null){
                onClickListener.onClick(TouchPagerView.this);
            }
            // onSingleTapConfirmed fires only after the double-tap timeout, so the click is
            // delayed and a double tap does not trigger it.
            return super.onSingleTapConfirmed(e);
        }

    };
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from ViewPager's intercept logic is logged, and the event is
        // reported as not intercepted instead of propagating.
        try {
            return super.onInterceptTouchEvent(event);
        }catch(IllegalArgumentException error){
            Log.w(TAG, "impossible onInterceptTouchEvent() error skip. " ,error);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The same handling as onInterceptTouchEvent: the exception is logged and the event is
        // treated as not handled.
        try {
            return super.onTouchEvent(event);
        }catch(IllegalArgumentException error){
            Log.w(TAG, "impossible onTouchEvent() error skip. " ,error);
            return false;
        }
    }
}

/*
 * A GridView that turns a two-finger pinch into a change of column count, and keeps the per-item
 * number labels and the adapter's loading in step with touch and scroll state. Each touch event
 * first shows or hides the children's number labels, then goes to a ScaleGestureDetector when more
 * than one pointer is down, and otherwise to normal grid handling. Between onScaleBegin and
 * onScaleEnd, the child under the pinch focus is scaled live by the accumulated factor, and its
 * adapter position is remembered. At the end, the tagged children go back to scale 1, the column
 * count may change by one, and the remembered item is selected again. The grid registers itself as
 * its own scroll listener to pause the adapter while scrolling, so outside scroll listeners are
 * refused.
 */
package com.obvovan.mfc.edittor.preview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obvovan.mfc.edittor.R;

/** include more zoom view */
public class TouchGridView extends GridView implements ScaleGestureDetector.OnScaleGestureListener, AbsListView.OnScrollListener {

	private final static String TAG;
    static {
        TAG = "TouchGridView";
    }

	/**
	 * Marker for "no item"; getItemPos returns the same -1 for views without a tag.
	 */
	private final static int INVALID = -1;
	
	/**
	 * Asked before a pinch changes the column count; returning false keeps the current count, and
	 * with no listener set the change always goes ahead.
	 */
	public interface TouchGridViewListener {
		boolean onChangeNumColumns(TouchGridView masterGridView, int numColumns);
	}

	private TouchGridViewListener touchGridViewListener = null;
	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * Product of every per-event pinch factor since onScaleBegin reset it to 1; onScaleEnd
	 * compares it with fixed thresholds.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * Child found under the pinch focus at onScaleBegin; only this view is scaled during the
	 * gesture, and it may be null.
	 */
	private View targetView;

    private boolean trueIfScaleDetector = false;
    
    private int mAction = 0; // ACTION_DOWN by default
    /**
     * Adapter position of the pinched child, or INVALID; onScaleEnd reads it back to reselect that
     * item after the columns change.
     */
    private int startItemId = INVALID;
    
	public TouchGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TouchGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TouchGridView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		// Goes to the superclass directly, because this class's own setOnScrollListener always
		// throws.
		super.setOnScrollListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		// Children are told to release their resources before the adapter is, and only those
		// implementing OnDestroyViewInterface are called.
		int count = getChildCount();
		for(int index = 0 ; index < count ; index++) {
			View v = getChildAt(index);
			if(v == null) {
				continue;
			}
			if(v instanceof OnDestroyViewInterface) {
				((OnDestroyViewInterface)v).onDestroyView();
			}
		}
		
		ListAdapter adapter = getAdapter();
		if(adapter == null
				|| !(adapter instanceof OnDestroyViewInterface)) {
			return;
		}
		((OnDestroyViewInterface)adapter).onDestroyView();
	}
	
	/** Shows the item numbers while moving, hides them with an animation otherwise. */
	private void getTextChild(MotionEvent ev) {
		int len = getChildCount();
		int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		// One animation instance is loaded per event and shared by every label that gets hidden.
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.number_inout_anim);
		
		for (int i = 0; i < len; i++) {
			View convertView = getChildAt(i);
			TextView text = (TextView) convertView.findViewById(R.id.touchgrid_item_text);
			
			switch(action){
			case MotionEvent.ACTION_MOVE:
				// A MOVE shows the labels only when the previous recorded action was not DOWN. So
				// after DOWN, MOVE, MOVE, the labels appear on the second move, not on the first.
				if(mAction != MotionEvent.ACTION_DOWN) {
					text.setVisibility(View.VISIBLE);
				}
				break;
			default:
				// Any action other than MOVE, such as UP, CANCEL or a pointer change, fades out
				// the labels that are visible.
				if(text.getVisibility() == View.VISIBLE) {
					text.startAnimation(animation);
					text.setVisibility(View.GONE);
				}
				break;
			}
		}
		// Stored only after the loop, so every child in this event is compared against the
		// previous event's action.
		mAction = action;
	}
	
	/** MultiTouch event dispatch */
	@SuppressLint({ "ClickableViewAccessibility"})
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Runs on every event, including pinches, before the event is routed.
		getTextChild(ev);
		// Single-finger events never reach the scale detector; they scroll and click as in a plain
		// GridView.
		if(ev.getPointerCount() > 1) {
			if(scaleGestureDetector.onTouchEvent(ev)) {
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}
	
	public TouchGridViewListener getTouchGridViewListener() {
		return touchGridViewListener;
	}
	
	public void setTouchGridViewListener(TouchGridViewListener listener) {
		touchGridViewListener = listener;
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int l, int t,
			int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	//
	// ScaleGestureDetector.OnScaleGestureListener
	//
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Accumulates, so per-event factors of 1.1 then 1.2 give 1.32.
		scaleFactor *= detector.getScaleFactor();
		Log.d(TAG, "onScale( dfactor= " + scaleFactor);
        setChildScale(targetView, scaleFactor, scaleFactor);
		return true;
	}
	
    /**
     * Resets or scales each attached child; setChildScale(View, ...) skips the ones that are not
     * eligible.
     */
    private void setChildScale(float scaleX, float scaleY) {
        int count = getChildCount();
        for(int index = 0 ; index < count ; index++) {
            View child = getChildAt(index);
            if(child == null) {
                continue;
            }
            setChildScale(child, scaleX, scaleY);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setChildScale(View child, float scaleX, float scaleY) {
		if(child == null) {
			return;
		}
		// Only children tagged with a TouchGridAdapter.MyTag that holds an imageView are scaled;
		// anything else is left untouched.
		Object tag = child.getTag();
		if(tag == null
				|| !(tag instanceof TouchGridAdapter.MyTag)) {
			return;
		}
        if(((TouchGridAdapter.MyTag)tag).imageView == null) {
            return;
        }
        
		// From API 11 the View's own scale properties are used; below that, only children
		// implementing ScaleViewInterface can be scaled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			child.setScaleX(scaleX);
			child.setScaleY(scaleY);
            child.invalidate();
		} else if(child instanceof ScaleViewInterface){
			ScaleViewInterface int_child = (ScaleViewInterface) child;
			int_child.setScaleX(scaleX);
			int_child.setScaleY(scaleY);
		}

	}

	/** Returns the tagged child whose grid-local rect contains the given point. */
	private View getTargetView(final int x, final int y) {
		// A 1x1 rect at the focus point, so an intersection means the point lies inside a child.
		Rect target = new Rect(x, y, x+1, y+1);

		final int count = getChildCount();
		for (int index = 0 ; index < count ; index++) {
			View child = getChildAt(index);
			if(child == null) {
				continue;
			}
			
			Object tag = child.getTag();
			if(tag == null
					|| !(tag instanceof TouchGridAdapter.MyTag)) { 
				continue;
			}
			
			Rect rect = getViewRect(child);
			// The first tagged child in index order that contains the point wins.
			if (rect.intersect(target)) {
				return child;
			}
		}
		// Null when the focus falls between cells or on untagged children.
		return null;
	}
	
	/**
	 * Converts a child's window position to grid-local coordinates. A child at window (120, 300)
	 * in a grid at (0, 200) with size 240x240 gives the rect (120, 100, 360, 340).
	 */
	private Rect getViewRect(View v) {
		Rect rc = new Rect();
		int [] xy = new int[2];
		v.getLocationInWindow(xy);
		int [] gridXy = new int[2];
		getLocationInWindow(gridXy);
		rc.left = xy[0] - gridXy[0];
		rc.top = xy[1] - gridXy[1];
		rc.right = rc.left + v.getWidth();
		rc.bottom = rc.top + v.getHeight();
		return rc;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Each pinch starts measuring from an unscaled state.
		scaleFactor = 1.0f;

        trueIfScaleDetector = true;
        
		TouchGridAdapter adapter = getTouchGridAdapter();
		if(adapter != null) {
			// Cache mode is switched on for the length of the gesture and switched off again in
			// onScaleEnd.
			adapter.setImageCache(this, true);
		}
		
		targetView = getTargetView((int)detector.getFocusX(), (int)detector.getFocusY());
	    // A null target gives -1, so no selection is restored later.
	    startItemId = getItemPos(targetView);
		return true;
	}
	
	/** Basically same as getItemPositon()
	 * Since getItemPosition is easy to confuse, 
	 * intended to be used for the identification of the called viewIndex
	 */
	private int getItemPos(View v) {
		if (v == null) {
			return -1;
		}
		
		Object tag = v.getTag();
		if(tag == null || !(tag instanceof TouchGridAdapter.MyTag)) {
			return -1;
		}

		return ((TouchGridAdapter.MyTag)tag).getPosition();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getNumColumnsWrap() {

		// Below API 11 the count is estimated: a width of 720 with a first child 240 wide gives 3
		// columns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return getNumColumns();
		}
		
		// getNumColumns() needs API 11; estimate from the width of the first child.
		int columnSize = 0;
		final int count = getChildCount();
		if (count > 0) {
			View child = getChildAt(0);
			int childWidth = child.getMeasuredWidth();
			if (childWidth > 0) {
				columnSize = getWidth() / childWidth;
			}
		}
		// -1 means no children, or a first child not yet measured.
		return (columnSize <= 0) ? -1 : columnSize;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
        // Every eligible child goes back to scale 1, not only the pinched one, before the layout
        // may change.
        setChildScale(1.0f, 1.0f);
        trueIfScaleDetector = false;

		int nowColumn = getNumColumnsWrap();
		int newColumnNums = nowColumn;
		
		// A factor above 1.5 removes one column, for example 3 becomes 2. Above 0.7 and up to 1.5
		// keeps the count, and 0.7 or less adds one, for example 3 becomes 4.
		if (scaleFactor > 1.5f) {
			//large
			newColumnNums -= 1;
		} else if(scaleFactor > 0.7f){
			newColumnNums = nowColumn;
		} else {
			newColumnNums += 1;
		}

		if (nowColumn != newColumnNums) {
			boolean res = true;

			if (touchGridViewListener != null) {
				res = touchGridViewListener.onChangeNumColumns(this, newColumnNums);
			}

			if (res) {
			    // Read before setNumColumns so the pinched item can be scrolled back into view
			    // after the relayout.
			    int startItemId = getStartItemId();
				setNumColumns(newColumnNums);
				if (startItemId != INVALID) {
					setSelection(startItemId);
				}
			}
			
		}
		
		TouchGridAdapter adapter = getTouchGridAdapter();
		if(adapter != null) {
			adapter.setImageCache(this, false);
		}

		// Cleared so a later onScale cannot scale a view from a finished gesture.
		targetView = null;
	
		return;
	}
	
    //
    // OnScrollListener
    //

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		TouchGridAdapter adapter = getTouchGridAdapter();
		if(adapter != null) {
			// The adapter is paused while the grid is touch-scrolling or flinging, and resumed
			// once it is idle.
			adapter.pause(scrollState != OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    
	//
	//end of OnScrollListener
	//
	
	/** forbidden use. already internal used */
	@Deprecated
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// The grid already uses the scroll-listener slot for the adapter's pause control, so any
		// call here fails.
		throw new IllegalArgumentException("already internal use, sorry");
	}
	
	
	public void setAdapter(TouchGridAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must be non-null, because its loading is resumed right after it is attached.
		adapter.pause(false);
	}
	
	private TouchGridAdapter getTouchGridAdapter() {
		// Null when there is no adapter or it is of another type; every caller checks for that.
		ListAdapter adapter = super.getAdapter();
		if(adapter != null
				&& adapter instanceof TouchGridAdapter) {
			return (TouchGridAdapter)adapter;
		}
		return null;
	}
	public int getStartItemId() {
		return startItemId;
	}
	
	public void setStartItemId(int startItemId) {
		this.startItemId = startItemId;
	}

}

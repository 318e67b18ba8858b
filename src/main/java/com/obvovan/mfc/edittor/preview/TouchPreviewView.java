/*
 * A FrameLayout that shows one shared list of preview items as a grid, a pager or a single
 * full-size image, and swaps its child view as the user pinches or taps. The ViewMode constants
 * each build their own child from the shared TouchPreviewParams and say which mode a Larged or
 * Smalled scale leads to. setViewMode reads the current position from the old child, fades that
 * child out, creates and adds the new child at the same position, then tells the mode-change
 * listener and the observers. While a fade-out is running, further mode changes are ignored.
 */
package com.obvovan.mfc.edittor.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.obvovan.mfc.edittor.R;
import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TouchPreviewView extends FrameLayout
	implements PreviewOnCheckedChangeListener, TouchGridView.TouchGridViewListener, TouchPagerView.TouchPagerViewListener
{
	private static final String TAG = ""+TouchPreviewView.class.getSimpleName();

	/**
	 * Starts with an empty item list, so list calls made before setParams see a size of zero
	 * rather than null.
	 */
	private TouchPreviewParams params = new TouchPreviewParams(new ArrayList<PreviewItemInterface>());

	private PreviewOnCheckedChangeListener previewOnCheckedChangeListener = null;
	
	/**
	 * A null listener is skipped, so check changes are simply dropped until
	 * setPreviewOnCheckedChangeListener is called.
	 */
	static void tryCallOnClickChanged(PreviewOnCheckedChangeListener listener,  PreviewItemInterface info, boolean isChecked){
		if(listener == null) return;
		listener.onCheckedChanged(info, isChecked);
	}

	private final Context context;
	private final AttributeSet attrs;

	/**
	 * The child now in use, or null before the first setViewMode. A child that is fading out is no
	 * longer held here and is removed later by the fade's end callback.
	 */
	private View curChildView;

	/**
	 * Only a label until setViewMode runs: no child exists yet, and setViewMode compares against
	 * this value to decide whether a rebuild is needed.
	 */
	private ViewMode viewMode = ViewMode.GridView;

	/**
	 * These defaults hold only when no attributes are given; init overwrites them from XML.
	 */
	private int gridHorizontalSpacing = 10;
	private int gridVerticalSpacing = 10;
	/**
	 * Besides the XML value, GridView.createView overwrites this from the orientation, and
	 * onChangeNumColumns uses it as the threshold for leaving the grid.
	 */
	private int gridNumColumns = 3;

	private int gridLayoutMarginLeft = 0;
	private int gridLayoutMarginTop = 0;
	private int gridLayoutMarginRight = 0;
	private int gridLayoutMarginBottom = 0;

	private final static int DEFAULT_GRID_HORIZONTAL_SPACING = 10;
	private final static int DEFAULT_GRID_VERTICAL_SPACING = 10;
	private final static int DEFAULT_GRID_NUM_COLUMNS = 3;
	private final static int LANDSCAPE_GRID_NUM_COLUMNS = 5;
	private final static int DEFAULT_GRID_MARGIN = 0;

	public TouchPreviewView(Context context) {
		super(context);
		this.context = context;
		this.attrs = null;
		init();
	}

	public TouchPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.attrs = attrs;
		init();
	}

	public TouchPreviewParams getParams() {
		return params;
	}

	/**
	 * Pushes the new params into the adapter of the current child, if any; the ImageView mode
	 * ignores them until its next reload in invalidate.
	 */
	public void setParams(TouchPreviewParams params) {
		this.params = params;
		final View child = this.curChildView;
		ViewMode vm = this.viewMode;
		if( child != null ) vm.setTouchPreviewParams(child, params);
	}

	public List<? extends PreviewItemInterface> getItemInfoList() {
		return params.getItemInfoList();
	}

	/**
	 * Changes the list inside the existing params object rather than replacing it; no adapter is
	 * notified here.
	 */
	public void setItemInfoList(List<? extends PreviewItemInterface> value) {
		this.params.setItemInfoList(value);
	}

	public void setPreviewOnCheckedChangeListener(
			PreviewOnCheckedChangeListener previewOnCheckedChangeListener) {
		this.previewOnCheckedChangeListener = previewOnCheckedChangeListener;
	}

	@Override
	public void onCheckedChanged(PreviewItemInterface item, boolean isChecked) {
		tryCallOnClickChanged(this.previewOnCheckedChangeListener, item, isChecked);
	}

	public int getCheckboxVisiblity() {
		return params.getCheckboxVisiblity();
	}

	public void setCheckboxVisiblity(int value) {
		params.setCheckboxVisiblity(value);
	}

	public ViewMode getViewMode() {
		return this.viewMode;
	}

	/**
	 * Mode transitions: GridView goes to PagerView on Larged, PagerView goes to ImageView on
	 * Larged and back to GridView on Smalled, and ImageView goes to PagerView on Smalled. Any
	 * other request leaves the mode unchanged.
	 */
	public enum ViewMode {
		GridView {

			@Override
			View createView(final TouchPreviewView myView, int curPos) {

				// Passing this view's attrs lets the grid read the same XML attributes.
				final TouchGridView child = new TouchGridView(myView.context, myView.attrs);

				LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    	lp.leftMargin = myView.gridLayoutMarginLeft;
		    	lp.topMargin = myView.gridLayoutMarginTop;
		    	lp.rightMargin = myView.gridLayoutMarginRight;
		    	lp.bottomMargin = myView.gridLayoutMarginBottom;
		    	child.setLayoutParams(lp);

		    	TouchGridAdapter adapter = new TouchGridAdapter(myView.context, myView.getParams());
		        adapter.setPreviewOnCheckedChangeListener(myView);
		    	child.setHorizontalSpacing(myView.gridHorizontalSpacing);
		    	child.setVerticalSpacing(myView.gridVerticalSpacing);
		    	child.setTouchGridViewListener(myView);
		        // Orientation overrides the XML column count: portrait gives 3 columns, landscape
		        // gives 5, and any other orientation keeps the previous value.
		        if (myView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		    		{
					myView.gridNumColumns = DEFAULT_GRID_NUM_COLUMNS;
		    		}
				else if (myView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
					myView.gridNumColumns = LANDSCAPE_GRID_NUM_COLUMNS;
					}
		    	child.setNumColumns(myView.gridNumColumns);
		        child.setAdapter(adapter);

		        // Negative positions skip setSelection, leaving the grid at its start.
		        if( curPos >= 0 ) child.setSelection(curPos);

		        // A tap stores the tapped index as the grid's start item before switching modes;
		        // setViewMode reads it back through getCurrentPos, so the pager opens on the
		        // tapped item.
		        child.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						child.setStartItemId(position);	// Used in TouchGridView.getStartItemId()
						myView.setViewMode(PagerView);
					}
		        });

		        return child;
			}

			@Override
			Class<? extends View> getViewClass() {
				return TouchGridView.class;
			}

			@Override
			void invalidate(TouchPreviewView myView) {
				// Nothing to reload here; the outer invalidate refreshes the grid through its
				// adapter.
				;
			}

			@Override
			void setTouchPreviewParams(View view, TouchPreviewParams params)
			{
				((TouchGridAdapter)((TouchGridView) view).getAdapter()).setParams(params);
			}

			@Override
			public ViewMode toViewMode(ScaleMode mode) {
				switch(mode)
				{
				case Larged:	return ViewMode.PagerView;
				case Smalled:	return this;
				default:		return this;
				}
			}

			@Override
			public boolean hasNext(ScaleMode mode) {
				switch(mode)
				{
				case Larged:	return true;
				case Smalled:	return false;
				default:
					return false;
				}
			}
		},
		PagerView {

			@Override
			View createView(final TouchPreviewView myView, int curPos) {
				TouchPagerView child = new TouchPagerView(myView.context);

				LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                child.setLayoutParams(lp);

                int posInList = curPos;
                List<? extends PreviewItemInterface> list = myView.getParams().getItemInfoList();
       	        // True only when curPos is inside the list, the item there is non-null and that
       	        // item reports a CD label image; with 4 items and curPos 4, it is false.
       	        boolean isCD = ( (list.size() > 0) && (curPos != -1) && (curPos >= 0) 
       	                         && (curPos < list.size()) && (list.get(curPos) != null) ) 
       	                         ? list.get(curPos).isCdLabelImage() : false;

       	        TouchPagerAdapter adapter;
       	        // For a CD label image, the adapter also gets this view's current width and
       	        // height, which are still 0 if layout has not happened yet.
       	        if( isCD ){
       	    		adapter = new TouchPagerAdapter(myView.context, new LayoutParams(myView.getWidth(), myView.getHeight()), myView.getParams());
       	        } else {
               		adapter = new TouchPagerAdapter(myView.context, myView.getParams());
       	        }
                
                adapter.setPreviewOnCheckedChangeListener(myView);

                child.setTouchPagerViewListener(myView);
                child.setAdapter(adapter);
                if( curPos >= 0 ) child.setCurrentItem(posInList);

                // A tap on the pager goes to onClickPager, which moves to ImageView.
                child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if( view instanceof TouchPagerView ) myView.onClickPager((TouchPagerView) view);
					}
				});

                return child;
			}

			@Override
			Class<? extends View> getViewClass() {
				return TouchPagerView.class;
			}

			@Override
			void invalidate(TouchPreviewView myView) {
				;
			}

			@Override
			void setTouchPreviewParams(View view, TouchPreviewParams params)
			{
				((TouchPagerAdapter)((TouchPagerView) view).getAdapter()).setParams(params);
			}

			@Override
			public ViewMode toViewMode(ScaleMode mode) {
				switch(mode)
				{
				case Larged:	return ViewMode.ImageView;
				case Smalled:	return ViewMode.GridView;
				}
				return this;
			}

			@Override
			public boolean hasNext(ScaleMode mode) {
				switch(mode)
				{
				case Larged:	return true;
				case Smalled:	return true;
				default:
					return false;
				}
			}
		},
		ImageView {

			@Override
			View createView(final TouchPreviewView myView, int curPos) {

				// The larger side is used as both bounds; a 1080x1920 view asks the loader for up
				// to 1920x1920.
				int maxSize = Math.max( myView.getWidth(), myView.getHeight() );
				TouchImageView child = new TouchImageView(myView.context);

				LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				child.setLayoutParams(lp);

                Bitmap bitmap;
                List<? extends PreviewItemInterface> list = myView.getParams().getItemInfoList();
                        
                // A position past the end gives a null item, which is still handed to the loader.
                PreviewItemInterface item = (curPos < list.size()) ? list.get(curPos) : null;

                try {
                    bitmap = myView.getParams().getPreviewBitmapLoadAdapter().loadBitmap(myView.getContext(), item, maxSize, maxSize, new BitmapFactory.Options());
                } catch (IOException e) {
                    // On a load failure the child shows BitmapUtil.NULL_BITMAP instead of failing.
                    bitmap = BitmapUtil.NULL_BITMAP;
				}
				child.setImageBitmap(bitmap);

				// The position is kept as the tag so getCurrentPos and this mode's invalidate can
				// read it back.
				child.setTag(curPos);

				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						myView.onClickImageView(view);
					}
				});

				return child;
			}

			@Override
			Class<? extends View> getViewClass() {
				return TouchImageView.class;
			}

			@Override
			void invalidate(TouchPreviewView myView) {
				// Reloads the current item's bitmap at the view's present size. On IOException the
				// old bitmap stays, unlike createView, which falls back to a placeholder.
				final View child = myView.curChildView;
				if( (child instanceof TouchImageView) == false ) return;

				TouchImageView tiv = (TouchImageView) child;
				Integer curPos = (Integer) tiv.getTag();
				if( curPos == null ) return;

				int maxSize = Math.max( myView.getWidth(), myView.getHeight() );
				tiv.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                Bitmap bitmap;
                List<? extends PreviewItemInterface> list = myView.getParams().getItemInfoList();
                PreviewItemInterface item = (curPos >= list.size()) ? null : list.get(curPos);
                try {
                    bitmap = myView.getParams().getPreviewBitmapLoadAdapter().loadBitmap(myView.getContext(), item, maxSize, maxSize, new BitmapFactory.Options());
				} catch (IOException e) {
					return;
				}
				tiv.setImageBitmap(bitmap);
			}

			@Override
			void setTouchPreviewParams(View view, TouchPreviewParams params)
			{
				// do nothing !
			}

			@Override
			public ViewMode toViewMode(ScaleMode mode) {
				switch(mode)
				{
				case Larged:	return this;
				case Smalled:	return ViewMode.PagerView;
				}
				return this;
			}

			@Override
			public boolean hasNext(ScaleMode mode) {
				switch(mode)
				{
				case Larged:	return false;
				case Smalled:	return true;
				default:
					return false;
				}
			}
		};

		/**
		 * These are package-private, so only this view drives them.
		 */
		abstract View createView(final TouchPreviewView myView, int curPos);
		abstract Class<? extends View> getViewClass();
		abstract void invalidate(final TouchPreviewView myView);
		abstract void setTouchPreviewParams(View view, TouchPreviewParams params);

		public abstract ViewMode toViewMode(ScaleMode mode);

		/**
		 * Is there next viewMode ? 
		 * @param mode Scale mode
		 * @return true: has next ViewMode, otherwise false.
		 */
		public abstract boolean hasNext(ScaleMode mode);
	}

	/**
	 * Runs only when XML attributes exist. Spacing and columns are read as plain integers, while
	 * margins are converted to pixels. The TypedArray is recycled in finally even if a read
	 * throws.
	 */
	private void init() {
		if( this.attrs == null ) return;

		final TypedArray ta = this.context.obtainStyledAttributes(this.attrs, R.styleable.TouchPreviewView, 0, 0);
		try
		{
			this.gridHorizontalSpacing = ta.getInteger(
					R.styleable.TouchPreviewView_gridHorizontalSpacing,
					DEFAULT_GRID_HORIZONTAL_SPACING);
			this.gridVerticalSpacing = ta.getInteger(
					R.styleable.TouchPreviewView_gridVerticalSpacing,
					DEFAULT_GRID_VERTICAL_SPACING);
			this.gridNumColumns = ta.getInteger(
					R.styleable.TouchPreviewView_gridNumColumns,
					DEFAULT_GRID_NUM_COLUMNS);
			this.gridLayoutMarginLeft = ta.getDimensionPixelSize(
					R.styleable.TouchPreviewView_gridMarginLeft,
					DEFAULT_GRID_MARGIN);
			this.gridLayoutMarginTop = ta.getDimensionPixelSize(
					R.styleable.TouchPreviewView_gridMarginTop,
					DEFAULT_GRID_MARGIN);
			this.gridLayoutMarginRight = ta.getDimensionPixelSize(
					R.styleable.TouchPreviewView_gridMarginRight,
					DEFAULT_GRID_MARGIN);
			this.gridLayoutMarginBottom = ta.getDimensionPixelSize(
					R.styleable.TouchPreviewView_gridMarginBottom,
					DEFAULT_GRID_MARGIN);
		}
		finally
		{
			ta.recycle();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if( this.viewMode == ViewMode.GridView )
		{
			// The child is removed directly with no fade. Clearing curChildView forces setViewMode
			// to rebuild even though the mode is unchanged, and because getCurrentPos then returns
			// 0, the new grid starts at position 0.
			super.removeView(this.curChildView);
			this.curChildView = null;
			// A fade-out still running would make setViewMode ignore the rebuild, so the flag is
			// cleared here.
			this.trueIfFadeoutAnimationRunning = false;
			this.setViewMode(ViewMode.GridView);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				((TouchGridView) this.curChildView).setNumColumns(DEFAULT_GRID_NUM_COLUMNS);
			}
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				((TouchGridView) this.curChildView).setNumColumns(LANDSCAPE_GRID_NUM_COLUMNS);
			}
		}
	}

	/**
	 * Larged and Smalled move one step from the current mode. Any other ScaleMode picks the start
	 * mode from the item count: a list of 0 or 1 item opens the pager, and 2 or more open the
	 * grid.
	 */
	public ViewMode setViewMode(ScaleMode mode){
		switch(mode){
		case Larged:
		case Smalled:
			return setViewMode(getViewMode().toViewMode(mode));
		default:
			TouchPreviewParams params = getParams();
			List<? extends PreviewItemInterface> list = params.getItemInfoList();
			return setViewMode( (list.size() < 2) ? ViewMode.PagerView : ViewMode.GridView ); 
		}
	}

	/**
	 * Returns null for an empty list or a position outside it, for example position 0 read from a
	 * missing child with an empty list.
	 */
	public PreviewItemInterface getCurrentItem(){
		TouchPreviewParams params = getParams();
		List<? extends PreviewItemInterface> list = params.getItemInfoList();
		if(list.isEmpty()){
			return null;
		}
		final int curPos = getCurrentPos();
		if(curPos < 0 || curPos >= list.size()){
			return null;
		}else{
			return list.get(curPos);
		}
	}

	/**
	 * Returns 0 when there is no child or the child type is unknown. For the grid, the value is
	 * the last tapped start item rather than the scroll position.
	 */
	public int getCurrentPos(){
		int curPos = 0;
		final View child = this.curChildView;
		if( child != null ){
			if( child instanceof TouchGridView ) curPos = ((TouchGridView) child).getStartItemId();
			else if (child instanceof TouchPagerView) curPos = ((TouchPagerView) child).getCurrentItem();
			else if (child instanceof TouchImageView) curPos = (Integer)child.getTag();
		}
		return curPos;
	}

	/**
	 * Set when a fade-out starts and cleared when it ends by the posted removal.
	 * onConfigurationChanged also clears it.
	 */
	private boolean trueIfFadeoutAnimationRunning = false;
	
	/**
	 * Returns the current mode, unchanged, while a fade is running; otherwise returns newMode. If
	 * newMode equals the current mode and a child exists, nothing is rebuilt or notified.
	 */
	public ViewMode setViewMode(ViewMode newMode) {
		if(trueIfFadeoutAnimationRunning){
			Log.w(TAG, "setViewMode() now animation newMode="+newMode+" ignored. curMode returned.");
			return this.viewMode;
		}
		
		// Read before the old child goes away, so the new child opens on the same item.
		int curPos = getCurrentPos();	// Save the index that is currently selected

		// If the mode that is currently selected and the old mode matches, it returns immediately..
		if( this.curChildView == null || !newMode.equals(this.viewMode) )
				{
				// Remove the old view
				if( this.curChildView != null ){
					// The old child stays attached, disabled and hidden, until its fade ends, so
					// for that time the frame holds both children.
					startFadeoutAnimation(this.curChildView);
				}
				
				// Add a new view.
				View newView = newMode.createView(this, curPos);
				super.addView(newView);
				this.curChildView = newView;
				this.viewMode = newMode;
				if (this.mViewModeChangeListener != null)
					{
					this.mViewModeChangeListener.change(this.viewMode);
					}
				// Observers get this view as data. invalidate below notifies them a second time,
				// so each mode change reaches observers twice.
				observable.notifyObservers(this);
				this.invalidate();
	}
		return newMode;
	}
	
	static private final long ANIMATION_DURATION_MS = Def.FADEIN_DURATION_MS;
	
	/**
	 * Sets the busy flag first, so any setViewMode called during the fade is ignored. The old view
	 * is disabled so it takes no more touches.
	 */
	private void startFadeoutAnimation(final View fadeoutView){
		// AnimationListener for fade out
		trueIfFadeoutAnimationRunning = true;
		AlphaAnimation outFade = new AlphaAnimation(1.0f,0.0f);
		outFade.setDuration(ANIMATION_DURATION_MS);
		outFade.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Posting moves the removal out of the animation callback and into the message
				// queue; the flag is cleared only after the view has been removed.
				post(new Runnable() {
                    public void run() {
                    	removeView(fadeoutView);
                    	trueIfFadeoutAnimationRunning = false;
                    }
                });
            }
        });
		fadeoutView.setEnabled(false);
        fadeoutView.startAnimation(outFade);
        fadeoutView.setVisibility(View.GONE);
	}

	public interface ViewModeChangeListener
	{
		void change(ViewMode view);
	}
	
	private ViewModeChangeListener mViewModeChangeListener = null;
	
	public void setViewModeChangeListener(ViewModeChangeListener viewModeChangeListener)
		{
		this.mViewModeChangeListener = viewModeChangeListener;
		}
	
	/**
	 * Calls the listener without changing the mode; a listener must have been set first, since
	 * there is no null check.
	 */
	public void setViewModeChange(ViewMode val)
		{
		this.mViewModeChangeListener.change(val);
		}
	
	@Override
	public boolean onChangeNumColumns(TouchGridView view, int newValue) {
		if( newValue > this.gridNumColumns ) return false;
		if( newValue < this.gridNumColumns ) {
			view.setTouchGridViewListener(null);
			this.setViewMode(ViewMode.PagerView);
			return false;
		}
		return true;
	}

	@Override
	public boolean onScaleEnd(TouchPagerView view, ScaleMode mode) {
		if( ScaleMode.Smalled.equals(mode) && !trueIfFadeoutAnimationRunning) {
			view.setTouchPagerViewListener(null);
			this.setViewMode(ViewMode.GridView);
			return true;
		}

		return false;
	}

	/**
	 * The listener is detached only when a switch can happen; during a fade, setViewMode ignores
	 * the request and the pager keeps its listener.
	 */
	public void onClickPager(TouchPagerView view)
	{
		if( !trueIfFadeoutAnimationRunning ){
			view.setTouchPagerViewListener(null);
		}

		this.setViewMode(ViewMode.ImageView);
	}

	public void onClickImageView(View view)
		{
		this.setViewMode(ViewMode.PagerView);
		}

	@Override
	public void invalidate()
	{
		final View child = this.curChildView;
		if( child != null ){
			if( child instanceof TouchGridView ){
				final TouchGridView gv = (TouchGridView)child;
				ListAdapter adapter = gv.getAdapter();
				// Only BaseAdapter has notifyDataSetChanged; other ListAdapter types are left
				// alone.
				if( adapter != null && adapter instanceof BaseAdapter )
				{
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			}else if( child instanceof TouchPagerView ){
				TouchPagerView pv = (TouchPagerView)child;
				PagerAdapter adapter = pv.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}else if( child instanceof TouchImageView){
				child.invalidate();
				this.viewMode.invalidate(this);	// Reloads the bitmap of the current item.
			}else{
				child.invalidate();
			}
		}
		super.invalidate();

		this.observable.notifyObservers(this);
	}

	/**
	 * Set all cecked/unchecked of target items.
	 * @param prevView The view which child is TouchGridView, TouchPagerView, TouchImageVIew or other.
	 * @param isChecked 
	 */
	public static void setAllCheck(TouchPreviewView prevView, boolean isChecked){
		TouchPreviewParams params = prevView!=null?prevView.getParams():null;
		List<? extends PreviewItemInterface> target = params!=null?params.getItemInfoList():null;
		if(target == null){
			return;
		}
		boolean isChanged = false;
		for(PreviewItemInterface item : target){
			if(item.isChecked() != isChecked){
				item.setChecked(isChecked);
				isChanged = true;
			}
		}
		if(isChanged){
			prevView.invalidate(); // If it is not invalidated, check box not refresh!
		}
	}

	/**
	 * Get count of checked items.
	 * @param prevView The view which child is TouchGridView, TouchPagerView, TouchImageVIew or other.
	 */
	public static int getCheckedItemCount(TouchPreviewView prevView){
		TouchPreviewParams params = prevView!=null?prevView.getParams():null;
		List<? extends PreviewItemInterface> target = params!=null?params.getItemInfoList():null;
		if(target == null){
			return 0;
		}
		int ret = 0;
		for(PreviewItemInterface item : target){
			if(item.isChecked()){
				ret++;
			}
		}
		return ret;
	}

	/**
	 * java.util.Observable delivers nothing unless its changed flag is set, so both overrides set
	 * it first and every call reaches the observers.
	 */
	private final Observable observable = new Observable()
	{
		@Override
		public void notifyObservers()
		{
			super.setChanged();
			super.notifyObservers();
		}

		@Override
		public void notifyObservers(Object data)
		{
			super.setChanged();
			super.notifyObservers(data);
		}
	};

	public void addObserver(Observer observer)
	{
		this.observable.addObserver(observer);
	}

	public void deleteObserver(Observer observer)
	{
		this.observable.deleteObserver(observer);
	}
}

/*
 * A page item that shows its 1-based page number, then an asynchronously loaded preview bitmap,
 * with a checkbox that writes its state back to the item info and greys the image while unchecked.
 * Loading starts at construction on a single-thread executor, and the data-set observer cancels it
 * and starts it again when data changes. The task retries failed loads and scales small bitmaps up
 * toward the display size. Detaching cancels the task, flags later background work to stop early,
 * and recycles the loaded bitmap. Scaling calls arrive through ScaleViewInterface.
 */
package com.obvovan.mfc.edittor.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.edittor.R;
import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.edit.paper.PaperViewInfo;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TouchPagerItemView extends FrameLayout implements CompoundButton.OnCheckedChangeListener, ScaleViewInterface {

    private static final String TAG;
    static {
        TAG = "TouchPagerItemView";
    }

    private final static int INVALID = -1;

    private ImageView imageView;
    private TextView textView;
    private CheckBox checkBox;
	private PreviewItemInterface itemInfo = null;
	/**
	 * With INVALID, the page-number label keeps whatever text the layout gives it.
	 */
	private int pageno = INVALID;
	private final Context context;
	private AsyncTaskWithTPE<?, ?, ?> task = null;
	/**
	 * Set on detach; a background load that has not yet begun returns the dummy bitmap at once.
	 */
	private boolean trueIfCalledOnDestroyView = false;
	private ColorFilter colorFilter = null;
	private final TouchPreviewParams params;
	private Rect displayRect;
	
	private DataSetObserver dataSetObserver = new DataSetObserver() {
	    
        @Override
        public void onChanged() {
            super.onChanged();
            // Reads the field into a local, so the task checked and cancelled is the one that was
            // current on entry.
            AsyncTaskWithTPE<?, ?, ?> task = TouchPagerItemView.this.task;
            if(task != null
                    && !task.isCancelled()) {
                task.cancel(true);
            }
            
            // The replacement task uses execute() instead of the per-view executor that init uses.
            TouchPagerItemView.this.task = new TouchPagerLoadTask().execute();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
	};

	private PreviewOnCheckedChangeListener previewOnCheckedChangeListener = null;
	
	public void setItemInfo(PreviewItemInterface bitmapInfo) {
		this.itemInfo = bitmapInfo;
	}

	public int getPageno() {
		return this.pageno;
	}

	public void setPageno(int pageno) {
		this.pageno = pageno;
	}
	
	public AsyncTaskWithTPE<?, ?, ?> getTask() {
		return task;
	}
	
	public ColorFilter getColorFilter() {
		return colorFilter;
	}
	
	public void setColorFilter(ColorFilter colorFilter) {
		this.colorFilter = colorFilter;
	}
	
	public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    public void setPreviewOnCheckedChangeListener(PreviewOnCheckedChangeListener listener) {
		this.previewOnCheckedChangeListener = listener;
	}

	public TouchPagerItemView(Context context, PreviewItemInterface bitmapInfo, int pageno, TouchPreviewParams params) {
		super(context);
		this.context = context;
		this.itemInfo = bitmapInfo;
		this.pageno = pageno;
		this.params = params;
		this.displayRect = BitmapUtil.getDisplayRectSize(context);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.edittor_touchpager_item, this);

		imageView = (ImageView)v.findViewById(R.id.image);
		textView = (TextView)v.findViewById(R.id.text);
		checkBox = (CheckBox)v.findViewById(R.id.checkbox);

		// If the layout lacks a view or there is no item info, no listener is attached and no load
		// is started.
		if(imageView == null 
				|| textView == null 
				|| checkBox == null
				|| this.itemInfo == null) {
			return;
		}
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.document_ic_check); 
		// The checkbox takes its width from the decoded check drawable.
		int width = bmp.getWidth();

		checkBox.setWidth(width);
        checkBox.setChecked(itemInfo.isChecked());
        if(itemInfo.isChecked()) {
            // A fully transparent filter leaves a checked page unchanged, while an unchecked page
            // is tinted with semi-transparent grey.
            imageView.setColorFilter(0);
        } else {
            imageView.setColorFilter(0xaa808080);
        }
        if(itemInfo.isCdLabelImage()) {
            // CD label images drop their background and padding.
            imageView.setBackgroundColor(0x00000000);
            imageView.setPadding(0, 0, 0, 0);
        }
        checkBox.setOnCheckedChangeListener(this);

		ExecutorService exService = Executors.newSingleThreadExecutor();
		task = new TouchPagerLoadTask()
                .executeOnExecutor(exService); //parallel execution out of call order.
		// shutdown lets the submitted task run to the end, then ends the executor's thread, so
		// each view has its own thread while loading.
		exService.shutdown();
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
	    if(itemInfo == null) {
	        return;
	    }
	    // The item is updated before the tint and the callback, so listeners see the new checked
	    // state.
	    itemInfo.setChecked(isChecked);
        if(itemInfo.isChecked()) {
            imageView.setColorFilter(0);
        } else {
            imageView.setColorFilter(0xaa808080);
        }
        TouchPreviewView.tryCallOnClickChanged(previewOnCheckedChangeListener, itemInfo, isChecked);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "onDetachedFromWindow" + "(#pageno=" + pageno );
		super.onDetachedFromWindow();
		if(task != null
				&& !task.isCancelled()){
			// Cancelled before the bitmap is recycled, so a running task is asked to stop first.
			task.cancel(true);
		}
		task = null;
		trueIfCalledOnDestroyView = true;
		// The image is cleared before recycling, so the ImageView never holds a recycled bitmap.
		imageView.setImageBitmap(null);
		if(refLoadedBitmap != null) {
			refLoadedBitmap.recycle();
		}
		refLoadedBitmap = null;
	}

	/**
	 * Scales the whole view on API 11 or later, otherwise only the image.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setScaleX(float scaleX) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setScaleX(scaleX);
		} else if(imageView != null) {
			imageView.setScaleX(scaleX);
		}
	}
	
	
	/**
	 * Scales the whole view on API 11 or later, otherwise only the image.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setScaleY(float scaleY) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setScaleY(scaleY);
		} else if(imageView != null){
			imageView.setScaleY(scaleY);
		}
	}
	
	/**
	 * Holds only a real loaded bitmap, never the shared dummy, so detach recycles only bitmaps
	 * this view owns.
	 */
	private Bitmap refLoadedBitmap = null;
	private class TouchPagerLoadTask extends AsyncTaskWithTPE<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows only the page number while the bitmap loads.
            imageView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            if(pageno != INVALID) {
                // The label is 1-based: pageno 0 shows "1".
                textView.setText(String.format("%d", pageno + 1));
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if(trueIfCalledOnDestroyView) {
                return PaperViewInfo.BM_DUMMY;
            }
            final PreviewItemInterface _item = itemInfo;
            if(_item == null) {
                return PaperViewInfo.BM_DUMMY;
            }

            int retryCnt = 0;
            Bitmap bitmap = PaperViewInfo.BM_DUMMY;

            // Up to 100 attempts with a 500 ms wait after each failure, about 50 seconds at worst.
            // The loop stops early when the task is cancelled or a non-dummy bitmap arrives.
            while(retryCnt < SAFETY_TRY_MAX
                    && !isCancelled() //task auto cancel support.
                    ) {
                bitmap = loadThisBitmap(_item);

                //recevery after loading retry
                if(!PaperViewInfo.BM_DUMMY.equals(bitmap)) {
                    break;
                }
                
                Log.w(TAG, "loading fail retry wait cnt=" + retryCnt);
                // Waits on the task's own monitor; an interrupt only cuts the wait short, and the
                // loop then checks isCancelled again.
                synchronized(this) {
                    try {
                        wait(WAIT_INTERVAL_MS);
                    } catch (InterruptedException ie) {
                        //nop
                    }
                }
                retryCnt++;
            }

            return bitmap;
        }

        private final int SAFETY_TRY_MAX = 100;
        private final int WAIT_INTERVAL_MS = 500;
        /**
         * Passed to the params loader on every attempt, so setting mCancel in onCancelled can
         * reach a decode that is running.
         */
        private final BitmapFactory.Options options = new BitmapFactory.Options();
        private Bitmap loadThisBitmap(PreviewItemInterface _item) {
                        
            
            try {
                final TouchPreviewParams _params = params;
                // The longer display side sets the target square; a 1080x1920 display gives 1920.
                final int rectSize = Math.max(displayRect.width(), displayRect.height());
                
                Bitmap loadBitmap = null; 
                // Loads through the params adapter when params exist, and otherwise asks the item
                // for its printable bitmap.
                if(_params != null) { 
                    loadBitmap = _params.getPreviewBitmapLoadAdapter().loadBitmap(context, _item, rectSize, rectSize, options);
                } else {
           	        loadBitmap = _item.getPrintableBitmap(context, rectSize, rectSize);
                }

                // Bitmaps that already reach the target on either side, and CD label images, are
                // returned unscaled.
                if(rectSize <= loadBitmap.getWidth()
                        || rectSize <= loadBitmap.getHeight()
                        || _item.isCdLabelImage() ) {
                    return loadBitmap;
                }
                
                float fitinRatio = BitmapUtil.computeFitInDisplayRatio(displayRect, loadBitmap);

                // A fit ratio above 1.5 triggers a reload at up to ten fresh display sizes, until
                // the ratio drops below 1.5.
                if(fitinRatio > 1.5) {
                    // reload with a fresh display size until the ratio is acceptable
                    Bitmap dstBitmap = null;
                    final int RETRYCNT = 10;
                    for(int cnt = 0 ; cnt < RETRYCNT ; cnt++) {
                        // Overwrites the field, so later loads in this view also use the refreshed
                        // display size.
                        displayRect = BitmapUtil.getDisplayRectSize(context);
                        final int roopRectSize = Math.max(displayRect.width(), displayRect.height());
                        if(_params != null) { 
                            dstBitmap = _params.getPreviewBitmapLoadAdapter().loadBitmap(context, _item, roopRectSize, roopRectSize, options);
                        } else {
                            dstBitmap = _item.getPrintableBitmap(context, roopRectSize, roopRectSize);
                        }
                        fitinRatio = BitmapUtil.computeFitInDisplayRatio(displayRect, dstBitmap);
                        if(fitinRatio < 1.5) {
                            break;
                        }
                    }

                    // The last reloaded bitmap is stretched by 1.5 times the ratio, and both
                    // intermediate bitmaps are recycled.
                    PointF scale = new PointF(1.5f * fitinRatio, 1.5f * fitinRatio );
                    Bitmap retBitmap = BitmapUtil.stretchBitmap(dstBitmap, scale);
                    loadBitmap.recycle();
                    dstBitmap.recycle();
                    dstBitmap = null;
                    return retBitmap;
                    
                } else {
                    // A ratio of 1.2 gives a stretch of 1.8 on both axes; the unscaled source is
                    // then recycled.
                    PointF scale = new PointF(1.5f * fitinRatio, 1.5f * fitinRatio );
                    Bitmap stretched = BitmapUtil.stretchBitmap(loadBitmap, scale);
                    loadBitmap.recycle();
                    loadBitmap = stretched;
                }
                
                return loadBitmap;
            } 
            catch (IOException e) {
                // An I/O failure returns the dummy bitmap, which makes doInBackground wait and
                // retry.
                return PaperViewInfo.BM_DUMMY; 
            }
            catch (Throwable e) {
            	// Any other error, including running out of memory, is logged and also counted as
            	// a failed attempt.
            	Log.e(TAG, TouchPagerLoadTask.class.getSimpleName() + "#doInBackground impossible error pageno=" + pageno, e);
                return PaperViewInfo.BM_DUMMY;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The dummy bitmap is shown too, so the number label goes away even after every
            // attempt has failed.
            if(result != null) {
                textView.setVisibility(View.GONE);
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                // The fade-in lasts half of Def.FADEIN_DURATION_MS.
                animation.setDuration(Def.FADEIN_DURATION_MS / 2); //fadein while  loading
                imageView.setAnimation(animation);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(result);
                refLoadedBitmap = (result != PaperViewInfo.BM_DUMMY) ? result : null;
                // The checkbox stays hidden until the load ends, and then takes the visibility
                // given by params.
                int visibility = params.getCheckboxVisiblity();
                checkBox.setVisibility(visibility);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Asks a BitmapFactory decode that uses these options to abort, so a cancelled task
            // does not stay blocked in decoding.
            options.mCancel = true; //recevery from hangup
        }
	};
}

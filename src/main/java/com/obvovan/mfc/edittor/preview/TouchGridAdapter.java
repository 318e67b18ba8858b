/*
 * Feeds a grid of preview items to an AbsListView, binding each item view through a MyTag holder.
 * MyTag decides whether its bitmap must be reloaded by comparing the item URI, the file's
 * modification time and the adapter's params timestamp. When no cached bitmap exists,
 * taskInvalidate posts a GridDrawTask to the handler. The task walks the visible children of
 * parentView in the background, loads each missing bitmap into bmCreated and publishes the tag.
 * onProgressUpdate then shows the bitmap with a fade-in and places the checkbox. onDestroyView
 * sets a flag that blocks new tasks and cancels the current one.
 */
package com.obvovan.mfc.edittor.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.edittor.R;
import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.edit.paper.RectS;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public class TouchGridAdapter extends BaseAdapter implements OnDestroyViewInterface {

    private static final String TAG = "" + TouchGridAdapter.class.getSimpleName();

    private static final int INVALID = -1;
    // EXIF orientation -> rotation in degrees; unknown keys map to 0
    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> EXIFROTATE = new HashMap<Integer, Integer>() {
        // Returning 0 instead of null for an absent key lets validateTag unbox the result and
        // compare it with 0 without a null check.
        public Integer get(final Object key) {
            if (super.containsKey(key)) {
                return super.get(key);
            } else {
                return 0;
            }
        }
    };

    /**
     * bitmap同士で double型の==比較をしないように
     */
    private static final double EPSINON = 1e-08;

    static {
        EXIFROTATE.put(ExifInterface.ORIENTATION_NORMAL, 0);
        EXIFROTATE.put(ExifInterface.ORIENTATION_ROTATE_90, 90);
        EXIFROTATE.put(ExifInterface.ORIENTATION_ROTATE_180, 180);
        EXIFROTATE.put(ExifInterface.ORIENTATION_ROTATE_270, 270);
    }

    private TouchPreviewParams params;

    private Context context;
    /**
     * Used to wrap cached bitmaps in RecyclingBitmapDrawable when an item is filled from bmCache.
     */
    private final Resources recources;
    private LayoutInflater inflater;

    private final RectS addMarginsPxRect = null;

    /**
     * Holds the single draw task; taskInvalidate replaces it only when it is null, cancelled or
     * has already started running.
     */
    private GridDrawTask task = null;
    /**
     * Set on every getView call and read by GridDrawTask to find the visible item views it should
     * fill.
     */
    private AbsListView parentView = null;
    /**
     * Half of this rectangle's width and height is the size bound passed to each bitmap load; the
     * constructor replaces the initial value with the display size.
     */
    private Rect parentViewRect = new Rect(0, 0, 400, 800);//初期サイズ
    private PreviewOnCheckedChangeListener previewOnCheckedChangeListener = null;

    /**
     * Compared with each MyTag's own copy in setPreviewItem; a newer adapter value forces that tag
     * to reload its bitmap.
     */
    private long lastSetParamsTime = System.currentTimeMillis();

    /**
     * Maps image URIs to bitmaps; setPreviewItem shows a hit immediately instead of starting a
     * background load.
     */
    private Map<Uri, Bitmap> bmCache = new HashMap<>();

    /**
     * Created without a Looper argument, so it posts to the thread that constructed the adapter;
     * taskInvalidate relies on this to start tasks there.
     */
    private final Handler handler = new Handler();

    private boolean trueIfPause = true;
    /**
     * Once set by onDestroyView, it is never cleared in this class, so no new GridDrawTask can
     * start afterwards.
     */
    private boolean trueIfCalledOnDestroyView;

    public TouchPreviewParams getParams() {
        return params;
    }

    public void setPreviewOnCheckedChangeListener(PreviewOnCheckedChangeListener previewOnCheckedChangeListener) {
        this.previewOnCheckedChangeListener = previewOnCheckedChangeListener;
    }

    public TouchGridAdapter(
            Context context,
            List<? extends PreviewItemInterface> originList
    ) {
        this(context, new TouchPreviewParams(originList));
    }

    public TouchGridAdapter(Context context, TouchPreviewParams params) {
        this.context = context;
        recources = context.getResources();
        this.params = params;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentViewRect = BitmapUtil.getDisplayRectSize(context);
    }

    public TouchGridAdapter setParams(TouchPreviewParams params) {
        // Only params that differ from the current ones advance the timestamp. Passing equal
        // params keeps the visible items from reloading their bitmaps.
        if (!params.equals(this.params)) {
            lastSetParamsTime = System.currentTimeMillis();
        }
        this.params = params;
        return this;
    }

    public void setCheckboxVisiblity(int visiblity) {
        this.params.setCheckboxVisiblity(visiblity);
    }

    @Override
    public int getCount() {
        return params.getItemInfoList().size();
    }

    @Override
    public PreviewItemInterface getItem(int position) {
        // getView calls this for every position, so the list from params must have a non-null
        // entry at each index up to getCount.
        Preconditions.checkElementIndex(position, params.getItemInfoList().size());
        return Preconditions.checkNotNull(params.getItemInfoList().get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView( " + position);

        // The parent must be an AbsListView or this cast throws; the reference is kept for the
        // background task.
        parentView = (AbsListView) parent;

        View v = convertView;
        if (v == null) {
            v = createItemView(context, parent);
        }

        // The tag is always a MyTag when the view came from createItemView, which is the only view
        // type this adapter produces.
        MyTag myTag = (MyTag) v.getTag();
        PreviewItemInterface item = getItem(position);
        myTag.setPosition(position);
        myTag.setPreviewItem(item);
        if (item.isCdLabelImage()) {
            myTag.imageView.setBackgroundColor(Color.TRANSPARENT);
        }

        return v;
    }

    /**
     * Inflates a grid item view and attaches a MyTag holding its child views.
     */
    @SuppressLint("InflateParams")
    private View createItemView(Context context, ViewGroup parent) {
        // Inflating with a null root means the layout_ attributes on the item layout's root are
        // not applied against the grid.
        View v = inflater.inflate(R.layout.edittor_touchgrid_item, null);

        MyTag myTag = new MyTag();
        myTag.view = v;
        myTag.imageView = (ImageView) v.findViewById(R.id.touchgrid_item_image);
        myTag.checkBoxView = (CheckBox) v.findViewById(R.id.touchgrid_item_checkbox);
        myTag.textView = (TextView) v.findViewById(R.id.touchgrid_item_text);
        myTag.bm = null;
        myTag.bmCreated = null;
        myTag.orientation = ExifInterface.ORIENTATION_NORMAL;

        // Decodes the check icon only to read its width, then sizes the checkbox to that width.
        int checkWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.document_ic_check).getWidth();
        if (myTag.checkBoxView != null) {
            myTag.checkBoxView.setWidth(checkWidth);
            myTag.checkBoxView.setOnCheckedChangeListener(myTag);
        }

        v.setTag(myTag);

        return v;
    }

    /**
     * Places the checkbox at the top-right corner of the image as it is drawn scaled inside the
     * view. For example, a 300x400 view with no insets and a 600x400 drawable gives scales 1 and
     * 0.5. The smaller scale, 0.5, wins, so the drawn image is 300x200. That yields a top margin
     * of 100 and a right margin equal to margetop.
     */
    private FrameLayout.LayoutParams getCheckBoxMargin(View view, FrameLayout.LayoutParams params, ImageView imageView) {
        int margetop = context.getResources().getDimensionPixelSize(R.dimen.touch_grid_checkbox_margetop);
        FrameLayout.LayoutParams singleImageViewParams = new FrameLayout.LayoutParams(imageView.getLayoutParams());
        // These sums are the image view's margins plus padding, not the image size; subtracting
        // them leaves the area the drawable can occupy.
        double imgViewHeight = singleImageViewParams.topMargin + imageView.getPaddingTop() + singleImageViewParams.bottomMargin + imageView.getPaddingBottom();
        double imgViewWidth = singleImageViewParams.leftMargin + singleImageViewParams.rightMargin + imageView.getPaddingLeft() + imageView.getPaddingRight();

        // only for view
        double viewHeight = view.getHeight() - imgViewHeight;
        double viewWidth = view.getWidth() - imgViewWidth;

        // Without a drawable there is no image size to fit, so the margins fall back to half of
        // the insets.
        if (null == imageView.getDrawable()) {
            params.setMargins(0, (int) (imgViewHeight / 2), (int) (imgViewWidth / 2) + margetop, 0);
            return params;
        }

        // for image fiting in view
        double imgHeight = imageView.getDrawable().getIntrinsicHeight();
        double imgWidth = imageView.getDrawable().getIntrinsicWidth();
        double wScale = viewHeight / imgHeight;
        double hScale = viewWidth / imgWidth;
        // Both scales are zero when the available area is zero, for example before the view has
        // been laid out; the inset-based fallback is used then.
        if (isDoubleEqual(wScale, hScale) && isDoubleEqual(hScale, 0)) {
            params.setMargins(0, (int) (imgViewHeight / 2), (int) (imgViewWidth / 2) + margetop, 0);
            return params;
        }

        // The smaller scale is the one that fits the whole image inside the area; the matching
        // side fills the area and the other side is scaled.
        double scale = wScale < hScale ? wScale : hScale;
        double finalWidth = 0;
        double finalHeight = 0;
        if (isDoubleEqual(scale, wScale)) {
            finalHeight = Math.round(viewHeight);
            finalWidth = Math.round(wScale * imgWidth);
        } else {
            finalHeight = Math.round(hScale * imgHeight);
            finalWidth = Math.round(viewWidth);
        }

        // The top margin is half the vertical gap above the centred image. The right margin is
        // half the horizontal gap plus margetop.
        params.setMargins(0, (int) ((view.getHeight() - finalHeight) / 2), (int) ((view.getWidth() - finalWidth) / 2) + margetop, 0);
        return params;
    }

    private boolean isDoubleEqual(double left, double right) {
        return Math.abs(left - right) < EPSINON;
    }

    /**
     * Always replaces the cache with a new map. With trueIfFillNow false the cache ends up empty;
     * with true it holds the bitmap currently shown by each visible child, keyed by that child's
     * bmUri.
     */
    public void setImageCache(ViewGroup vg, boolean trueIfFillNow) {
        bmCache = new HashMap<Uri, Bitmap>();
        if (trueIfFillNow) {
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = vg.getChildAt(i); // as VisibleItemView
                if (v == null) {
                    continue;
                }
                Object tag = v.getTag();
                if (tag == null || !(tag instanceof MyTag)) {
                    continue;
                }
                MyTag myTag = (MyTag) tag;
                if (myTag.bm != null) {
                    bmCache.put(myTag.bmUri, myTag.bm);
                }
            }
        }
    }

    /**
     * A task that has already started may have passed a newly bound child, so a fresh task is
     * queued. The conditions are checked again inside the posted Runnable because several binds
     * may post before any of them runs, and the view may be destroyed in between.
     */
    private void taskInvalidate() {
        if (trueIfCalledOnDestroyView) {
            return;
        }
        if (task == null || task.isCancelled() || task.trueIfExecuted.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (trueIfCalledOnDestroyView) {
                        return;
                    }
                    if (task == null || task.isCancelled() || task.trueIfExecuted.get()) {
                        task = (GridDrawTask) new GridDrawTask().execute();
                    }
                }
            });
        }
    }

    /**
     * Stores the flag under the adapter's lock so that isPause, which is also synchronized, sees
     * the latest value from any thread.
     */
    public synchronized void pause(boolean trueIfPause) {
        Log.d(TAG, "pause " + trueIfPause);
        this.trueIfPause = trueIfPause;
    }

    public synchronized boolean isPause() {
        return trueIfPause;
    }

    /**
     * Replaces the rectangle whose half-size bounds later bitmap loads.
     */
    public void setParectViewRect(Rect rectSize) {
        parentViewRect = rectSize;
    }

    /**
     * Sets the flag before cancelling so that a Runnable already posted by taskInvalidate will not
     * start another task.
     */
    @Override
    public void onDestroyView() {
        trueIfCalledOnDestroyView = true;
        if (task == null || task.isCancelled()) {
            return;
        }
        task.cancel();
    }

    /**
     * There is one MyTag per item view. It holds the child views and bitmap state that
     * GridDrawTask reads, and it listens to its own checkbox.
     */
    class MyTag implements CompoundButton.OnCheckedChangeListener {
        TextView textView;
        int position;
        Uri bmUri;
        long orientation;
        /**
         * Starts at -1, and getLastModified also returns -1 when reading the path fails.
         */
        long bmLastModified = -1;
        /**
         * Starting at -1 makes the first comparison with the adapter's timestamp trigger a load.
         */
        long lastSetParamsTime = -1;
        View view;
        ImageView imageView;
        CheckBox checkBoxView;
        PreviewItemInterface item;
        Bitmap bm; // holding BitmapDrawable.getBitmap()
        Bitmap bmCreated; // created but not yet set on ImageView

        public void setPreviewItem(PreviewItemInterface item) {
            // The item is assigned before setChecked because setChecked can fire onCheckedChanged,
            // which must then update this item rather than the previous one.
            this.item = item;

            if (checkBoxView != null) {
                checkBoxView.setChecked(item.isChecked());
                if (item.isChecked()) {
                    imageView.setColorFilter(Color.TRANSPARENT);
                } else {
                    imageView.setColorFilter(0xAA808080);
                }
            }

            // setImageUri()でbmUriをセットしている
            Uri uri = item.getPrintableBitmapUri();
            // Reloads when the URI changed, when the file's modification time differs from the one
            // recorded, or when params were set after this tag last loaded. For example, an
            // adapter timestamp of 2000 against a tag value of 1500 reloads.
            if (uri != null && !uri.equals(getImageUri())
                    || (uri != null && getLastModified(uri) != bmLastModified)
                    || (uri != null && TouchGridAdapter.this.lastSetParamsTime > this.lastSetParamsTime)) {
                lastSetParamsTime = TouchGridAdapter.this.lastSetParamsTime;
                setImageUri(uri);
                Bitmap bmCache = TouchGridAdapter.this.bmCache.get(uri);
                if (bmCache != null) {
                    setImageBitmap(bmCache);
                } else {
                    taskInvalidate();
                }
            } else if (imageView.getDrawable() == null) {
                if (uri != null) {
                    lastSetParamsTime = TouchGridAdapter.this.lastSetParamsTime;
                    setImageUri(uri);
                    Bitmap bmCache = TouchGridAdapter.this.bmCache.get(uri);
                    if (bmCache != null) {
                        setImageBitmap(bmCache);
                    } else {
                        taskInvalidate();
                    }
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // item is null until setPreviewItem first runs; a checkbox change before that only
            // toggles the box.
            if (item != null) {
                item.setChecked(isChecked);
                if (item.isChecked()) {
                    imageView.setColorFilter(Color.TRANSPARENT);
                } else {
                    imageView.setColorFilter(0xAA808080);
                }
                // Forwards the change to previewOnCheckedChangeListener, which may still be null
                // if no listener was set.
                TouchPreviewView.tryCallOnClickChanged(TouchGridAdapter.this.previewOnCheckedChangeListener, item, isChecked);
            }
        }

        public int getPosition() {
            return this.position;
        }

        public void setPosition(int position) {
            this.position = position;
            if (textView != null) {
                // Shows a 1-based number; for example position 0 displays "1".
                textView.setText(String.valueOf(position + 1));
            }
        }

        /**
         * Used for bitmaps from bmCache. The bitmap is set at once without the fade-in, and the
         * checkbox margins are not recomputed.
         */
        void setImageBitmap(Bitmap bm) {
            this.bmCreated = bm;
            if (imageView != null) {
                imageView.setImageDrawable(new RecyclingBitmapDrawable(recources, bmCreated));
                imageView.setVisibility(View.VISIBLE);
                checkBoxView.setVisibility(params.getCheckboxVisiblity());
                view.requestLayout();
                view.invalidate();
            }
            this.bm = bmCreated;
            this.bmCreated = null;
        }

        /**
         * The background path, reached from onProgressUpdate. It does nothing unless GridDrawTask
         * has placed a bitmap in bmCreated.
         */
        void setImageBitmap() {
            if (this.bmCreated == null) {
                return;
            }
            if (imageView != null) {
                final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(Def.FADEIN_DURATION_MS);
                imageView.setAnimation(alphaAnimation);
                imageView.setImageBitmap(bmCreated);
                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                checkBoxView.setVisibility(params.getCheckboxVisiblity());
                // Once the image is set, the checkbox margins are recomputed from the image's
                // drawn size so that the box sits on its top-right corner.
                FrameLayout.LayoutParams viewLayoutParam = new FrameLayout.LayoutParams(checkBoxView.getLayoutParams());
                viewLayoutParam = getCheckBoxMargin(view, viewLayoutParam, imageView);
                viewLayoutParam.gravity = Gravity.TOP | Gravity.RIGHT;
                checkBoxView.setLayoutParams(viewLayoutParam);
            }
            this.bm = bmCreated;
            this.bmCreated = null;
        }

        boolean notYetSetImageBitmap() {
            // True only when a bitmap has arrived and none is shown yet, so a tag already filled
            // from the cache is not overwritten.
            return bmCreated != null && bm == null;
        }

        Uri getImageUri() {
            return this.bmUri;
        }

        /**
         * ImageView@UI thread
         */
        void setImageUri(Uri uri) {
            // Clearing both bitmaps is what makes validateTag load this tag, since validateTag
            // skips tags where either bitmap is set.
            this.bm = null;
            this.bmCreated = null;
            this.bmUri = uri;
            this.bmLastModified = getLastModified(uri);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
                imageView.setImageBitmap(null);
                checkBoxView.setVisibility(View.GONE);

            }
        }

        private long getLastModified(Uri uri) {
            try {
                // File.lastModified returns 0 for a missing file. A RuntimeException, such as from
                // a null path, yields -1 instead.
                return new File(uri.getPath()).lastModified();
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    private class GridDrawTask extends AsyncTaskWithTPE<Void, MyTag, Void> {
        private final String TAG = GridDrawTask.class.getSimpleName();
        private Matrix matrix = new Matrix();
        /**
         * The same options object is passed to every load by this task; cancel sets its mCancel
         * flag.
         */
        private BitmapFactory.Options options = new BitmapFactory.Options();
        /**
         * Set as soon as doInBackground starts; taskInvalidate treats a started task as unable to
         * pick up children bound later.
         */
        private AtomicBoolean trueIfExecuted = new AtomicBoolean();

        public void cancel() {
            if (super.isCancelled()) {
                return;
            }
            super.cancel(true);
            options.mCancel = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set first so that taskInvalidate sees the task as started even if validateItems
            // throws.
            trueIfExecuted.set(true);
            try {
                validateItems();
            } catch (Throwable e) {
                String message = GridDrawTask.class.getSimpleName() + "#doInBackground impossible error";
                Log.e(TAG, message);
            }
            return null;
        }

        private int validateItems() {
            // If getView has not run yet, there is no parent, the count is zero and nothing is
            // loaded.
            int count = parentView != null ? parentView.getChildCount() : 0;
            int invalidateCount = 0;
            for (int i = 0; i < count; i++) {
                // Cancellation is checked once per child, so a load already in progress finishes
                // before the loop stops.
                if (isCancelled()) {
                    break;
                }
                View child = parentView.getChildAt(i);
                Object v = child != null ? child.getTag() : null;
                if (v != null && v instanceof MyTag && validateTag((MyTag) v)) {
                    invalidateCount++;
                }
            }
            return invalidateCount;
        }

        /**
         * Returns true only when a new bitmap was stored in bmCreated and published. Tags that
         * already hold a bitmap, failed loads and tags rebound during the load all return false.
         */
        private boolean validateTag(MyTag myTag) {
            // The item is captured before loading so the check near the end can detect that the
            // view was rebound to another item meanwhile.
            PreviewItemInterface item = myTag.item;
            if (myTag.bm != null) {
                return false;
            }
            if (myTag.bmCreated != null) {
                return false;
            }

            // 画像を読み込みます
            Bitmap bm = null;
            // OOM対策でリトライする
            int retryCount = 3;
            // Only OutOfMemoryError is retried, up to three attempts. An IOException or any other
            // Throwable gives up at once, and three OOMs leave bm null.
            for (int cnt = 0; cnt < retryCount; cnt++) {
                try {
                    // The bound is half the parent rectangle; for example a 1080x1920 display
                    // requests 540x960.
                    bm = params.getPreviewBitmapLoadAdapter()
                            .loadBitmap(context, myTag.item, parentViewRect.width() / 2, parentViewRect.height() / 2, options); // decode uri as bitmap
                    break;
                } catch (OutOfMemoryError e) {
                    String message = "validateTag() OOM!! cnt=" + cnt;
                    Log.w(TAG, message, e);
                } catch (IOException e) {
                    return false;
                } catch (Throwable e) {
                    String message = "validateTag() unknown err!! cnt=" + cnt;
                    Log.w(TAG, message, e);
                    return false;
                }
            }
            if (bm == null) {
                return false;
            }

            // bitmap回転対応
            Integer rotate = EXIFROTATE.get(myTag.orientation);
            // A rotation of 0 keeps the loaded bitmap. Otherwise a rotated copy is made and the
            // original is recycled if createBitmap returned a distinct object.
            if (rotate != 0) {
                matrix.setRotate(rotate);
                Bitmap bmRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                if (bmRotate == null) {
                    return false;
                }
                if (bmRotate != bm) {
                    bm.recycle();
                }
                bm = bmRotate;
            }

            // 描写位置と比べ、
            // 画像サイズがアイテムviewより小さいならば、画像を読み直し
            if (bm.getWidth() < myTag.view.getWidth() || bm.getHeight() < myTag.view.getHeight()) {
                parentViewRect = BitmapUtil.getDisplayRectSize(context);
                for (int cnt = 0; cnt < retryCount; cnt++) {
                    try {
                        bm = params.getPreviewBitmapLoadAdapter()
                                .loadBitmap(context, myTag.item, parentViewRect.width() / 2, parentViewRect.height() / 2, options); // decode uri as bitmap
                        break;
                    } catch (OutOfMemoryError e) {
                        String message = "validateTag() OOM!! cnt=" + cnt;
                        Log.w(TAG, message, e);
                    } catch (IOException e) {
                        return false;
                    } catch (Throwable e) {
                        String message = "validateTag() unknown err!! cnt=" + cnt;
                        Log.w(TAG, message, e);
                        return false;
                    }
                }
            }

            if (item != myTag.item) {
                return false;
            }
            myTag.bmCreated = bm;
            // Hands the tag to onProgressUpdate; bmCreated is set first because
            // notYetSetImageBitmap checks it there.
            publishProgress(myTag);
            return true;
        }

        @Override
        protected void onProgressUpdate(MyTag... myTags) {
            // Each tag is checked again before it is applied, since a cached bitmap may have been
            // set on it after it was published.
            for (MyTag myTag : myTags) {
                if (myTag.notYetSetImageBitmap()) {
                    myTag.setImageBitmap();
                }
            }
        }
    }
}

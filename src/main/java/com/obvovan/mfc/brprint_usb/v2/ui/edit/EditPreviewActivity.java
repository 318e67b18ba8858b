package com.obvovan.mfc.brprint_usb.v2.ui.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.edittor.edit.paper.EdittorImageMode;
import com.obvovan.mfc.edittor.edit.paper.PaperViewInfo;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PaperViewPrinter;
import com.obvovan.mfc.edittor.edit.paper.RectFF;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.edittor.preview.TouchPreviewParams;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.edittor.util.EdittorItemInterface;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * The editor list screen: previews the given items and opens EditActivity (resize, rotate, crop)
 * for the page shown. Each edit is rendered into a new printable JPEG of the item. Done returns
 * RESULT_OK with the same list object and EXTRA_M_BOOLEAN_UPDATED telling whether any page was
 * edited; back returns RESULT_CANCELED.
 */
@AndroidLayout(R.layout.act_edit_preview)
public class EditPreviewActivity extends ActivityBase {

    private static final String TAG = "" + EditPreviewActivity.class.getSimpleName();

    /**
     * Required Serializable list of items that are PreviewItemInterface, EdittorItemInterface and
     * PreviewStoreInterface. Sent back under the same key.
     */
    public static final String EXTRA_M_EDITTOR_ITEM_LIST = "extra." + EditPreviewActivity.class.getName() + ".edittor.item.list";

    /**
     * Optional boolean: true hides the resize (zoom) function.
     */
    public static final String EXTRA_O_DISABLE_ZOOMFUNC = "extra." + EditPreviewActivity.class.getName() + ".disable.zoomfunc";

    public static final String EXTRA_O_BOOLEAN_FROM_SCAN = "extra." + EditPreviewActivity.class.getName() + ".from.scan";

    public static final String EXTRA_O_ENUM_COLOR_FILTER = "extra." + EditPreviewActivity.class.getName() + ".color.filter";

    /**
     * Result boolean: true when at least one page was edited.
     */
    public static final String EXTRA_M_BOOLEAN_UPDATED = "extra." + EditPreviewActivity.class.getName() + ".updated";

    public static final String EXTRA_GA_CROP_VALUE = "extra." + EditPreviewActivity.class.getSimpleName() + ".crop.value";

    public static final String EXTRA_GA_ENLARGE_VALUE = "extra." + EditPreviewActivity.class.getSimpleName() + ".enlarge.value";

    private static final int RQCODE_EDIT = 1;

    private static final int JPEG_QUALITY = 100;

    @AndroidView(R.id.previewview)
    private TouchPreviewView touchPreviewView;

    @AndroidView(R.id.edit_preview_resize_button)
    private View resizeButton;

    @AndroidView(R.id.edit_preview_rotate_button)
    private View rotateButton;

    @AndroidView(R.id.edit_preview_crop_button)
    private View cropButton;

    @SaveInstance
    private Serializable itemList;

    @SaveInstance
    private boolean updated = false;

    private boolean fromScan = false;

    private AsyncTaskWithTPE<?, ?, ?> task;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        final Intent intent = getIntent();
        if (itemList == null) {
            itemList = intent.getSerializableExtra(EXTRA_M_EDITTOR_ITEM_LIST);
        }
        if (!(itemList instanceof List) || getItems().isEmpty()) {
            failIntentArgument("no " + EXTRA_M_EDITTOR_ITEM_LIST);
            return;
        }
        fromScan = intent.getBooleanExtra(EXTRA_O_BOOLEAN_FROM_SCAN, false);

        final boolean disableZoom = intent.getBooleanExtra(EXTRA_O_DISABLE_ZOOMFUNC, false);
        Preconditions.checkNotNull(resizeButton).setVisibility(disableZoom ? View.GONE : View.VISIBLE);
        Preconditions.checkNotNull(resizeButton).setOnClickListener(editClickListener(EdittorImageMode.Resize));
        Preconditions.checkNotNull(rotateButton).setOnClickListener(editClickListener(EdittorImageMode.Rotate));
        Preconditions.checkNotNull(cropButton).setOnClickListener(editClickListener(EdittorImageMode.Crop));

        final TouchPreviewParams params = new TouchPreviewParams(getItems());
        params.setCheckboxVisiblity(View.GONE);
        Preconditions.checkNotNull(touchPreviewView).setParams(params);
        // One page at a time, so the edit buttons act on the page shown.
        touchPreviewView.setViewMode(TouchPreviewView.ViewMode.PagerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        returnTopActivity(this, fromScan);
    }

    @SuppressWarnings("unchecked")
    private List<PreviewItemInterface> getItems() {
        return (List<PreviewItemInterface>) itemList;
    }

    private View.OnClickListener editClickListener(final EdittorImageMode mode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEdit(mode);
            }
        };
    }

    /**
     * Opens EditActivity for the page shown, with the item's source and its current layout. Taps
     * while an edit is being rendered are ignored.
     */
    private void startEdit(final EdittorImageMode mode) {
        if (task != null && AsyncTaskWithTPE.Status.RUNNING.equals(task.getStatus())) {
            Log.w(TAG, "now running ignored.");
            return;
        }
        final int pos = Preconditions.checkNotNull(touchPreviewView).getCurrentPos();
        if (pos < 0 || pos >= getItems().size()) {
            return;
        }
        final EdittorItemInterface item = (EdittorItemInterface) getItems().get(pos);

        final Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra(EditActivity.EXTRA_SRC_BITMAP_URI, item.getSourceBitmapUri());
        intent.putExtra(EditActivity.EXTRA_PAPERVIEW_INFO, new PaperViewParam(item.getPaperViewParam()));
        intent.putExtra(EditActivity.EXTRA_PAPERVIEW_INFO_POS, pos);
        intent.putExtra(EditActivity.EXTRA_EDIT_IMAGE_MODE, mode);
        startActivityForResult(intent, RQCODE_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RQCODE_EDIT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cancelled edits and an unreadable source (145) leave the page as it was.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final int pos = data.getIntExtra(EditActivity.EXTRA_PAPERVIEW_INFO_POS, -1);
        final PaperViewParam param = (PaperViewParam) data.getSerializableExtra(EditActivity.EXTRA_PAPERVIEW_INFO);
        if (param == null || pos < 0 || pos >= getItems().size()) {
            return;
        }
        task = new RenderTask(pos, param).execute();
    }

    /**
     * Renders the edited layout at the item's own dpi into a new JPEG beside the item's printable
     * file, then points the item at it and refreshes the preview.
     */
    private class RenderTask extends AsyncTaskWithTPE<Void, Void, Uri> {
        private final int pos;
        private final PaperViewParam param;

        RenderTask(int pos, PaperViewParam param) {
            this.pos = pos;
            this.param = param;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            final PreviewItemInterface item = getItems().get(pos);
            final EdittorItemInterface edittorItem = (EdittorItemInterface) item;
            // The editor scales the layout to the screen; the page is drawn at the item's dpi.
            param.setDpi(edittorItem.getPaperViewParam().getDpi());
            try {
                final PaperViewInfo info = new PaperViewInfo(param).setBitmap(EditPreviewActivity.this,
                        edittorItem.getSourceBitmapUri());
                Bitmap page = PaperViewPrinter.createBitmap(EditPreviewActivity.this, info);
                info.recycle();
                // In crop mode the crop frame is the new image; otherwise the whole paper is.
                if (param.isCropMode()) {
                    final RectFF crop = param.getCropRect();
                    final int left = Math.max(0, Math.round(crop.left));
                    final int top = Math.max(0, Math.round(crop.top));
                    final int width = Math.max(1, Math.min(page.getWidth() - left, Math.round(crop.width())));
                    final int height = Math.max(1, Math.min(page.getHeight() - top, Math.round(crop.height())));
                    final Bitmap cropped = Bitmap.createBitmap(page, left, top, width, height);
                    if (cropped != page) {
                        page.recycle();
                        page = cropped;
                    }
                }
                final File file = File.createTempFile("edit", ".jpg", getOutDir(item, edittorItem));
                final OutputStream out = new FileOutputStream(file);
                try {
                    page.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                } finally {
                    out.close();
                    page.recycle();
                }
                return Uri.fromFile(file);
            } catch (IOException | OutOfMemoryError e) {
                Log.e(TAG, "edit render failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (uri == null || isFinishing()) {
                return;
            }
            final PreviewItemInterface item = getItems().get(pos);
            ((EdittorItemInterface) item).setPaperViewParam(param);
            ((PreviewStoreInterface) item).setPrintableBitmapUri(uri);
            updated = true;
            Preconditions.checkNotNull(touchPreviewView).invalidate();
        }
    }

    /**
     * Beside the item's printable file when that is a file of its own, else the cache folder.
     */
    private static File getOutDir(PreviewItemInterface item, EdittorItemInterface edittorItem) {
        final Uri printable = item.getPrintableBitmapUri();
        if (printable != null && "file".equalsIgnoreCase(printable.getScheme())
                && !printable.equals(edittorItem.getSourceBitmapUri())) {
            final File parent = new File(printable.getPath()).getParentFile();
            if (parent != null && parent.isDirectory()) {
                return parent;
            }
        }
        return TheDir.Cache.getDir();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Untitled item whose custom action view acts as the Done button, as in EditActivity.
        final MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final View view = LayoutInflater.from(this).inflate(R.layout.action_done, null);
        Preconditions.checkNotNull(view.<View>findViewById(R.id.action_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });
        MenuItemCompat.setActionView(item, view);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the list with the updated flag. Ignored while an edit is still being rendered.
     */
    void onDoneClicked() {
        if (task != null && AsyncTaskWithTPE.Status.RUNNING.equals(task.getStatus())) {
            return;
        }
        final Intent result = new Intent();
        result.putExtra(EXTRA_M_EDITTOR_ITEM_LIST, itemList);
        result.putExtra(EXTRA_M_BOOLEAN_UPDATED, updated);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
    }
}

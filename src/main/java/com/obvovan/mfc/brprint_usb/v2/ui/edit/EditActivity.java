/*
 * Screen that edits how one source image sits on the paper, in the resize, rotate or crop mode
 * named by the launching intent. onCreate reads the paper parameters from saved state or the
 * intent, decodes the source bitmap at display size, and only then builds the EditImageView. The
 * Done action re-checks that the source is readable and that the view can commit. It then returns
 * the resulting PaperViewParam with the item position and the rotate, crop and enlarge values. If
 * the source cannot be loaded, an error dialog ends the screen with result code 145.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.edit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.edittor.edit.EditImageView;
import com.obvovan.mfc.edittor.edit.EditImageViewListener;
import com.obvovan.mfc.edittor.edit.paper.EdittorImageMode;
import com.obvovan.mfc.edittor.edit.paper.PaperView;
import com.obvovan.mfc.edittor.edit.paper.PaperViewInfo;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.edmodo.rangebar.RangeBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@AndroidLayout(R.layout.edit)
public class EditActivity extends ActivityBase implements AlertDialogFragment.OnCancelListener,
        AlertDialogFragment.OnClickListener {

    private static final String TAG = EditActivity.class.getSimpleName();

    /**
     * Stays null when onCreate exits early or the source fails to load. Methods that touch it
     * first check for null, except onDoneClicked.
     */
    private EditImageView cropImageView;

    /**
     * Concatenating the Class object uses Class.toString, so these keys contain "class " followed
     * by the full class name. EXTRA_GA_ROTATE_VALUE uses getSimpleName and so has a different
     * format.
     */
    public static final String EXTRA_SRC_BITMAP_URI = "extra." + EditActivity.class + ".srcBitmapName";

    public static final String EXTRA_PAPERVIEW_INFO = "extra." + EditActivity.class + ".paperviewinfo";

    public static final String EXTRA_PAPERVIEW_INFO_POS = "extra." + EditActivity.class + ".paperviewinfo.pos";

    public static final String EXTRA_EDIT_IMAGE_MODE = "extra." + EditActivity.class + ".editimagemode";

    public static final String EXTRA_O_FROM_CHANGE_DEVICE = "extra." + EditActivity.class + ".otherdevice";

    public static final String PAPERVIEW_PARAM = "extra." + EditActivity.class + ".paperviewparam";

    public static final String EXTRA_GA_ROTATE_VALUE = "extra." + EditActivity.class.getSimpleName() + ".rotate.value";

    /**
     * Stays -1 unless the 90-degree button leaves the rotation inside one of the bands in
     * setRotateValue; it is returned with the result as is.
     */
    private int rotateValue = -1;

    private boolean fromOtherDevice = false;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The view is switched to View mode while the snapshot is taken, as onDoneClicked does
        // before building its result. It is then put back in the mode from the intent.
        if (cropImageView != null) {
            cropImageView.setCropperMode(EdittorImageMode.View);
        }
        final PaperViewInfo paperViewInfo = getPaperViewInfo();
        if (paperViewInfo != null) {
            final PaperViewParam paperViewParam = new PaperViewParam(paperViewInfo);
            // onCreate prefers this saved copy over the intent extra, so edits survive activity
            // recreation.
            outState.putSerializable(PAPERVIEW_PARAM, paperViewParam);
        }
        if (cropImageView != null) {
            cropImageView.setCropperMode((EdittorImageMode) getIntent().getSerializableExtra(EXTRA_EDIT_IMAGE_MODE));
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Nothing extra is restored here; onCreate reads PAPERVIEW_PARAM from the bundle itself.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Finishing before any view setup leaves cropImageView null; onBackPressed and
        // getPaperViewInfo handle that.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        if (!getResources().getBoolean(R.bool.is_two_pane)) {
            // Single-pane layouts are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        PaperViewParam paperViewParam = null;
        // Saved state wins; the intent extra is only the fallback for a first launch.
        if (savedInstanceState != null) {
            paperViewParam = (PaperViewParam) savedInstanceState.getSerializable(PAPERVIEW_PARAM);
        }
        if (paperViewParam == null) {
            paperViewParam = (PaperViewParam) intent.getSerializableExtra(EXTRA_PAPERVIEW_INFO);
        }

        final EdittorImageMode edittorImageMode = (EdittorImageMode) intent.getSerializableExtra(EXTRA_EDIT_IMAGE_MODE);

        fromOtherDevice = intent.getBooleanExtra(EXTRA_O_FROM_CHANGE_DEVICE, false);

        setTitle(getTitle(edittorImageMode));

        final Uri srcBitmapUri = (Uri) intent.getParcelableExtra(EXTRA_SRC_BITMAP_URI);

        // The display size in pixels is used as the requested decode size for the bitmap.
        final Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        // Failure is detected below by comparing the result, by reference, with
        // BitmapUtil.NULL_BITMAP, the same value passed as the last argument.
        final Bitmap bitmap = BitmapUtil.loadBitmap(this, srcBitmapUri, point.x, point.y, BitmapUtil.NULL_BITMAP);

        // All three inputs are required. Otherwise the file-not-found dialog is shown, and its
        // cancel or click handlers finish with code 145.
        if (paperViewParam != null && edittorImageMode != null && bitmap != BitmapUtil.NULL_BITMAP) {
            PaperViewInfo paperViewInfo = new PaperViewInfo(paperViewParam, bitmap);
            onCreateInit2(paperViewInfo, edittorImageMode);
        } else {
            final AlertDialogFragment alert = DialogFactory.createEditSrcFileNotFoundErrorDialog(EditActivity.this);
            alert.show(getSupportFragmentManager(), FMTAG_DIALOG_FILE_NOT_FOUND);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        returnTopActivityShareTime(this, false, fromOtherDevice);

        // Resyncs the Done button with the view's commit state when the screen returns to the
        // front.
        if (cropImageView != null) {
            setDoneButtonEnable(cropImageView.checkCanCommit());
        }
    }

    private String getTitle(EdittorImageMode edittorImageMode) {

        // A null mode, or any mode not listed, falls through to the literal fallback title.
        if (EdittorImageMode.Resize.equals(edittorImageMode)) {

            return getString(R.string.edit_mode_enlarge);

        } else if (EdittorImageMode.Rotate.equals(edittorImageMode)) {

            return getString(R.string.edit_mode_rotation);

        } else if (EdittorImageMode.Crop.equals(edittorImageMode)) {

            return getString(R.string.edit_mode_crop);
        } else {

            return "Unknown Edit Mode";
        }
    }

    /**
     * The argument is a PaperViewInfo despite its name; the view keeps it and later returns it
     * through getPaperView().getPaperViewInfo().
     */
    private void onCreateInit2(@NonNull PaperViewInfo paperViewParam, EdittorImageMode edittorImageMode) {

        cropImageView = (EditImageView) findViewById(R.id.image_crop_image_view);
        // Keeps the Done button's enabled state in step with whether the current edit can be
        // committed.
        cropImageView.setEditImageViewListener(new EditImageViewListener() {
            @Override
            public void onCanCommitChanged(boolean canCommit) {
                setDoneButtonEnable(canCommit);
            }
        });

        cropImageView.setAspectRatio(10, 10);
        cropImageView.setPaperViewInfo(paperViewParam);
        cropImageView.setCropperMode(edittorImageMode);

        if (EdittorImageMode.Rotate.equals(edittorImageMode)) {
            initRotateUI();
        } else if (EdittorImageMode.Crop.equals(edittorImageMode) ||
                EdittorImageMode.Resize.equals(edittorImageMode)) {
            // For crop and resize, the crop rectangle is clipped in place to the paper area from
            // (0,0) to (paper width, paper height).
            paperViewParam.getCropRect().intersect(0.0F, 0.0F, paperViewParam.getPaperWidth(), paperViewParam.getPaperHeight());
        }
    }

    /**
     * Shows the rotation row and binds a 201-tick bar to skew from -10 to +10 degrees. Index i
     * maps to skew i/10 - 10, so index 100 is 0 degrees.
     */
    private void initRotateUI() {

        final View rotationLayout = findViewById(R.id.layout_rotation);

        final TextView rangeLeft = Preconditions.checkNotNull(findViewById(R.id.range_left), "range_left");
        final TextView rangeRight = Preconditions.checkNotNull(findViewById(R.id.range_right), "range_right");

        rotationLayout.setVisibility(View.VISIBLE);
        rangeLeft.setText(String.valueOf(-10) + "\u00B0");
        rangeRight.setText("+" + String.valueOf(10) + "\u00B0");

        final RangeBar bar = (RangeBar) findViewById(R.id.range_bar_rotation);
        float skew = cropImageView.getPaperView().getPaperViewInfo().getSkew();
        // Skew of -10..+10 degrees in 0.1 degree steps.
        bar.setTickCount(201);

        // Inverse of the listener mapping. For example, skew 2.5 gives (2.5 + 10) * 10 = 125, so
        // the thumb goes to index 125. Skew -15 gives -50, which is clamped to index 0.
        skew = (skew + 10.0F) * 10.0F;
        try {
            bar.setThumbIndices(0, ((int) Math.max(Math.min(Math.round(skew), 200.0F), 0.0F)));
        } catch (IllegalArgumentException exception) {
            // If RangeBar rejects the indices, both thumbs fall back to index 0.
            bar.setThumbIndices(0, 0);
        }
        // Only the right thumb carries the value, so the line between the thumbs is hidden.
        bar.setConnectingLineWeight(0);

        bar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
                // Example: index 125 gives (125 - 100) / 10 = 2.5 degrees; index 0 gives -10.
                cropImageView.setSkew((rightThumbIndex - 100) / 10.0F);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Nothing was loaded if onCreate exited before onCreateInit2.
        if (cropImageView == null) {
            return;
        }

        PaperViewInfo paperViewInfo = cropImageView.getPaperView().getPaperViewInfo();

        // Frees the decoded bitmap's pixels once the activity is leaving.
        paperViewInfo.getBitmap().recycle();
    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler; it rotates the
     * image and then records the rotation band.
     */
    public void onClickR90(final View view) {
        final EditImageView editImageView = (EditImageView) findViewById(R.id.image_crop_image_view);
        editImageView.setRotateR90();

        setRotateValue();
    }

    /**
     * Rounds the bitmap rotation to 0, 90, 180 or 270 when it lies within 10 degrees of one of
     * them. For example, 95 gives 90. A value outside every band, such as 45, leaves rotateValue
     * unchanged. Any value of 10 or less, negatives included, counts as 0.
     */
    private void setRotateValue() {
        PaperViewInfo info = getPaperViewInfo();
        if (info != null) {
            float bitmapRotate = info.getBitmapRotate();
            if (bitmapRotate <= 10) {
                rotateValue = 0;
            } else if (bitmapRotate >= 80 && bitmapRotate <= 100) {
                rotateValue = 90;
            } else if (bitmapRotate >= 170 && bitmapRotate <= 190) {
                rotateValue = 180;
            } else if (bitmapRotate >= 260 && bitmapRotate <= 280) {
                rotateValue = 270;
            }
        }
    }

    /**
     * Both are set in onCreateOptionsMenu and stay null until the menu exists, which is why
     * setDoneButtonEnable checks them.
     */
    private View mDoneButtonView = null;
    private TextView mDoneButton = null;

    private void setDoneButtonEnable(boolean enable) {
        if (mDoneButtonView != null) {
            mDoneButtonView.setEnabled(enable);
        }
        if (mDoneButton != null) {
            // The enabled state is shown both by setEnabled and by switching between the done and
            // disabled text colours.
            final int resId = enable ? R.color.done_text : R.color.disable_done_text;
            mDoneButton.setTextColor(getResources().getColor(resId));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        // A single untitled item whose custom action view holds the Done button; clicks go to
        // onDoneClicked.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final int iconLayout = R.layout.action_done;
        final View view = LayoutInflater.from(this).inflate(iconLayout, null);
        mDoneButtonView = view.findViewById(R.id.action_done);
        mDoneButton = (TextView) view.findViewById(R.id.action_done_text);
        // The button starts with the enabled colour; onResume and the view listener adjust it
        // afterwards.
        Preconditions.checkNotNull(mDoneButton).setTextColor(getResources().getColor(R.color.done_text));
        Preconditions.checkNotNull(mDoneButtonView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked(v);
            }
        });
        MenuItemCompat.setActionView(item, view);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The order matters. The source is re-checked first because it may have disappeared while
     * editing. Then the commit check runs, and only then does the view switch to View mode and the
     * result get built.
     */
    private void onDoneClicked(final View view) {

        final Intent intent = getIntent();

        if (!isSrcFileExists((Uri) getIntent().getParcelableExtra(EXTRA_SRC_BITMAP_URI))) {
            final AlertDialogFragment alert = DialogFactory.createEditSrcFileNotFoundErrorDialog(EditActivity.this);
            alert.show(getSupportFragmentManager(), FMTAG_DIALOG_FILE_NOT_FOUND);
            return;
        }

        if (!cropImageView.checkCanCommit()) {
            return;
        }

        cropImageView.setCropperMode(EdittorImageMode.View);

        final Intent result = new Intent();

        if (intent != null) {
            // Returns the caller's item position unchanged, or -1 if the launching intent had
            // none.
            result.putExtra(EXTRA_PAPERVIEW_INFO_POS, intent.getIntExtra(EXTRA_PAPERVIEW_INFO_POS, -1));
        }

        final PaperViewInfo paperViewInfo = getPaperViewInfo();
        if (paperViewInfo != null) {
            // Copied into a PaperViewParam before the PaperViewInfo is recycled below.
            result.putExtra(EXTRA_PAPERVIEW_INFO, new PaperViewParam(paperViewInfo));
        }
        final EdittorImageMode edittorImageMode = (EdittorImageMode) getIntent().getSerializableExtra(EXTRA_EDIT_IMAGE_MODE);

        result.putExtra(EXTRA_GA_ROTATE_VALUE, rotateValue);
        // Each flag is true only for its own mode, so a rotate edit sends both as false.
        result.putExtra(EditPreviewActivity.EXTRA_GA_CROP_VALUE, edittorImageMode.equals(EdittorImageMode.Crop));
        result.putExtra(EditPreviewActivity.EXTRA_GA_ENLARGE_VALUE, edittorImageMode.equals(EdittorImageMode.Resize));
        setResult(Activity.RESULT_OK, result);

        finish();

        // Releases the view's bitmap data once the result is set and the activity is finishing.
        cropImageView.getPaperView().getPaperViewInfo().recycle();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // No menu item is handled here; Done has its own click listener.
        switch (item.getItemId()) {
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks the view and its PaperView, returning null as soon as any link is missing.
     */
    @Nullable
    private PaperViewInfo getPaperViewInfo() {

        if (cropImageView == null) {
            return null;
        }
        final PaperView view = cropImageView.getPaperView();
        if (view == null) {
            return null;
        }
        final PaperViewInfo paperViewInfo = view.getPaperViewInfo();
        if (paperViewInfo == null) {
            return null;
        }

        return paperViewInfo;
    }

    private static final String FMTAG_DIALOG_FILE_NOT_FOUND = "tag.dialog.file.not.found." + EditActivity.class.getSimpleName();

    @Override
    public void onCancel(@NonNull final AlertDialogFragment fragment) {

        final String tag = fragment.getTag();
        // Only the file-not-found dialog is handled; for it, cancelling ends the screen with
        // result code 145.
        if (FMTAG_DIALOG_FILE_NOT_FOUND.equals(tag)) {
            fragment.dismissAllowingStateLoss();
            // Result code for an unreadable source file.
            setResult(145);
            finish();
        }
    }

    @Override
    public void onClick(@NonNull final AlertDialogFragment fragment,
                        final int which) {
        final String tag = fragment.getTag();
        if (FMTAG_DIALOG_FILE_NOT_FOUND.equals(tag)) {
            // Avoids setting the result and finishing twice if the activity is already closing.
            if (isFinishing()) {
                return;
            }
            setResult(145);
            finish();
        }
    }

    /**
     * True only if the stream opens and yields at least one byte. An empty file
     * therefore counts as missing.
     */
    private boolean isSrcFileExists(@Nullable Uri srcUri) {
        boolean result = false;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(srcUri);
            // Reading a single byte is enough to tell an empty stream from a non-empty one.
            result = (in.read() != -1) ? true : false;
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            // The stream is closed on every path; a failure to close is printed but does not
            // change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}

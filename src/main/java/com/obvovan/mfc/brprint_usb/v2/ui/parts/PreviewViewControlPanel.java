/*
 * A fading control panel for a TouchPreviewView, with zoom-out and zoom-in buttons and select-all
 * and deselect buttons. init inflates the layout, fills the annotated fields by autowiring, hooks
 * the four buttons to onClick, and applies XML attributes that choose which button groups show.
 * After setTouchPreviewView attaches a preview, the panel observes it. On each update it enables
 * the zoom buttons by whether the view mode can step further, and the check buttons by how many
 * items are checked. Zoom clicks change the preview's mode directly, while check clicks go to the
 * registered listener and the check buttons are then refreshed.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.edittor.preview.Preconditions;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.cardinalsolutions.android.arch.autowire.AndroidAutowire;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.Observable;
import java.util.Observer;

public class PreviewViewControlPanel extends AnimateFrameLayout implements View.OnClickListener, Observer {

    private TouchPreviewView touchPreviewView = null;
    private OnClickCheckButtonLister onClickCheckButtonLister = null;

    /**
     * Called with true for select all and false for deselect.
     */
    public interface OnClickCheckButtonLister {
        void OnClickCheckButton(boolean isCheckAll);
    }

    public void setOnClickCheckButtonLister(OnClickCheckButtonLister lister) {
        this.onClickCheckButtonLister = lister;
    }

    /**
     * These fields are filled by AndroidAutowire in init from the ids in their annotations and are
     * null until then.
     */
    @AndroidView(R.id.toggle_line)
    private View toggle_line;

    @AndroidView(R.id.toggle_panel_view)
    private View toggle_panel_view;

    @AndroidView(R.id.middle_toggle_view)
    private View middle_toggle_view;

    @AndroidView(R.id.toggle_panel_minus_button)
    private ImageButton toggle_panel_minus_button = null;

    @AndroidView(R.id.toggle_panel_plus_button)
    private ImageButton toggle_panel_plus_button = null;

    @AndroidView(R.id.toggle_panel_all_check_button)
    private ImageButton toggle_panel_all_check_button = null;

    @AndroidView(R.id.toggle_panel_deselect_button)
    private ImageButton toggle_panel_deselect_button = null;

    @AndroidView(R.id.toggle_panel_view_buttons)
    private LinearLayout toggle_panel_view_buttons = null;

    @AndroidView(R.id.toggle_panel_check_buttons)
    private LinearLayout toggle_panel_check_buttons = null;

    public PreviewViewControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    public PreviewViewControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public PreviewViewControlPanel(Context context) {
        // This constructor does not call init, so no layout is inflated and the autowired fields
        // stay null.
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {

        // The layout must be inflated before autowiring, because the annotated fields are filled
        // from views in this tree and are used right after.
        View.inflate(context, 2131361931, this);
        AndroidAutowire.autowireView(this, this.getClass(), context);

        Preconditions.checkNotNull(toggle_panel_minus_button).setOnClickListener(this);
        Preconditions.checkNotNull(toggle_panel_plus_button).setOnClickListener(this);

        Preconditions.checkNotNull(toggle_panel_all_check_button).setOnClickListener(this);
        Preconditions.checkNotNull(toggle_panel_deselect_button).setOnClickListener(this);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreviewViewControlPanel, 0, 0);

        try {
            // Index 1 of the styleable drives the view buttons and index 0 the check buttons; each
            // defaults to VISIBLE and is passed unchanged to setVisibility.
            int viewButtonVisibility = a.getInteger(1, View.VISIBLE);
            int checkButtonVisibility = a.getInteger(0, View.VISIBLE);
            this.setVisibilityViewButtons(viewButtonVisibility);
            this.setVisibilityCheckButtons(checkButtonVisibility);
        } finally {
            // Recycling in finally returns the TypedArray even if applying a visibility throws.
            a.recycle();
        }

    }

    public void setVisibilityViewButtons(int visibility) {
        Preconditions.checkNotNull(toggle_panel_view_buttons).setVisibility(visibility);
    }

    /**
     * The check buttons and the separator line share one visibility, and the two toggle views get
     * the opposite. GONE shows toggle_panel_view and middle_toggle_view, while VISIBLE hides them.
     * INVISIBLE leaves the toggle views as they were.
     */
    public void setVisibilityCheckButtons(int visibility) {
        Preconditions.checkNotNull(toggle_panel_check_buttons).setVisibility(visibility);
        Preconditions.checkNotNull(toggle_line).setVisibility(visibility);
        if (visibility == View.GONE) {
            Preconditions.checkNotNull(toggle_panel_view).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(middle_toggle_view).setVisibility(View.VISIBLE);
        } else if (visibility == View.VISIBLE) {
            Preconditions.checkNotNull(toggle_panel_view).setVisibility(View.GONE);
            Preconditions.checkNotNull(middle_toggle_view).setVisibility(View.GONE);
        }
    }

    public void setTouchPreviewView(TouchPreviewView touchPreviewView) {

        this.touchPreviewView = touchPreviewView;
        // null clears the reference and returns without touching the buttons; later update and
        // zoom-click calls then return early.
        if (touchPreviewView == null) {
            return;
        }
        // Registers for change notifications and syncs the zoom buttons once; the check buttons
        // wait for the first update.
        touchPreviewView.addObserver(this);
        updateButtonEnabled(touchPreviewView.getViewMode());
    }

    @Override
    public void update(Observable observable, Object o) {
        if (touchPreviewView == null) {
            return;
        }
        // Each notification refreshes both button groups from the preview's current mode and
        // items.
        updateButtonEnabled(touchPreviewView.getViewMode());
        updateCheckButtonEnable();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (state == null) {
            return;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        TouchPreviewView previewView = this.touchPreviewView;

        int resource_id = view.getId();
        switch (resource_id) {
            case R.id.toggle_panel_minus_button:
            case R.id.toggle_panel_plus_button:
                if (previewView == null) {
                    return;
                }
                // Minus asks for Smalled and plus for Larged. setViewMode returns the resulting
                // mode, so the buttons reflect where the preview actually ended up.
                updateButtonEnabled(previewView.setViewMode((resource_id == R.id.toggle_panel_minus_button) ? ScaleMode.Smalled : ScaleMode.Larged));
                break;
            case R.id.toggle_panel_all_check_button:
            case R.id.toggle_panel_deselect_button:
                OnClickCheckButtonLister checkButtonLister = this.onClickCheckButtonLister;
                if (checkButtonLister != null) {
                    // The listener does the checking or unchecking, and the panel only refreshes
                    // the buttons afterwards by reading the items' states again.
                    checkButtonLister.OnClickCheckButton(resource_id == R.id.toggle_panel_all_check_button);
                }
                // Runs even with no listener, so the buttons still match the items.
                updateCheckButtonEnable();
                break;
        }

    }

    private void updateButtonEnabled(TouchPreviewView.ViewMode viewMode) {

        // Zoom stays disabled while there is no preview or it has no items; otherwise each button
        // is enabled only while the mode can still move in its direction.
        if (touchPreviewView != null && Preconditions.checkNotNull(touchPreviewView).getParams().getItemInfoList().size() > 0) {

            Preconditions.checkNotNull(toggle_panel_minus_button).setEnabled(viewMode.hasNext(ScaleMode.Smalled));
            Preconditions.checkNotNull(toggle_panel_plus_button).setEnabled(viewMode.hasNext(ScaleMode.Larged));

        } else {

            Preconditions.checkNotNull(toggle_panel_minus_button).setEnabled(false);
            Preconditions.checkNotNull(toggle_panel_plus_button).setEnabled(false);
        }
    }

    public void updateCheckButtonEnable(){

        // No preview or an empty item list disables both check buttons and skips the counting.
        if (touchPreviewView == null || Preconditions.checkNotNull(touchPreviewView).getParams().getItemInfoList().size() <= 0) {
            Preconditions.checkNotNull(toggle_panel_deselect_button).setEnabled(false);
            Preconditions.checkNotNull(toggle_panel_all_check_button).setEnabled(false);

            return;
        }

        int itemCount = Preconditions.checkNotNull(touchPreviewView).getParams().getItemInfoList().size();

        int checkedCount = 0;
        // Counts checked items in the same list whose size gave itemCount, so checkedCount runs
        // from 0 to itemCount.
        for (PreviewItemInterface item : Preconditions.checkNotNull(touchPreviewView).getParams().getItemInfoList()) {
            if (item.isChecked()) {
                checkedCount ++;
            }
        }

        // With 3 items, 3 checked disables select all and enables deselect, 1 or 2 checked enables
        // both, and 0 checked enables only select all.
        if (itemCount == checkedCount) {
            Preconditions.checkNotNull(toggle_panel_all_check_button).setEnabled(false);
            Preconditions.checkNotNull(toggle_panel_deselect_button).setEnabled(true);
        } else if (checkedCount > 0) {
            Preconditions.checkNotNull(toggle_panel_all_check_button).setEnabled(true);
            Preconditions.checkNotNull(toggle_panel_deselect_button).setEnabled(true);
        } else if (checkedCount == 0) {
            Preconditions.checkNotNull(toggle_panel_all_check_button).setEnabled(true);
            Preconditions.checkNotNull(toggle_panel_deselect_button).setEnabled(false);
        }
    }
}

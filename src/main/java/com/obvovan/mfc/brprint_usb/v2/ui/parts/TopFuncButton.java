/*
 * A composite button for one device function. It inflates a layout with a button, a text badge and
 * a warning image, and takes its icon and label from a FuncBase. A name position and an offset
 * percentage, optionally set from XML attributes, decide where the icon and badge go. Clicks on
 * the inner button go to a listener set with setOnTopFuncButtonListener, or otherwise to the
 * function itself. When the function implements TopFuncButtonAdapter, this view observes it, and
 * each notification re-reads the badge on the UI thread. Badge margins are recomputed whenever the
 * layout bounds change.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PluginFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.PressLinkedListener;
import com.obvovan.mfc.edittor.preview.AspectFrameLayout;
import com.obvovan.mfc.edittor.util.BitmapUtil;

import java.util.Observable;
import java.util.Observer;

public class TopFuncButton extends AspectFrameLayout implements Observer {
    private static final String TAG = "" + TopFuncButton.class.getSimpleName();

    /**
     * Also the fallback when the name-position attribute has no value.
     */
    private static final NamePosition DEFAULT_NAME_POSITION = NamePosition.Bottom;



    /**
     * The XML integer is used as an index into values(), so 0 to 3 map to Left, Top, Right and
     * Bottom; reordering the constants changes what layouts mean.
     */
    private enum NamePosition {
        Left,
        Top,
        Right,
        Bottom,
    }

    private NamePosition namePosition = DEFAULT_NAME_POSITION;
    /**
     * Share of the view size subtracted to get the badge's left margin: width 200 at 30 gives 200
     * - 60 = 140 px.
     */
    private int offsetPercent = 30;
    private PressLinkedButton buttonView;
    private TextView badgeView;
    private ImageView warningView;
    private FuncBase func;
    private Context mContext;

    public FuncBase getFunc() {
        return func;
    }

    /**
     * No attributes are parsed here, so name position and offset keep their defaults.
     */
    public TopFuncButton(Context context) {
        super(context);
        this.mContext = context;
        init(null);
    }

    /**
     * init must run before initFromAttributes, because the attribute cases use buttonView.
     */
    public TopFuncButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
        initFromAttributes(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public TopFuncButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init(attrs);
        initFromAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Changing the position does not re-apply the icon or margins, so set it before setFunc and
     * before layout.
     */
    public void setNamePosition(NamePosition p) {
        if (p == null) {
            throw new NullPointerException("namePosition");
        }

        namePosition = p;
    }

    public NamePosition getNamePosition() {
        return namePosition;
    }

    public void setOffsetPercent(int percent) {
        offsetPercent = percent;
    }

    public int getOffsetPercent() {
        return offsetPercent;
    }

    /**
     * Walks only the attributes actually present. Cases 0 to 4 handle clickable, enabled,
     * focusable, name position and offset percent, and any other index is logged and skipped.
     * Recycling the TypedArray afterwards returns it to the framework.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TopFuncButton, defStyle, 0);
        final int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    setClickable(a.getBoolean(attr, super.isClickable()));
                    Preconditions.checkNotNull(buttonView).setClickable(super.isClickable());
                    break;
                case 1:
                    setEnabled(a.getBoolean(attr, super.isEnabled()));
                    Preconditions.checkNotNull(buttonView).setEnabled(super.isEnabled());
                    break;
                case 2:
                    setFocusable(a.getBoolean(attr, super.isFocusable()));
                    break;
                case 3:
                    // A value outside 0 to 3 throws ArrayIndexOutOfBoundsException from values().
                    int v = a.getInt(attr, DEFAULT_NAME_POSITION.ordinal());
                    setNamePosition(Preconditions.checkNotNull(NamePosition.values()[v]));
                    break;
                case 4:
                    setOffsetPercent(a.getInteger(attr, 30));
                    break;
                default:
                    Log.w(TAG, "initFromAttributes unknown R.styleable.xxx=" + attr + " ignored.");
            }
        }
        a.recycle();
    }

    /**
     * Wires the button's pressed state to the warning image and routes button clicks through
     * onFuncButtonClickListener. The warning image starts with this view's clickable and enabled
     * state.
     */
    private void init(AttributeSet attrs) {
        View.inflate(super.getContext(), 2131361981, this);

        PressLinkedButton button = Preconditions.checkNotNull((PressLinkedButton) findViewById(R.id.button), "not found button view");
        buttonView = button;

        final ImageView warningImage = Preconditions.checkNotNull(findViewById(R.id.warning), "not found warning view");
        this.warningView = warningImage;
        button.setPressLinkedListener(new PressLinkedListener() {
            @Override
            public void onSetPressed(View view, boolean pressed) {
                warningImage.setPressed(pressed);
            }
        });

        TextView badgeView = Preconditions.checkNotNull(findViewById(R.id.badge), "not found badge view");
        this.badgeView = badgeView;

        button.setOnClickListener(this.onFuncButtonClickListener);
        warningImage.setClickable(super.isClickable());
        warningImage.setEnabled(super.isEnabled());
    }

    /**
     * Ignores a click when there is no function, the function has no entry activity class, or
     * ActivityBase.isChattering() is true. It stops the function's address updates before
     * dispatching. A custom listener receives this TopFuncButton, not the inner button.
     */
    private final View.OnClickListener onFuncButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FuncBase f = func;
            if (f == null || !f.hasEntryActivityClass() || ActivityBase.isChattering()) {
                return;
            }

            View.OnClickListener l = onTopFuncButtonListener;
            f.stopUpdateInetAddress();
            if (l != null) {
                l.onClick(TopFuncButton.this);
            } else {
                f.onClickTopFuncButton(Preconditions.checkNotNull(getContext()));
            }
        }
    };

    private View.OnClickListener onTopFuncButtonListener = null;

    public View.OnClickListener getOnTopFuncButtonListener() {
        return onTopFuncButtonListener;
    }

    public void setOnTopFuncButtonListener(View.OnClickListener l) {
        this.onTopFuncButtonListener = l;
    }

    /**
     * The icon goes on the side opposite the name, because the name is the button's own text: Top
     * puts the icon below, Left puts it right, Right puts it left with extra padding, and Bottom
     * puts it above. Right also uses a different badge background.
     */
    public void setIcon(Drawable icon) {
        Button buttonView = Preconditions.checkNotNull(this.buttonView);
        TextView badgeView = Preconditions.checkNotNull(this.badgeView);

        switch (namePosition) {
            case Top:
                buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
                badgeView.setBackgroundResource(2131165474);
                break;
            case Left:
                buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                badgeView.setBackgroundResource(2131165474);
                break;
            case Right:
                buttonView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                buttonView.setCompoundDrawablePadding(
                        mContext.getResources().getDimensionPixelSize(2131099726));
                badgeView.setBackgroundResource(2131165461);
                break;
            case Bottom:
            default:
                buttonView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                badgeView.setBackgroundResource(2131165474);
        }
    }

    /**
     * Null or empty text makes the whole inner button invisible, icon included, while keeping its
     * space in the layout.
     */
    public void setText(String text) {
        final Button buttonView = this.buttonView;

        if (buttonView == null) {
            return;
        }

        if (text == null || text.length() == 0) {
            buttonView.setText(null);
            buttonView.setVisibility(View.INVISIBLE);
        } else {
            buttonView.setText(text);
            buttonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * func must be non-null. Adapter functions get this view as an observer. Fax send and receive
     * functions also get their badge applied at once, on the calling thread; others wait for a
     * notification or for the update posted after layout.
     */
    public void setFunc(FuncBase func) {
        this.func = func;

        setIcon(func.getButtonIcon());
        setText(func.getFuncString());
        invalidate();

        if (func instanceof TopFuncButtonAdapter) {
            func.addObserver(this);
            if (func instanceof FaxTxFunc || func instanceof FaxRxFunc) {
                this.update((TopFuncButtonAdapter) func);
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        Log.d(TAG, "update(" + ((observable != null) ? observable.getClass().getSimpleName() : "??"));
        final TopFuncButtonAdapter a;
        if(func == null){
            return;
        }
        if (func instanceof TopFuncButtonAdapter) {
            a = (TopFuncButtonAdapter) func;
        } else {
            return;
        }

        ((Activity) super.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TopFuncButton.this.update(a);
            }
        });
    }

    /**
     * The warning image is hidden first. Then NULL_OBJ hides the text badge, a DrawableBadge shows
     * its image in the non-clickable warning view, and a StringBadge shows its text unless it is
     * empty. A null or other badge leaves only the warning hidden. NULL_OBJ matches by identity,
     * because equals is not overridden.
     */
    private void update(TopFuncButtonAdapter a) {
        ImageView warningView = Preconditions.checkNotNull(this.warningView);
        TextView badgeView = Preconditions.checkNotNull(this.badgeView);

        warningView.setVisibility(INVISIBLE);

        TopFuncBadge badge = a.onGetBadge();

        if (TopFuncButtonAdapter.NULL_OBJ.equals(badge)) {
            badgeView.setVisibility(INVISIBLE);
        } else if (badge instanceof TopFuncBadge.DrawableBadge) {
            int resId = ((TopFuncBadge.DrawableBadge) badge).getResId();
            warningView.setVisibility(VISIBLE);
            badgeView.setVisibility(INVISIBLE);
            warningView.setImageResource(resId);
            warningView.setClickable(false);
        } else if (badge instanceof TopFuncBadge.StringBadge) {
            String string = ((TopFuncBadge.StringBadge) badge).getString();
            if (string.length() == 0) {
                badgeView.setVisibility(INVISIBLE);
            } else {
                badgeView.setText(string);
                badgeView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMargins(changed, left, top, right, bottom);
    }


    @SuppressLint("RtlHardcoded")
    private void updateMargins(boolean changed, int left, int top, int right, int bottom) {
        if (!changed) {
            return;
        }

        int vw = right - left;
        int vh = bottom - top;

        TextView   badgeView = Preconditions.checkNotNull(this.badgeView);
        ImageView warningView = Preconditions.checkNotNull(this.warningView);

        switch (namePosition) {
            case Left:
            case Right: {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badgeView.getLayoutParams();

                // For side names the offset comes from the height: height 100 at 30 percent gives
                // 70 px.
                int offset = vh - (vh * offsetPercent / 100);
                params.gravity = NamePosition.Right.equals(getNamePosition()) ? Gravity.TOP | Gravity.LEFT : Gravity.TOP | Gravity.RIGHT;
                params.setMargins(offset, 0, 0, 0);
                badgeView.setLayoutParams(params);
                warningView.setLayoutParams(params);

                invalidate();
                badgeView.invalidate();
            }
            break;

            case Bottom:
            default: {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badgeView.getLayoutParams();

                int offset = vw - (vw * offsetPercent / 100);
                // This default branch also covers Top, which anchors the badge bottom-left instead
                // of top-left.
                params.gravity = NamePosition.Bottom.equals(getNamePosition()) ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT;
                // place the badge next to the function icon, measured from the icon widths
                if (func instanceof CopyFunc) {
                    int offsetCopy = getMargin(2131165850, vw, getIconWidth(2131165787));
                    params.setMargins(offsetCopy, 0, 0, 0);
                } else if (func instanceof PluginFunc) {
                    int offsetPlu = getMargin(2131165850, vw, getIconWidth(2131165815));
                    params.setMargins(offsetPlu, 0, 0, 0);
                } else if (func instanceof SettingFunc) {
                    int offsetSet = getMargin(2131165860, vw, getIconWidth(2131165847));
                    params.setMargins(offsetSet, 0, 0, 0);
                } else if (func instanceof FaxFunc) {
                    int offsetFax = getMargin(2131165860, vw, getIconWidth(2131165802));
                    params.setMargins(offsetFax, 0, 0, 0);
                } else {
                    params.setMargins(offset, 0, 0, 0);
                }

                // setLayoutParams requests another layout, so the change is posted to run after
                // this pass. The badge is then refreshed from the function.
                post(new Runnable() {
                    @Override
                    public void run() {
                        badgeView.setLayoutParams(params);
                        warningView.setLayoutParams(params);
                        invalidate();
                        badgeView.invalidate();
                        warningView.invalidate();
                        if (func instanceof TopFuncButtonAdapter) {
                            update((TopFuncButtonAdapter) func);
                        }
                    }
                });
            }
        }
    }

    /**
     * Left margin = vw/2 + sizeW/2 + 3dp in px - badge icon width, e.g. vw 300, sizeW 100, 3dp 5,
     * icon 40 gives 150 + 50 + 5 - 40 = 165.
     */
    public int getMargin(int icon, int vw, int sizeW) {
        // The two halves truncate separately: vw 301 and sizeW 101 give 150 + 50, not 201.
        int iconWidth = getIconWidth(icon);
        int _3dpWidth = BitmapUtil.dp2px(mContext, 3);
        int sizeTwo = (vw / 2) + (sizeW / 2) + _3dpWidth;

        return sizeTwo - iconWidth;
    }

    /**
     * Returns the decoded bitmap's pixel width. The resource must decode to a BitmapDrawable, or
     * the cast throws ClassCastException.
     */
    public int getIconWidth(int icon) {
        BitmapDrawable iconBitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(icon);
        Bitmap iconBitmap = iconBitmapDrawable.getBitmap();
        return iconBitmap.getWidth();
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            child.setClickable(clickable);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }
}

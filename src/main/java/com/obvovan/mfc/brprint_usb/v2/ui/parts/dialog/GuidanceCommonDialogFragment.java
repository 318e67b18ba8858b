/*
 * Shows a guidance dialog with an optional title, image, text, attention image and up to two
 * buttons, configured by chained setters before it is shown. onCreateView fills the view from
 * those fields and wires the buttons. onActivityCreated then sizes the window to the screen width
 * in portrait or the screen height in landscape, less 4dp. A button click walks the activity's
 * fragments with FragmentUtil.foreach and calls the stored listener once for each visited
 * GuidanceCommonDialogFragment, passing this dialog and the button code. Title, content text and
 * content image are saved in the bundle; the other settings are not.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.FragmentUtil;

public class GuidanceCommonDialogFragment extends DialogFragment {
    /**
     * Keys are built from the Class object's string form, so they contain the "class " prefix and
     * the full class name.
     */
    private static final String EXTRA_TEXT_HEADER = "local." + GuidanceCommonDialogFragment.class + ".textheader";
    private static final String EXTRA_TEXT_CONTEXT = "local." + GuidanceCommonDialogFragment.class + ".textcontext";
    private static final String EXTRA_CONTENT_IMAGE = "local." + GuidanceCommonDialogFragment.class + ".imageId";

    private String mTextTitleString;
    private String mTextContentString;
    /**
     * 0 means no image, both for the content image and the attention image.
     */
    private int mResImageId;
    private int mAttentionImageResId = 0;
    private String mPositiveText;
    private String mNegativeText;
    /**
     * False by default, which swaps the buttons: the positive text goes on btn_cancel and the
     * negative text on btn_ok.
     */
    private boolean mPositiveButtonRight;
    private OnClickListener mListener;

    private Button positiveButton;
    private Button negativeButton;

    public static interface OnClickListener {
        public void onClick(GuidanceCommonDialogFragment dialog, int which);
    }

    /**
     * Texts start as empty strings, not null, because onCreateView treats "" as "not set", both
     * when restoring and when deciding whether a button is shown.
     */
    public GuidanceCommonDialogFragment() {
        mTextTitleString = "";
        mTextContentString = "";
        mResImageId = 0;
        mPositiveText = "";
        mNegativeText = "";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies STYLE_NO_TITLE with the GuidanceDialog theme before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GuidanceDialog);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TEXT_HEADER, mTextTitleString);
        outState.putString(EXTRA_TEXT_CONTEXT, mTextContentString);
        outState.putInt(EXTRA_CONTENT_IMAGE, mResImageId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A value already set on this instance wins, and only an empty field is filled from
            // the bundle; after recreation the constructor leaves the title "", so the saved title
            // is used.
            mTextTitleString = !"".equals(mTextTitleString) ? mTextTitleString : savedInstanceState.getString(EXTRA_TEXT_HEADER);
            mTextContentString = !"".equals(mTextContentString) ? mTextContentString : savedInstanceState.getString(EXTRA_TEXT_CONTEXT);
            mResImageId = mResImageId != 0 ? mResImageId : savedInstanceState.getInt(EXTRA_CONTENT_IMAGE);
        }

        final View view = inflater.inflate(R.layout.dialog_guidance, container, true);

        if (mAttentionImageResId != 0) {
            ((ImageView) view.findViewById(R.id.img_right)).setImageResource(mAttentionImageResId);
        }

        // Title and content text are applied only when non-null and non-empty; otherwise the
        // layout's own text stays.
        if (mTextTitleString != null && !"".equals(mTextTitleString)) {
            ((TextView) view.findViewById(R.id.tv_title)).setText(mTextTitleString);
        }

        if (mResImageId != 0) {
            ((ImageView) view.findViewById(R.id.iv_dialog)).setImageResource(mResImageId);
        }
        if (mTextContentString != null && !"".equals(mTextContentString)) {
            ((TextView) view.findViewById(R.id.tv_dialog)).setText(mTextContentString);
        }

        if (this.mPositiveButtonRight) {
            positiveButton = (Button) view.findViewById(R.id.btn_ok);
            negativeButton = (Button) view.findViewById(R.id.btn_cancel);
        } else {
            positiveButton = (Button) view.findViewById(R.id.btn_cancel);
            negativeButton = (Button) view.findViewById(R.id.btn_ok);
        }

        // An empty button text hides that button and the v_vertical divider, so with either text
        // empty the divider is gone; the tag set here is what the click handlers read back.
        if (!"".equals(mPositiveText)) {
            positiveButton.setTag(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setText(mPositiveText);
        } else {
            positiveButton.setVisibility(View.GONE);
            view.findViewById(R.id.v_vertical).setVisibility(View.GONE);
        }
        if (!"".equals(mNegativeText)) {
            negativeButton.setTag(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setText(mNegativeText);
        } else {
            negativeButton.setVisibility(View.GONE);
            view.findViewById(R.id.v_vertical).setVisibility(View.GONE);
        }

        // Both rely on the buttons chosen above and on getDialog, which DialogFragment has created
        // by the time onCreateView runs for a shown dialog.
        setOnButtonClickListener();

        onBackKeyListener();

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GuidanceDialog);

        // The dialog window exists by this point; resize returns early if there is no dialog.
        resize();
    }

    private void resize() {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Portrait subtracts 2dp twice from the width, landscape uses the height; at density 3.0,
        // dip2px(2) = (int)(6 + 0.5) = 6, so a 1080-pixel-wide portrait screen gives a 1068-pixel
        // dialog.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = metrics.widthPixels - dip2px(getActivity(), 2) - dip2px(getActivity(), 2);
        } else {
            params.width = metrics.heightPixels - dip2px(getActivity(), 2) - dip2px(getActivity(), 2);
        }

        dialog.getWindow().setAttributes(params);
    }

    /**
     * Dismisses the dialog when the back key is pressed
     */
    public void onBackKeyListener() {

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Returning false does not consume the key, so the dialog's own key handling still
                // runs after dismiss.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Button onClick event for Dialogfragment
     */
    private void setOnButtonClickListener() {

        // This handler notifies the listener but does not dismiss; only the positive handler
        // closes the dialog itself.
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // The tag is set in onCreateView only on a visible button, so any click here finds
                // an Integer to unbox.
                final int witch = (int) v.getTag();

                FragmentUtil.foreach(activity, new FragmentUtil.FragmentRunnable() {
                    @Override
                    public void run(final Fragment fragment) {
                        tryCallOnClick(fragment, witch);
                    }
                });
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                final int witch = (int) v.getTag();

                FragmentUtil.foreach(activity, new FragmentUtil.FragmentRunnable() {
                    @Override
                    public void run(final Fragment fragment) {
                        tryCallOnClick(fragment, witch);
                    }
                });

                // Listener calls come before dismiss, so they run while the dialog is still
                // attached.
                dismiss();
            }
        });

    }

    /**
     * Adding 0.5 before the int cast rounds half up; for example, 2dp at density 1.5 gives 3.0 +
     * 0.5 = 3.5, which casts to 3.
     */
    public int dip2px(final Context context, final float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Setters return this so that calls can chain; the fields are read only in onCreateView, so
     * they must be set before the view is created.
     */
    public GuidanceCommonDialogFragment setOnButtonClckListener(final OnClickListener listener) {
        this.mListener = listener;
        return this;
    }

    public GuidanceCommonDialogFragment setTextHeader(final String mTextHeader) {
        this.mTextTitleString = mTextHeader;
        return this;
    }

    public GuidanceCommonDialogFragment setTextContext(final String mTextContext) {
        this.mTextContentString = mTextContext;
        return this;
    }

    public GuidanceCommonDialogFragment setContentImage(final int imageId) {
        this.mResImageId = imageId;
        return this;
    }

    public GuidanceCommonDialogFragment setPositiveButtonRight(final boolean mPositiveButtonRight) {
        this.mPositiveButtonRight = mPositiveButtonRight;
        return this;
    }

    public GuidanceCommonDialogFragment setAttentionImage(final int attentionImage) {
        this.mAttentionImageResId = attentionImage;
        return this;
    }

    public GuidanceCommonDialogFragment setPositiveButton(final String positiveButtonText) {
        this.mPositiveText = positiveButtonText;
        return this;
    }

    public GuidanceCommonDialogFragment setNegativeButton(final String negativeButton) {
        this.mNegativeText = negativeButton;
        return this;
    }

    /**
     * Fires only when a listener is set and the visited fragment is a
     * GuidanceCommonDialogFragment; the callback always receives this dialog, not the visited
     * fragment.
     */
    private void tryCallOnClick(final Object childFragment, final int witch) {
        if (GuidanceCommonDialogFragment.this.mListener != null && (childFragment instanceof GuidanceCommonDialogFragment)) {
            GuidanceCommonDialogFragment.this.mListener.onClick(this, witch);
        }
    }

}

/*
 * Shows a frameless dialog with an optional header text, content image and content text, which the
 * caller supplies through chained setters before showing it. onCreateView inflates the layout and
 * fills only the parts that hold a value. onSaveInstanceState stores the three values, and a
 * recreated instance reads them back when its own fields are still empty. onActivityCreated widens
 * the window, and on dismissal the fragments reached by FragmentUtil.foreach are notified first,
 * then the host activity, when they implement OnDismissListener.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.copy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.FragmentUtil;

public class CopyAboutDialogFragment extends DialogFragment {

    /**
     * The key concatenates the Class object's toString, so it reads "local.class
     * com.obvovan...CopyAboutDialogFragment.textheader".
     */
    private static final String EXTRA_TEXT_HEADER = "local." + CopyAboutDialogFragment.class + ".textheader";
    private static final String EXTRA_TEXT_CONTEXT = "local." + CopyAboutDialogFragment.class + ".textcontext";
    private static final String EXTRA_CONTENT_IMAGE = "local." + CopyAboutDialogFragment.class + ".imageId";

    /**
     * Receivers get the dismissed dialog itself, so they can compare its tag to find out which
     * dialog closed.
     */
    public interface OnDismissListener {

        void onDismiss(CopyAboutDialogFragment me);

    }

    /**
     * A null or empty value means no header, and the header view is left untouched.
     */
    private String textHeaderString = "";

    private String textContentString = "";

    /**
     * 0 marks an unset image: onCreateView only sets the image view when this is non-zero, and 0
     * is also what Bundle.getInt returns for a missing key.
     */
    private int mResImageId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and onActivityCreated repeat the same style call.
        setStyle(DialogFragment.STYLE_NO_FRAME, 2131689649);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, 2131689649);

        // A value from the saved state is used only where the field is null or empty (text) or 0 (image),
        // so values already set through the setters win.
        if (savedInstanceState != null) {
            textHeaderString = textHeaderString != null && !"".equals(textHeaderString) ? textHeaderString :
                    savedInstanceState.getString(EXTRA_TEXT_HEADER);
            textContentString = textContentString != null && !"".equals(textContentString) ? textContentString :
                    savedInstanceState.getString(EXTRA_TEXT_CONTEXT);
            // Example: a recreated instance starts with mResImageId 0, so the saved id is taken.
            // An id already set through setContentImageContext before this point is kept.
            mResImageId = (mResImageId != 0) ? mResImageId : savedInstanceState.getInt(EXTRA_CONTENT_IMAGE);
        }

        // A dialog normally gets a null container, and then the inflated layout itself is
        // returned. With a non-null container the container is returned instead, and the
        // findViewById calls below search inside it.
        final View v = inflater.inflate(2131361899, container, true);

        //Set the text header string if it is available
        if (textHeaderString != null && !"".equals(textHeaderString)) {
            TextView headerText = (TextView) v.findViewById(R.id.about_header_text);
            headerText.setText(textHeaderString);
        }

        //Set the click listener on for the close button
        final ImageButton closeButton = (ImageButton) v.findViewById(R.id.about_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Set the content image resource id
        if (mResImageId != 0) {
            ImageView contentImage = (ImageView) v.findViewById(R.id.about_content_image);
            contentImage.setImageResource(mResImageId);
        }

        //Set the text content string if it is available
        if (textContentString != null && !"".equals(textContentString)) {
            TextView contentText = (TextView) v.findViewById(R.id.about_content_text);
            contentText.setText(textContentString);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 2131689649);

        resize();
    }

    /**
     * This is public so the host can call it again after a configuration change. It does nothing
     * while no dialog exists yet.
     */
    public void resize() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        //Get bigger or smaller dialog depending on the device width
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Example: a display 1080 px wide gives 1080 * 0.98 = 1058.4, which the cast truncates to
        // 1058.
        params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.98);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The setters return this so calls can be chained. They only take effect if called before
     * onCreateView, which reads the fields once.
     */
    public CopyAboutDialogFragment setTextHeader (String textHeader) {
        this.textHeaderString = textHeader;
        return this;
    }

    public CopyAboutDialogFragment setTextContext (String textContext) {
        this.textContentString = textContext;
        return this;
    }

    public CopyAboutDialogFragment setContentImageContext (int resId) {
        this.mResImageId = resId;
        return this;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreateView reads back when the fragment is rebuilt from saved
        // state.
        outState.putString(EXTRA_TEXT_HEADER, textHeaderString);
        outState.putString(EXTRA_TEXT_CONTEXT, textContentString);
        outState.putInt(EXTRA_CONTENT_IMAGE, mResImageId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // When the fragment is no longer attached to an activity, no listener is notified.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        FragmentUtil.foreach(activity, new FragmentUtil.FragmentRunnable() {
            @Override
            public void run(Fragment fragment) {
                tryCallOnDismiss(fragment);
            }
        });

        // The activity is notified after all fragments.
        tryCallOnDismiss(activity);
    }

    /**
     * Objects that do not implement OnDismissListener are skipped silently.
     */
    private void tryCallOnDismiss(Object object) {
        if (object instanceof OnDismissListener) {
            ((OnDismissListener) object).onDismiss(this);
        }
    }

}

/*
 * Screen for editing a bookmark's title. The launching intent supplies the title and URL. The
 * fields are prefilled and the title gets focus. An action-bar done button is enabled only while
 * the title is non-empty. On click, it writes the new title to the local store under the original
 * URL and returns the title and list index as the result. The text watcher toggles views that
 * exist only after the menu has been built.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.webprint;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

@AndroidLayout(R.layout.activity_bookmark)
public class BookmarkEditActivity extends ActivityBase {

    /**
     * Bound to the layout view with this id through the annotation rather than by an explicit
     * lookup.
     */
    @AndroidView(R.id.edittext_bookmark_url)
    private EditText urlEdit;
    @AndroidView(R.id.edittext_bookmark_title)
    private EditText titleEdit;

    private View mDoneButtonView = null;
    private TextView mDoneButton = null;
    /**
     * Original URL from the intent, kept for the done click, where it identifies the stored
     * bookmark.
     */
    private String mDefaultUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones (non-large layouts) are locked to portrait; large layouts may rotate.
        if (!getResources().getBoolean(R.bool.large_layout)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();

        if (intent != null) {
            String defaultName = intent.getStringExtra("key.bookmark.title");
            mDefaultUrl = intent.getStringExtra("key.bookmark.url");

            if (urlEdit != null)
                urlEdit.setText(mDefaultUrl);

            // The focus handling is set up only when a title was passed in.
            if (defaultName != null && titleEdit != null) {
                titleEdit.setText(defaultName);
                // Puts the cursor after the last character, e.g. a title "News" gives selection 4.
                titleEdit.setSelection(defaultName.length());
                titleEdit.setFocusable(true);

                titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            // Asks for the soft keyboard whenever the title field gains focus.
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }
                });

                // Set focus
                titleEdit.requestFocus();
            }

            // The watcher is attached after the title has been set, so the initial fill never
            // reaches it. Its callbacks touch the done-button views, which exist only after
            // onCreateOptionsMenu.
            if (titleEdit != null)
                titleEdit.addTextChangedListener(new TextWatch());

        } else {
            // Without an intent there is nothing to edit, so the screen closes at once.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // One always-shown item with id 0 and an empty label; its look comes from the inflated
        // layout set as its action view below.
        MenuItem item = menu.add( 0, 0, 0, "");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.bookmark_done_button_layout, null);
        mDoneButtonView = view.findViewById(R.id.buttonbar_ok_button);
        mDoneButton = (TextView) view.findViewById(R.id.buttonbar_ok_text);

        // The done button stays disabled while the title is empty
        if (Preconditions.checkNotNull(titleEdit).getEditableText().toString().length() == 0) {
            Preconditions.checkNotNull(mDoneButtonView).setEnabled(false);
            Preconditions.checkNotNull(mDoneButton).setEnabled(false);
        }

        Preconditions.checkNotNull(mDoneButtonView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is read at click time, so it reflects the latest edit.
                String bookmarkName = Preconditions.checkNotNull(titleEdit).getEditableText().toString();

                // The store update is skipped when no URL was passed, but the result is still
                // returned.
                if (mDefaultUrl != null)
                    WebLocalDBUtil.updateDB(BookmarkEditActivity.this,mDefaultUrl,bookmarkName,true);

                Intent intent = new Intent();
                intent.putExtra("key.bookmark.title", bookmarkName);
                // Echoes the index the caller passed, or -1 when none was passed.
                intent.putExtra("key.bookmark.index.in.list", getIntent().getIntExtra("key.bookmark.index.in.list", -1));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        MenuItemCompat.setActionView(item, view);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps both the button container and its label enabled exactly when the title has at least
     * one character.
     */
    private class TextWatch implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.toString().length() > 0){
                Preconditions.checkNotNull(mDoneButtonView).setEnabled(true);
                Preconditions.checkNotNull(mDoneButton).setEnabled(true);
            } else {
                Preconditions.checkNotNull(mDoneButtonView).setEnabled(false);
                Preconditions.checkNotNull(mDoneButton).setEnabled(false);
            }
        }

        /**
         * Only the final text matters, so the before and during callbacks do nothing.
         */
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {

        }
    }

}

/*
 * Draws the destination bar of the fax send screen: an edit field for typing a number, a text view
 * that shows the chosen destinations once there are any, a toggle button, and a drop-down popup
 * listing the numbers. All three constructors take the FaxTxFunc from the hosting FaxTxActivity,
 * and its send list decides which view is shown. initView must run after the layout is inflated,
 * because it looks up the child views and builds the popup; taps are then routed into
 * onClickAddressBar. A typed number goes through addNewNumber into the send list, and then the bar
 * text, popup list and button icon are refreshed. The time the popup was dismissed is kept so that
 * a tap right after dismissal is ignored.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.tx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.tx.FaxTxPhoneBookInfo;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxPhoneBookListAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxUtil;

import java.util.UUID;

/**
 * Defines the address space that will be drawn on the top of
 * the FaxTxActivity.
 * The main purpose for this is to maintain the drawing of the entire
 * address bar.
 */

public class FaxTxAddressBarView extends RelativeLayout {
    private Context mContext;
    /**
     * Drop-down that holds phoneNumsListView. It is created in initView and reused by dispPW and
     * onClickTriangleImageView.
     */
    PopupWindow pw;
    TextView topTextView;           // 入力電話番号のディスプレイ表示
    EditText editTextView;          // 電話番号追加用EditView
    ListView phoneNumsListView;     // 電話番号リストの表示領域
    /**
     * The icon shows the bar's state: up while the popup is open, down when numbers exist and the
     * popup is closed, and hide while editing or when the list is empty.
     */
    ImageButton showhideButton;
    private final FaxTxFunc func;

    /**
     * Time of the last popup dismissal in milliseconds. It is 0 until the first dismissal, which
     * makes the gap in pwListIsDisp large enough to let the first tap through.
     */
    private long currentTimeMillis = 0;

    /**
     * Constructs a new instance.
     *
     * @param context The context to use.
     */
    public FaxTxAddressBarView(Context context) {
        super(context);
        mContext = context;
        // The context must be a FaxTxActivity; any other host fails this cast at construction.
        func =  ((FaxTxActivity)getContext()).getFunc();
    }

    /**
     * Constructs a new instance.
     *
     * @param context The context to use.
     * @param attrs Layout params attributes.
     */
    public FaxTxAddressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        func =  ((FaxTxActivity)getContext()).getFunc();
    }

    /**
     * Constructs a new instance.
     *
     * @param context The context to use.
     * @param attrs The layout params attributes to use.
     * @param defStyleAttr The defined style to use.
     */
    public FaxTxAddressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        func =  ((FaxTxActivity)getContext()).getFunc();
    }

    /**
     * initialize the Viewer.
     */
    public void initView(FaxTxPhoneBookListAdapter adapter) {

        // The popup is built before the child views are looked up, so it exists even if the edit
        // views are missing from the layout.
        setPhoneNumsListPopupWindow(adapter);

        topTextView = (TextView) findViewById(R.id.textEnterNumber);
        editTextView = (EditText) findViewById(R.id.editEnterNumber);

        if (topTextView != null && editTextView != null) {
            topTextView.setClickable(true);
            topTextView.setVisibility(View.GONE);
            editTextView.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the Enter key-down is consumed, so key-up and all other keys still
                    // reach the field. The keyboard is hidden before the typed text is submitted.
                    if (v != null && event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        addNewNumber(editTextView.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            editTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (hasFocus) {
                        imm.showSoftInput(editTextView, 0);
                    } else {
                        imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // Losing focus collapses the field to the summary text only when some
                        // numbers are already chosen. With an empty list the field stays visible
                        // for input.
                        if (func != null && (func.getSendFaxNumList().hasNumbers())) {
                            closeEditText();
                            if (showhideButton != null) {
                                showhideButton.setImageResource(R.drawable.prn_box_action_down);
                            }
                        }
                    }
                }
            });

            editTextView.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // Each inserted chunk is checked on its own. A chunk that is not a sendable
                    // number is replaced by an empty string, so that keystroke or paste is
                    // dropped.
                    if (FaxTxPhoneBookInfo.judgeFaxNumIsSendable(source.toString())) {
                        return source;
                    }
                    return "";
                }
            }});

            editTextView.setHint(R.string.fax_tx_phone_hint);

            editTextView.setVisibility(View.VISIBLE);
        }
        showhideButton = (ImageButton) findViewById(R.id.fax_addressbook_list_icon);
        if (showhideButton != null) {
            // The starting icon is hide when the send list is empty, and down otherwise, including
            // when func is null.
            if (func != null && (!func.getSendFaxNumList().hasNumbers())) {
                showhideButton.setImageResource(R.drawable.prn_box_action_hide);
            } else {
                showhideButton.setImageResource(R.drawable.prn_box_action_down);
            }
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }

    /**
     * 送信先番号リストPopupWindow
     */
    private void initPopupWindow(LinearLayout view) {

        pw = new PopupWindow(getContext());
        if (pw != null) {
            pw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pw.setTouchable(true);
            // Touching outside the popup dismisses it, which runs the dismiss listener below.
            pw.setOutsideTouchable(true);
            pw.setContentView(view);
            pw.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.prn_filer_tool_bg));
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (showhideButton != null) {
                        if (getEditViewVisibility() == View.VISIBLE) {
                            showhideButton.setImageResource(R.drawable.prn_box_action_hide);
                        } else if (func != null && (func.getSendFaxNumList().hasNumbers())) {
                            showhideButton.setImageResource(R.drawable.prn_box_action_down);
                        } else {
                            showhideButton.setImageResource(R.drawable.prn_box_action_hide);
                        }
                        // pwListIsDisp uses this timestamp so that the tap which closed the popup
                        // by touching outside it is not taken as a new click on the bar.
                        currentTimeMillis = System.currentTimeMillis();
                    }
                }
            });
        }
    }

    @SuppressLint({"InflateParams"})
    private void setPhoneNumsListPopupWindow(FaxTxPhoneBookListAdapter adapter) {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popupView1 = (LinearLayout) inflater.inflate(R.layout.fax_phone_nums_list_popup, null);
        if (popupView1 != null) {
            popupView1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            phoneNumsListView = (ListView) popupView1.findViewById(R.id.phoneNumsLayoutlistView);
            if (phoneNumsListView != null) {
                // The caller's adapter is shared here. addNewNumber later gets it back from this
                // list view to notify it of changes.
                phoneNumsListView.setAdapter(adapter);
            }

            initPopupWindow(popupView1);
        }
    }

    /**
     * Empty input means done: if numbers are already chosen, it collapses the field and opens the
     * list. Non-empty input is refused once the list holds 11 or more entries; otherwise a
     * sendable number is added as a hand-typed entry with no name. The field is closed on every
     * non-empty path, whether the number was added, refused or not sendable.
     */
    private void addNewNumber(String enter) {
        FaxTxFunc func = Preconditions.checkNotNull(this.func);

        if (enter == null || enter.equals("")) {
                if (func.getSendFaxNumList().hasNumbers()) {
                    closeEditText();
                    dispPW();
                }
        } else {
            // Example: with 11 numbers already in the list, the dialog is shown and nothing is
            // added; with 10, the new number can become the eleventh.
            if (func.getSendFaxNumList().size() >= 11) {
                new FaxTxUtil(mContext).showNumTooMuchDialog();
                closeEditText();
                return;
            }

            if (FaxTxPhoneBookInfo.judgeFaxNumIsSendable(enter)) {
                FaxTxPhoneBookInfo info = new FaxTxPhoneBookInfo(func.getDialPrefixMode(), "", enter, "", ",");
                info.setType(FaxTxPhoneBookInfo.FaxTxPhoneType.HandInput);
                // A false result leaves the bar, the list and the popup untouched.
                boolean result = func.getSendFaxNumList().add(info);
                if (result) {
                    // Passing false shows the summary text rather than the edit field.
                    setTextOnBar(func.getSendFaxNumList().getDispName(mContext), false);
                    if (phoneNumsListView != null) {
                        FaxTxPhoneBookListAdapter listAdatpter = (FaxTxPhoneBookListAdapter) phoneNumsListView.getAdapter();
                        listAdatpter.notifyDataSetChanged();
                        // On Android P and later the list is also asked to lay out again, in
                        // addition to the data change notice.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            phoneNumsListView.forceLayout();
                        }
                    }
                    dispPW();
                }
            }
            closeEditText();
        }
    }

    /**
     * Clears the typed text, then shows the summary view if numbers exist. Otherwise it only drops
     * focus, so the empty field stays on screen for input.
     */
    public void closeEditText() {
        EditText editTextView = this.editTextView;
        TextView topTextView = this.topTextView;
        if (editTextView != null && topTextView != null) {
            editTextView.setText("");

            if (func != null && (func.getSendFaxNumList().hasNumbers())) {
                editTextView.setVisibility(View.GONE);
                topTextView.setVisibility(View.VISIBLE);
                topTextView.requestFocus();
            } else {
                editTextView.clearFocus();
            }
        }
    }

    public int getEditViewVisibility() {
        EditText editTextView = this.editTextView;
        if (editTextView != null) {
            return editTextView.getVisibility();
        }
        // Counts as hidden when the edit field was never found.
        return View.GONE;
    }

    public void dispPW() {
        if (pw != null) {
            // Anchored below this bar with a 2-pixel vertical offset.
            pw.showAsDropDown(this, 0, 2);
            if (showhideButton != null) {
                showhideButton.setImageResource(R.drawable.prn_box_action_up);
            }
        }
    }

    public void dismissPW() {
        if (pw != null) {
            pw.dismiss();
        }
    }

    /**
     * Handles taps on the bar. Tapping the summary text opens the popup list. Tapping the button
     * with text typed submits it. With the field visible and empty, it opens
     * FaxTxPhoneNumbersActivity with the uuid and the current count, unless 11 or more numbers are
     * already chosen. In other cases it opens the popup list.
     */
    public void onClickAddressBar(View v, UUID uuid) {
        // Taps that come less than 500 ms after the popup closed are ignored.
        if (pwListIsDisp()) {
            return;
        }

        if (v == topTextView) {
            onClickTriangleImageView();
        } else if (v == showhideButton) {
            String toSearchText = "";
            EditText editTextView = this.editTextView;
            if (editTextView != null) {
                toSearchText = toSearchText + editTextView.getText().toString();
            }
            if (getEditViewVisibility() == View.VISIBLE && !toSearchText.equals("")) { // 番号をエンターする
                addNewNumber(toSearchText);
            } else if (getEditViewVisibility() == View.VISIBLE && toSearchText.equals("")) { // 番号リスト画面の表示
                if (func != null && func.getSendFaxNumList().size() >= 11) {
                    new FaxTxUtil(mContext).showNumTooMuchDialog();
                    closeEditText();
                    return;
                }

                Context context = getContext();
                Intent intent = new Intent(context, FaxTxPhoneNumbersActivity.class);
                intent.putExtra("extra.uuid", uuid);
                // The host activity gets the result back under request code 211, so the context is
                // cast to FragmentActivity to start it.
                intent.putExtra(FaxTxPhoneNumbersActivity.EXTRA_O_SEND_NUMBERS, Preconditions.checkNotNull(func).getSendFaxNumList().size());
                ((FragmentActivity) context).startActivityForResult(intent, 211);
            } else {
                onClickTriangleImageView();
            }
        }
    }

    public boolean pwListIsDisp() {
        // Example: if the popup is dismissed at t and a tap comes at t+300, the gap is 300 and the
        // tap is blocked; at t+600 it is allowed. A gap of 0 (the same millisecond) is not
        // blocked, and neither is a negative gap.
        long gapTime = System.currentTimeMillis() - currentTimeMillis;
        return gapTime > 0 && gapTime < 500;
    }

    private void onClickTriangleImageView() {
        // Opens the popup only when there are numbers to list. Unlike dispPW, it also needs the
        // button to exist.
        if (func != null && (func.getSendFaxNumList().hasNumbers())) {
            ImageButton showhideButton = this.showhideButton;
            if (showhideButton != null) {
                PopupWindow pw = this.pw;
                if (pw != null) {
                    pw.showAsDropDown(this, 0, 2);
                    showhideButton.setImageResource(R.drawable.prn_box_action_up);
                }
            }
        }
    }
    /**
     * With isEdit true, the edit field and the hide icon are shown. With false, the summary is
     * shown and the code picks where to truncate it. The text goes into the summary view in both
     * cases.
     */
    public void setTextOnBar(String text, boolean isEdit) {

        TextView topTextView = this.topTextView;
        EditText editTextView = this.editTextView;
        ImageButton showhideButton = this.showhideButton;
        if (topTextView != null && editTextView != null && showhideButton != null) {
            topTextView.setText(text);
            topTextView.requestFocus();
            if (isEdit) {
                editTextView.setVisibility(View.VISIBLE);
                topTextView.setVisibility(View.GONE);
                showhideButton.setImageResource(R.drawable.prn_box_action_hide);
            } else {
                editTextView.setVisibility(View.GONE);
                topTextView.setVisibility(View.VISIBLE);

                // With 3 or more numbers, the middle of the summary is cut so both ends stay
                // visible. With 1 or 2 numbers, the end is cut.
                if (Preconditions.checkNotNull(func).getSendFaxNumList().size() > 2) {
                    topTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                } else {
                    topTextView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }
}

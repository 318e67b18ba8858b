/*
 * Lists Gmail messages for the signed-in Google account one page at a time, and opens a tapped
 * message in EmailPrePreviewActivity. On start or resume it reads the account from
 * GoogleOAuth2Util; with no account it launches GoogleOAuthActivity, otherwise it loads the inbox.
 * showMessageList fetches the total and one page of message ids on a worker thread, then
 * getFullMessages fetches each message's headers on its own thread, and the last thread to finish
 * sorts the items newest first and installs a new adapter on the main thread. Scrolling to the
 * bottom calls addItems for the next page, and picking a label restarts the list for that label.
 * mGmailListItems, mNextPageToken, mMessageTotal and mSelectLabel are shared between the main
 * thread and these workers.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@AndroidLayout(R.layout.activity_email_list)
public class EmailListActivity extends ActivityBase
        implements AlertDialogFragment.OnCancelListener, AlertDialogFragment.OnClickListener {

    /**
     * Fragment tags for the alert dialogs; onCancel and onClick compare a dialog's tag with these
     * to decide whether to finish the activity.
     */
    private static final String FMTAG_NOT_SUPPORT_GOOGLE_SERVICE = "not_google_service" + EmailListActivity.class.getSimpleName();
    private static final String FMTAG_GOOGLE_SERVICE_ERROR = "cannot_access_google_service" + EmailListActivity.class.getSimpleName();
    private static final String FMTAG_CANNOT_CONNECT_ERROR = "cannot_connect" + EmailListActivity.class.getSimpleName();
    /**
     * Tags for the two progress dialogs; dialogHasShowing looks a dialog up by its tag to decide
     * whether to show or dismiss it.
     */
    private static final String EXTA_MESSAGE_LIST_DIALOG = "message_list_dialog" + EmailListActivity.class.getSimpleName();
    private static final String EXTA_SELECTION_DIALOG = "email_selection" + EmailListActivity.class.getSimpleName();

    /**
     * Bound in onCreate from the inflated action bar view rather than by annotation; its text is
     * the current account name.
     */
    private Button mAccountButton;
    @AndroidView(R.id.message_list)
    private ListView mMessageListView;
    @AndroidView(R.id.no_mail_view)
    private LinearLayout mNoMailView;
    /**
     * The passData bundle from the launching intent, forwarded as-is to the preview activity.
     */
    private Bundle mPassData;
    @AndroidView(R.id.select_label_view)
    private TextView mSelectLabelView;
    private MessageListAdapter mMessageListAdapter = null;
    /**
     * Synchronized because the per-message threads in getFullMessages add to it while the adapter
     * and click listener read it; list positions index it directly.
     */
    private List<GmailListItem> mGmailListItems = Collections.synchronizedList(new ArrayList<GmailListItem>());
    private ProgressDialogFragment mMessagesProgressDialog;
    private ProgressDialogFragment mSelectionProgressDialog = null;
    private AlertDialogFragment mNotGoogleServiceDialog = null;
    private AlertDialogFragment mNoNetworkDialog = null;
    /**
     * Set just before sign-in is launched and cleared when the sign-in result arrives; while true,
     * onStart does not launch sign-in again.
     */
    private boolean isStarted = false;
    private boolean isLogIn = false;
    /**
     * Page size passed to getListMessagesResponse; recomputed from screen height by
     * getMailCountShowed.
     */
    private int mMailCountShowed = 10;
    private AdapterView.OnItemClickListener mMessageClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows reporting id -1 are ignored; only message rows open a preview.
            if (id == -1) {
                return;
            }
            if (null == mGmailListItems) return;
            // When offline the no-network dialog is shown and nothing opens.
            if (showNoNetworkError()) {
                return;
            }
            Intent intent = new Intent(getApplicationContext(), EmailPrePreviewActivity.class);
            Bundle bundle = new Bundle();
            String account = getAccountName();
            // The position maps straight into mGmailListItems, since the adapter is built over
            // this same list in its current order.
            GmailListItem messageInfo = mGmailListItems.get(position);
            bundle.putString("Id", messageInfo.getMailId());
            bundle.putString("Account", account);
            bundle.putString("Type", messageInfo.getType());
            bundle.putLong("Date", messageInfo.getDate());
            bundle.putString("From", messageInfo.getFrom());
            bundle.putString("To", messageInfo.getTo());
            bundle.putString("Cc", messageInfo.getCc());
            bundle.putString("Bcc", messageInfo.getBcc());
            bundle.putString("Subject", messageInfo.getSubject());
            intent.putExtra("passData", mPassData);
            intent.putExtras(bundle);
            // onActivityResult only acts on request code 20000, so the result of this launch gets
            // no handling here.
            EmailListActivity.this.startActivityForResult(intent, 20001);
        }
    };
    /**
     * Guards against requesting another page while one is loading; addItems sets it and the
     * main-thread refresh in getFullMessages clears it.
     */
    private boolean mDoAddItems = Boolean.FALSE;
    private AbsListView.OnScrollListener mMessageScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Nothing to decide until a non-zero total is known and the list has rows.
            if (null == mMessageTotal || 0 == mMessageTotal
                    || 0 == totalItemCount) {
                return;
            }
            // Once the rows cover the total, no further page is requested.
            if (mMessageTotal.intValue() <= totalItemCount) {
                Preconditions.checkNotNull(mMessageListView).removeFooterView(view);
                return;
            }

            // Scrolled to the bottom: load the next page
            if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
                // For example, with 10 rows, first visible 3 and 7 visible, 3 + 7 = 10, so a page
                // is requested; repeated calls are dropped by mDoAddItems.
                addItems();
            }
        }

    };
    /**
     * Last account shown; onActivityResult reloads the list only when the signed-in account
     * differs from it.
     */
    private String mOldAccountName = null;
    /**
     * Monitor for mLoopCount increments made by the per-message threads.
     */
    private final Object lock = new Object();
    /**
     * Created with the activity on the main thread, so addItems posts its work there.
     */
    private Handler mHandler = new Handler();
    /**
     * Gmail page token for the next page; null or empty makes addItems do nothing, and
     * showMessageList sets it to null when the label changes.
     */
    protected String mNextPageToken = "";
    /**
     * Message total for the current label; null until GetMessages computes it, and zero keeps the
     * scroll listener idle.
     */
    private Integer mMessageTotal = null;
    /**
     * Picker entries keyed by position: 0 inbox, 1 all mail, 2 onward the account's labels.
     */
    private SparseArray<String> mSparseLabels = new SparseArray<>();
    /**
     * Current query: "INBOX", a label name, or "" for all mail with no label filter.
     */
    private String mSelectLabel = "";
    /**
     * How many per-message threads of the current getFullMessages batch have finished.
     */
    private int mLoopCount = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the sw600dp resource flag the screen is locked to portrait.
        if (!getResources().getBoolean(R.bool.sw600dp)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initSparseLabels(this);

        final ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        final View actionBarLayout = getLayoutInflater().inflate(
                R.layout.view_email_action_bar, null);
        // Toolbar padding is cleared so the custom action bar view spans the full width.
        bar.setCustomView(actionBarLayout);
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        if (null != parent) {
            parent.setContentInsetsAbsolute(0, 0);
        }

        mAccountButton = (Button) actionBarLayout.findViewById(R.id.button_account);
        mPassData = getIntent().getBundleExtra("passData");

        ImageButton mMailLabels = (ImageButton) findViewById(R.id.image_button_options);
        mMailLabels.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showLabels(v.getContext());
            }

        });

        final RelativeLayout linearLayout_account = (RelativeLayout) findViewById(R.id.linearLayout_account);
        linearLayout_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GoogleOAuthActivity.class);
                startActivityForResult(intent, 20000);
            }
        });
        // Both the account row and the account button start disabled; the button forwards its
        // clicks to the row, whose listener opens sign-in with request code 20000.
        linearLayout_account.setEnabled(false);
        Preconditions.checkNotNull(mAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayout_account.performClick();
            }
        });
        Preconditions.checkNotNull(mAccountButton).setEnabled(false);
        Preconditions.checkNotNull(mMessageListView).setOnItemClickListener(mMessageClickListener);
        Preconditions.checkNotNull(mMessageListView).setOnScrollListener(mMessageScrollListener);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // When GoogleOAuth2Util reports its result flag, loading is left to onResume, which only
        // proceeds in that case.
        if (GoogleOAuth2Util.isOnActivityResultCalledBeforeFinish() == true) {
            return;
        }
        if (showNoNetworkError()) {
            return;
        }
        // Sign-in is already being launched, so no second launch.
        if (isStarted) {
            return;
        }
        mMailCountShowed = getMailCountShowed();
        runGetAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this, Boolean.FALSE);
        // The reverse of the check in onStart, so the two split the loading work by this flag.
        if (GoogleOAuth2Util.isOnActivityResultCalledBeforeFinish() == false) {
            return;
        }
        if (showNoNetworkError()) {
            return;
        }
        if (isStarted) {
            final String accountName = GoogleOAuth2Util.getUserEmail(this);
            final String token = GoogleOAuth2Util.getAccessToken(this);
            // Sign-in gave no account or token, so the activity closes.
            if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(token)) {
                if (isFinishing()) {
                    return;
                }
                finish();
                return;
            }
            mMailCountShowed = getMailCountShowed();
            startShowMessageList(accountName);
        } else {
            runGetAccount();

        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Permission results either start the account check or close the activity.
        runGetAccount();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        finish();
    }

    private void runGetAccount() {
        final String accountName = getAccountName();
        // No account: the page token is cleared and the total set to 0 so the scroll listener and
        // addItems stay idle, then sign-in opens after 250 ms on a Timer thread.
        if (null == accountName || 0 >= accountName.length()) {
            mNextPageToken = null;
            mMessageTotal = 0;
            final Intent intent = new Intent(getApplicationContext(), GoogleOAuthActivity.class);
            intent.putExtra("account_name", accountName);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Set before the launch so a following onStart does not start sign-in again.
                    isStarted = true;
                    // With the flag set, plain startActivity is used, so no result comes back to
                    // onActivityResult.
                    if (GoogleOAuth2Util.isOnActivityResultCalledBeforeFinish() == true) {
                        startActivity(intent);
                    } else {
                        startActivityForResult(intent, 20000);
                    }
                }
            }, 250);
        } else {
            // A non-empty label view means a list is already chosen, so only the account text is
            // refreshed; the inbox is loaded only the first time.
            if (0 < Preconditions.checkNotNull(mSelectLabelView).getText().toString().length()) {

            } else {
                Preconditions.checkNotNull(mSelectLabelView).setText(getString(R.string.ids_email_str_inbox));
                showMessageList(this, "INBOX", false);
            }
        }
        mOldAccountName = accountName;
        Preconditions.checkNotNull(mAccountButton).setText(accountName);
    }

    private void startShowMessageList(String accountName) {
        // Same as the signed-in branch of runGetAccount, but for an account name the caller has
        // already read and checked.
        if (0 < Preconditions.checkNotNull(mSelectLabelView).getText().toString().length()) {

        } else {
            Preconditions.checkNotNull(mSelectLabelView).setText(getString(R.string.ids_email_str_inbox));
            showMessageList(this, "INBOX", false);
        }
        mOldAccountName = accountName;
        Preconditions.checkNotNull(mAccountButton).setText(accountName);
    }

    private int getMailCountShowed() {
        // Before the views are bound the default of 10 is used.
        if (null == mMessageListView) {
            return 10;
        } else {
            // About one and a half screens of rows, at least 10
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float heightDp = metrics.heightPixels / metrics.density;
            // For example, 800 px at density 1.5 gives 533 dp, 533 / 86 × 1.5 ≈ 9.3, so 9 and the
            // floor of 10 applies; 1920 px at density 3 gives 640 dp and 11.
            int count = (int) (heightDp / 86F * 15F / 10F);
            if (10 < count) {
                return count;
            } else {
                return 10;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mNotGoogleServiceDialog) {
            // dismissAllowingStateLoss avoids the exception a plain dismiss can throw once the
            // activity's state has been saved.
            mNotGoogleServiceDialog.dismissAllowingStateLoss();
            mNotGoogleServiceDialog = null;
        }
    }

    /**
     * Synchronized on the activity, the same monitor as the three-argument showMessageList and
     * getFullMessages.
     */
    private synchronized void addItems() {
        if (showNoNetworkError()) {
            return;
        }
        if (mDoAddItems) {
            return;
        }
        mDoAddItems = Boolean.TRUE;

        // The token is read inside the posted runnable, after the current scroll callback returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null == mNextPageToken
                        || 0 >= mNextPageToken.length()) {
                    return;
                }
                // Same label and no clearing, so showMessageList keeps its items and token and
                // appends the next page.
                showMessageList(getApplicationContext(), mSelectLabel, false);
            }
        });
    }

    private void initSparseLabels(Context context) {
        // Cleared first so labels of a previous account are dropped before the two fixed entries
        // are added.
        mSparseLabels.clear();
        mSparseLabels.put(0, context.getString(R.string.ids_email_str_inbox));
        mSparseLabels.put(1, context.getString(R.string.ids_email_str_all_email));
    }

    private void showLabels(final Context context) {
        // The progress dialog is created once and shown while labels load.
        if (null == mSelectionProgressDialog) {
            mSelectionProgressDialog = DialogFactory.createEmailSelectionDialog(context);
        }
        if (!dialogHasShowing(mSelectionProgressDialog.getTag())) {
            mSelectionProgressDialog.show(getSupportFragmentManager(), EXTA_SELECTION_DIALOG);
        }

        // Created on the main thread so the label thread can post its UI work back there.
        final Handler handler = new Handler();
        class GetLabels implements Runnable {
            @Override
            public void run() {
                List<Label> labels = null;
                try {
                    labels = GmailUtil.getLabels(EmailListActivity.this, getAccountName());
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mSelectionProgressDialog && dialogHasShowing(mSelectionProgressDialog.getTag())) {
                                mSelectionProgressDialog.dismiss();
                            }
                        }
                    });
                    return;
                }

                if (null != labels) {
                    // Slots 0 and 1 hold the inbox and all-mail entries
                    int j = 1;
                    for (Label label : labels) {
                        if ("INBOX".equals(label.getName())) {
                            continue;
                        }
                        // The pre-increment puts the first non-inbox label at key 2; for labels
                        // [INBOX, SENT, DRAFT], SENT goes to 2 and DRAFT to 3.
                        mSparseLabels.put(++j, label.getName());
                    }
                }

                if (null == mSelectionProgressDialog) {
                    return;
                }

                // The picker opens only if the progress dialog is still in the fragment manager.
                if (dialogHasShowing(mSelectionProgressDialog.getTag())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mSelectionProgressDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getApplicationContext()
                                    .getString(R.string.ids_email_setting_label_title));
                            // Keys run from 0 upward without gaps as filled above, so get(i) by
                            // key lines up with picker row i.
                            String[] str = new String[mSparseLabels.size()];
                            for (int i = 0; i < mSparseLabels.size(); i++) {
                                str[i] = mSparseLabels.get(i);
                            }
                            builder.setItems(str, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The picker row number is the key into mSparseLabels.
                                    String label = mSparseLabels.get(which);
                                    if (null == label) {
                                        return;
                                    }
                                    Preconditions.checkNotNull(mSelectLabelView).setText(label);
                                    // Display names are turned back into queries: inbox becomes
                                    // "INBOX" and all mail becomes "", which GetMessages treats as
                                    // no label filter; other labels pass their names.
                                    if (getString(R.string.ids_email_str_inbox).equals(label)) {
                                        label = "INBOX";
                                    } else if (getString(R.string.ids_email_str_all_email).equals(label)) {
                                        label = "";
                                    }
                                    showMessageList(context, label, false);
                                }
                            });
                            builder.setCancelable(true);
                            builder.create().show();
                        }
                    });
                }
            }
        }
        Thread thread = new Thread(new GetLabels());
        thread.start();
    }

    private synchronized void showMessageList(Context context, String query, boolean isOnlyList) {
        // true drops the current items first, as done after an account change so the old account's
        // rows go.
        if (isOnlyList) {
            mGmailListItems.clear();
        }
        showMessageList(context, query);
    }

    private void showMessageList(Context context, String query) {

        if (null == mMessagesProgressDialog) {
            mMessagesProgressDialog = DialogFactory.createEmailMessagesProgressDialog(this);
        }

        if (!dialogHasShowing(mMessagesProgressDialog.getTag())) {
            mMessagesProgressDialog.show(getSupportFragmentManager(), EXTA_MESSAGE_LIST_DIALOG);
        }
        // Same label keeps the token, total and items, so the call fetches the next page; a new
        // label resets them so the list starts over.
        if (mSelectLabel.equals(query)) {

        } else {
            mNextPageToken = null;
            mMessageTotal = null;
            if (null == mGmailListItems) {
                mGmailListItems = Collections.synchronizedList(new ArrayList<GmailListItem>());
            }
            mGmailListItems.clear();
        }

        mSelectLabel = query;
        // Filled on the worker thread, then read in the runnable that exit posts to the main
        // thread.
        final List<Message> messageList = new ArrayList<>();
        // Created on the calling thread; callers run on the main thread, so exit posts UI work
        // there.
        final Handler handler = new Handler();

        class GetMessages implements Runnable {
            @Override
            public void run() {
                try {
                    // For a label the total comes from getMessagesTotal; for all mail it is the
                    // size of the list getMessageList returns with no label.
                    if (null != mSelectLabel && 0 < mSelectLabel.length()) {
                        mMessageTotal = GmailUtil.getMessagesTotal(getApplicationContext(),
                                getAccountName(), mSelectLabel);
                    } else {
                        List<Message> messages = GmailUtil.getMessageList(
                                getApplicationContext(), getAccountName(), null);
                        mMessageTotal = messages.size();
                    }
                } catch (IOException e) {
                    exit(e);
                    return;
                }
                // With no messages, or when the items already cover the total, exit passes the
                // still-empty messageList on, so getFullMessages closes the progress dialog and
                // shows the no-mail view if nothing is loaded.
                if (null == mMessageTotal || 0 == mMessageTotal
                        || mGmailListItems.size() >= mMessageTotal) {
                    exit(null);
                    return;
                }

                ListMessagesResponse response;
                try {
                    List<String> labelIds = new ArrayList<>();
                    // An empty label list is used for all mail.
                    if (null == mSelectLabel || 0 >= mSelectLabel.length()) {

                    } else {
                        labelIds = Arrays.asList(mSelectLabel);
                    }
                    // Requests up to mMailCountShowed message ids starting from mNextPageToken.
                    response = GmailUtil.
                            getListMessagesResponse(getApplicationContext(), getAccountName(),
                                    labelIds, mNextPageToken, mMailCountShowed);
                } catch (IOException e) {
                    e.printStackTrace();
                    exit(e);
                    return;
                }

                if (null == response) {
                    exit(null);
                    return;
                }
                if (0 == response.getResultSizeEstimate()) {
                    exit(null);
                    return;
                }

                List<Message> messages = response.getMessages();
                if (null == messages) {
                    exit(null);
                    return;
                }

                messageList.addAll(messages);
                // Gmail leaves the token out on the last page, which stops addItems.
                mNextPageToken = response.getNextPageToken();

                exit(null);
            }

            /**
             * A SocketTimeoutException dismisses the progress dialog and shows the service error
             * dialog; every other outcome, including other IOExceptions, hands messageList to
             * getFullMessages on the main thread.
             */
            private void exit(final IOException e) {
                if (null == mMessagesProgressDialog) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != e && e instanceof SocketTimeoutException) {
                            if (null != mMessagesProgressDialog && dialogHasShowing(mMessagesProgressDialog.getTag())) {
                                mMessagesProgressDialog.dismiss();
                            }
                            DialogFactory.createGmailServiceErrorDialogCancel(context)
                                    .show(Preconditions.checkNotNull(getSupportFragmentManager()), FMTAG_GOOGLE_SERVICE_ERROR);
                        } else {
                            getFullMessages(messageList);
                        }
                    }
                });
            }
        }
        Thread thread = new Thread(new GetMessages());
        thread.start();
    }

    /**
     * Fetches the metadata headers for each message on its own thread, one thread per message.
     * Whichever thread finishes last sorts the items, builds a new adapter and posts it to the
     * list. An empty or null batch switches to the no-mail view only when no items are loaded.
     */
    private synchronized void getFullMessages(final List<Message> messages) {
        final ListView fMailList = Preconditions.checkNotNull(mMessageListView);
        final LinearLayout fNoMailView = Preconditions.checkNotNull(mNoMailView);
        // Called on the main thread, so this Handler posts to it.
        if (null == messages || 0 >= messages.size()) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mMessagesProgressDialog && dialogHasShowing(mMessagesProgressDialog.getTag())) {
                        mMessagesProgressDialog.dismiss();
                    }
                    if (null == mGmailListItems || mGmailListItems.isEmpty()) {
                        fMailList.setVisibility(View.GONE);
                        fNoMailView.setVisibility(View.VISIBLE);
                    }
                }
            });
            return;
        }

        final Handler handler = new Handler();
        final String account = getAccountName();
        // Reset per batch; compared with the batch size to find the last finishing thread.
        mLoopCount = 0;
        for (final Message message : messages) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only these headers are requested, in Gmail's "metadata" format.
                        List<String> metadataHeaders = Arrays.asList("Type", "From", "To", "Cc", "Bcc", "Date", "Subject");
                        Message messageInfo = GmailUtil.getMessage(getApplicationContext(), account, message.getId(), "metadata", metadataHeaders);
                        if (null != messageInfo) {
                            GmailListItem item = new GmailListItem(messageInfo, Boolean.TRUE);
                            // Items GmailListItem's equals treats as already present are skipped.
                            if (mGmailListItems.indexOf(item) == -1) {
                                mGmailListItems.add(item);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed request hides the list and shows the no-mail view, while the
                        // finally block still counts the thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fMailList.setVisibility(View.GONE);
                                fNoMailView.setVisibility(View.VISIBLE);
                            }
                        });
                    } finally {
                        // Counting in finally means failed threads also advance the count toward
                        // the batch size.
                        synchronized (lock) {
                            ++mLoopCount;
                            lock.notifyAll();
                        }
                    }

                    // The last finished request refreshes the list
                    if (messages.size() <= mLoopCount) {
                        // For a batch of 10 messages, the thread that raises mLoopCount to 10
                        // rebuilds the list.
                        if (null == mGmailListItems || 0 >= mGmailListItems.size()) {
                            mGmailListItems = Collections.synchronizedList(new ArrayList<GmailListItem>());
                        } else {
                            Comparator comp = new Comparator<GmailListItem>() {
                                public int compare(GmailListItem m1, GmailListItem m2) {
                                    // Dates are compared in reverse, so the newest message comes
                                    // first.
                                    return m2.getDate().compareTo(m1.getDate());
                                }
                            };
                            Collections.sort(mGmailListItems, comp);
                        }
                        // The first visible row is kept and restored with setSelection after the
                        // new adapter is set.
                        final int index = Preconditions.checkNotNull(mMessageListView).getFirstVisiblePosition();
                        mMessageListAdapter = new MessageListAdapter(EmailListActivity.this, mGmailListItems);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Preconditions.checkNotNull(mNoMailView).setVisibility(View.GONE);
                                Preconditions.checkNotNull(mMessageListView).setVisibility(View.VISIBLE);
                                Preconditions.checkNotNull(mMessageListView).setAdapter(mMessageListAdapter);
                                Preconditions.checkNotNull(mMessageListView).invalidateViews();
                                Preconditions.checkNotNull(mMessageListView).setSelection(index);
                                // Clears the page-load guard so the next bottom scroll can request
                                // another page.
                                mDoAddItems = Boolean.FALSE;
                                if (null != mMessagesProgressDialog && dialogHasShowing(mMessagesProgressDialog.getTag())) {
                                    mMessagesProgressDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    private String getAccountName() {
        // The account's email as stored by GoogleOAuth2Util; callers check it for null or empty.
        return GoogleOAuth2Util.getUserEmail(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in launch with request code 20000 is handled.
        if (20000 == requestCode) {
            isStarted = false;
            if (Activity.RESULT_OK == resultCode) {
                final String accountName = getAccountName();
                isLogIn = true;
                // isLogIn is set even when no account name is stored, in which case nothing
                // reloads.
                if (null == accountName || 0 >= accountName.length()) {
                    return;
                }
                // A new account resets the page token, hides the list, rebuilds the picker labels
                // and reloads the inbox with the old items cleared.
                if (!accountName.equals(mOldAccountName)) {
                    mOldAccountName = accountName;
                    Preconditions.checkNotNull(mAccountButton).setText(accountName);
                    mNextPageToken = null;
                    Preconditions.checkNotNull(mMessageListView).setVisibility(View.INVISIBLE);
                    initSparseLabels(this);
                    Preconditions.checkNotNull(mSelectLabelView).setText(getString(R.string.ids_email_str_inbox));
                    showMessageList(this, "INBOX", true);
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                if (isFinishing()) {
                    return;
                }
                finish();
            } else if (20002 == resultCode) {
                mNotGoogleServiceDialog = DialogFactory.createNotGoogleServiceDialogCancel(this);
                mNotGoogleServiceDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()), FMTAG_NOT_SUPPORT_GOOGLE_SERVICE);
            } else {
                DialogFactory.createGmailServiceErrorDialogCancel(this)
                        .show(Preconditions.checkNotNull(getSupportFragmentManager()), FMTAG_GOOGLE_SERVICE_ERROR);
            }
        }
    }

    @Override
    public void onCancel(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Only cancelling either of the two Google dialogs closes the activity; other dialogs are
        // ignored here.
        if (!FMTAG_NOT_SUPPORT_GOOGLE_SERVICE.equals(tag)
                && !FMTAG_GOOGLE_SERVICE_ERROR.equals(tag)) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        dialog.dismiss();
        finish();
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        // Any button on the two Google dialogs or the cannot-connect dialog closes the activity.
        if (FMTAG_NOT_SUPPORT_GOOGLE_SERVICE.equals(tag)
                || FMTAG_GOOGLE_SERVICE_ERROR.equals(tag)) {
            if (isFinishing()) {
                return;
            }
            dialog.dismiss();
            finish();
        } else if (FMTAG_CANNOT_CONNECT_ERROR.equals(tag)) {
            if (isFinishing()) {
                return;
            }
            dialog.dismiss();
            finish();
        }

    }

    public boolean dialogHasShowing(String tag) {
        // Counts a dialog as showing while a fragment with that tag is in the support fragment
        // manager.
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private boolean showNoNetworkError() {
        // Returns true when offline so callers stop; the dialog is created and shown at most once,
        // since mNoNetworkDialog is never cleared.
        if (!InetUtil.isNetWorkConnected(this)) {
            if (null == mNoNetworkDialog) {
                mNoNetworkDialog = DialogFactory.createNoNetworkErrorDialog(this);
                mNoNetworkDialog.show(getSupportFragmentManager(), FMTAG_CANNOT_CONNECT_ERROR);
            }
            return true;
        }
        return false;
    }
}

/*
 * Shows the faxes received for one fax-receive function, looked up by a UUID from the intent or
 * from restored state, in a list shared by two tabs. onResume starts GetFaxFeedTask only while the
 * list has no adapter. The task's result becomes the saved feed, the list adapter and an
 * unread/total count in a custom action bar title. Tapping an entry marks it read and opens
 * FaxEntryPreviewActivity with request code 100; onActivityResult then refreshes the list and the
 * count. Dialogs are shown under fixed fragment tags, and the listener callbacks use those tags to
 * decide whether to finish the activity.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.rx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.fax.rx.GetFaxFeedWithUpdateNameTaskBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.GuidanceCommonDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.vcards.Vcards;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The layout and the views marked with AndroidView are bound by annotation. The activity registers
 * itself as the listener of every dialog it shows, so each callback must check the dialog's tag to
 * know which dialog fired.
 */
@AndroidLayout(R.layout.activity_fax_rx)
public class FaxRxActivity extends ActivityBase
    implements AlertDialogFragment.OnCancelListener
             , AlertDialogFragment.OnClickListener
             , AlertDialogFragment.OnDismissListener
             , GuidanceCommonDialogFragment.OnClickListener
             , ProgressDialogFragment.OnCancelListener {

    private static final String TAG = "" + FaxRxActivity.class.getSimpleName();

    /**
     * These tags are used to show dialogs and later to match them in the listener callbacks and in
     * dismissDialog, so each must stay distinct from the others.
     */
    private static final String FMTAG_NODEVICE_DIALOG = "dialog_nodevice" + FaxRxActivity.class.getSimpleName();

    private static final String FMTAG_FAXRX_ERROR_DIALOG = "dialog_faxrxerr" + FaxRxActivity.class.getSimpleName();

    private static final String FMTAG_FAXRX_GUIDANCE_DIALOG = "dialog.faxre.guidance" + FaxRxActivity.class.getSimpleName();

    private TheApp app = null;

    private TextView action_bar = null;

    /**
     * When a saved value is restored, onCreate uses it in preference to the intent extra.
     */
    @SaveInstance
    private UUID uuid = null;

    /**
     * Kept so the tab click handlers can rebuild the adapter from the last loaded feed without a
     * new device request.
     */
    @SaveInstance
    private FaxFeed feed = null;

    @SaveInstance
    private Vcards vcards = null;

    @AndroidView(R.id.fax_rx_list)
    private ListView listView = null;

    @AndroidView(android.R.id.tabhost)
    private TabHost tabHost = null;

    /**
     * Alias for the activity, used from the anonymous listeners and from the task, where this
     * refers to something else.
     */
    private final Context context = this;

    /**
     * checkNotNull is applied at field initialisation; this manager is used to show and find
     * dialogs and is handed to the feed task.
     */
    private final FragmentManager fm
        = Preconditions.checkNotNull(getSupportFragmentManager(), "getSupportFragmentManager");

    /**
     * The load currently running, held only so cancelMyTask can cancel it; null when no load is
     * pending.
     */
    private AsyncTaskWithTPE<?, ?, ?> task = null;

    private FaxRxFunc func = null;

    /**
     * Flipped only by a repeat click on the first tab; true builds the adapter with that tab's own
     * tag, false with "tab_sort_date_2".
     */
    private boolean is_Sort_By_Latest_Date =  true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // When the application is not ready, the activity closes before any view or intent setup.
        if (!TheApp.getInstance().isReady()) {
            finish();
            return;
        }

        if (!getResources().getBoolean(R.bool.show_tablet_ui)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        action_bar = initCustomActionBar();

        Preconditions.checkNotNull(listView)
                            .setOnItemClickListener(onItemClickListener);
        // The footer is added before any adapter is set, so ListView wraps each adapter in a
        // HeaderViewListAdapter; getFaxEntryAdapter unwraps it for that reason.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listFooter = inflater.inflate(R.layout.faxentry_list_footer_length, null);
        Preconditions.checkNotNull(listView)
                .setFooterDividersEnabled(false);
        Preconditions.checkNotNull(listView)
                .addFooterView(listFooter);

        onCreateTab();

        final Intent intent = getIntent();
        if (intent == null) {
            failIntentArgument("no intent");
            return;
        }

        app = getApplicationContext();
        UUID tmp_uuid;
        // A restored uuid takes precedence, so a recreated activity keeps its function even if the
        // intent extra differs.
        if (uuid == null) {
            tmp_uuid = (UUID)intent.getSerializableExtra("extra.uuid");
        } else {
            tmp_uuid = uuid;
        }
        if (tmp_uuid == null) {
            failIntentArgument("no uuid");
            return;
        }

        uuid = tmp_uuid;

        // A missing entry gives null, which also fails the instanceof test below and ends setup
        // through failIntentArgument.
        FuncBase tmpfunc = app.getFuncList().get(tmp_uuid);

        if (!(tmpfunc instanceof FaxRxFunc)) {
            failIntentArgument("wrong func class");
            return;
        }

        func = (FaxRxFunc)tmpfunc;

        DeviceBase device = tmpfunc.getDevice();
        // Without a real device the tabs are hidden, and dispatchTouchEvent turns every touch into
        // the no-device dialog.
        if(device instanceof NoDevice){
            Preconditions.checkNotNull(tabHost).setVisibility(View.GONE);
        }
    }

    /**
     * On ACTION_DOWN with a known uuid whose function has a NoDevice, the no-device dialog is
     * shown and true is returned, so the touch never reaches any view; each new press shows the
     * dialog again. All other events pass through unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (null != uuid) {
                if ( super.getApplicationContext().getFuncList().get(uuid).getDevice() instanceof  NoDevice){

                    AlertDialogFragment dialog = DialogFactory.createTopSelectPleaseWhenNodevice(this) ;

                    dialog.show ( getSupportFragmentManager(), FMTAG_NODEVICE_DIALOG);
                }else {
                    return super.dispatchTouchEvent(event);
                }
            }else {
                return super.dispatchTouchEvent(event);
            }
            return true;
        }

        boolean bol = super.dispatchTouchEvent(event);

        return bol;
    }

    /**
     * Rebuilds the tab widget: it keeps the layout's tab views that carry a tag, removes every tab
     * view, hides the static content children and adds one TabSpec per kept view. Each view's tag
     * is the tab tag and the view is reused as the indicator. Every tab's content is the same
     * listView.
     */
    private void onCreateTab() {
        final TabHost host = Preconditions.checkNotNull(tabHost, "tabHost");
        host.setup();

        final TabWidget tabWidget = host.getTabWidget();
        final FrameLayout tabContentView = host.getTabContentView();

        View[] tabs = new View[tabWidget.getTabCount()];

        // keep only the tab views that carry a tag
        List<View> valid_list = new ArrayList<>();
        for(int i=0; i<tabWidget.getTabCount(); i++){
            View view = tabWidget.getChildTabViewAt(i);
            if(view.getTag()!=null){
                valid_list.add(view);
            }
        }
        tabWidget.removeAllViews();

        // Replaces the array sized from all tab views with only the tagged ones.
        tabs = valid_list.toArray(new View[valid_list.size()]);

        // Static children are hidden because the tab factory always supplies listView as the
        // content.
        for (int i = 0; i < tabContentView.getChildCount(); i++) {
            tabContentView.getChildAt(i).setVisibility(View.GONE);
        }

        for (int i = 0; i < tabs.length; i++) {
            View originTabView = tabs[i];
            final TabHost.TabSpec spec = host.newTabSpec((String)originTabView.getTag());
            spec.setContent(
                new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return Preconditions.checkNotNull(listView, "listView");
                    }
                });
            spec.setIndicator(originTabView);
            host.addTab(spec);
        }
        /** first tab: sort by date, toggles the order when clicked again */
        host.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                // The order flips only when this tab is already selected, so switching over from
                // the second tab keeps the order. For example, with this tab selected and the flag
                // true, one click sets false and loads "tab_sort_date_2"; a second click sets true
                // and loads the tab's own tag.
                if(host.getTabWidget().getChildAt(0).isSelected()){
                    is_Sort_By_Latest_Date = !is_Sort_By_Latest_Date;
                }

                // The selected state of both indicators is set here directly rather than by the
                // tab host.
                host.getTabWidget().getChildAt(0).setSelected(true);
                host.getTabWidget().getChildAt(1).setSelected(false);

                String currentTag = (String)v.getTag();
                if(currentTag==null)
                    return;

                if (is_Sort_By_Latest_Date) {
                    Preconditions.checkNotNull(listView, "listView").setAdapter(new FaxEntryAdapter(context, feed, currentTag));
                }
                else {
                    Preconditions.checkNotNull(listView, "listView").setAdapter(new FaxEntryAdapter(context, feed, "tab_sort_date_2"));
                }

            }
        });

        /** second tab */
        host.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                host.getTabWidget().getChildAt(0).setSelected(false);
                host.getTabWidget().getChildAt(1).setSelected(true);

                String currentTag = (String)v.getTag();
                if(currentTag==null)
                    return;

                // The second tab always builds its adapter from its own tag and leaves the
                // date-order flag unchanged.
                Preconditions.checkNotNull(listView, "listView").setAdapter(new FaxEntryAdapter(context, feed, currentTag));
            }
        });

        // Starts on the tab tagged "tab_sort_date", which GetFaxFeedTask reads back as the current
        // tag.
        host.setCurrentTabByTag("tab_sort_date");
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.returnTopActivity(this,false);
        DeviceBase device = super.getApplicationContext().getDeviceList().getDefault();
        // If the default device has no fax adapter, the activity closes with RESULT_CANCELED; the
        // isFinishing check avoids a second finish.
        if ( !device.hasFaxTxAdapter()){
            if(isFinishing()){
                return;
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
            return ;
        }

        FaxRxFunc func = this.func;
        ListView listView = this.listView;
        if (isFinishing() || func == null || listView == null) {
            return;
        }

        ListAdapter la = listView.getAdapter();
        // A set adapter means the feed is already loaded, so returning from the preview does not
        // query the device again.
        if (la != null) {
            return;
        }

        if (!(func.getDevice() instanceof NoDevice)) {
            // Leftover error or guidance dialogs are removed before a new load so they don't stack
            // with the connecting dialog.
            dismissDialog();
            task = new GetFaxFeedTask(func).execute();
        }
    }
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        super.finish();

        cancelMyTask();
    }
    @Override
    protected void onPause() {
        // A pause that is not finishing leaves the load running so its result can still fill the
        // list.
        super.onPause();
        if (isFinishing()) {
            cancelMyTask();
        }
    }
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cancelling here stops a result from arriving after state is saved; if no adapter had
        // been set, the next onResume starts a fresh load.
        cancelMyTask();
    }

    private void cancelMyTask() {
        AsyncTaskWithTPE<?, ?, ?> task = this.task;
        if (task != null) {
            // The argument true allows the running background work to be interrupted; clearing the
            // field lets a later load start cleanly.
            task.cancel(true);
            this.task = null;
        }
    }

    /**
     * Returns the FaxEntryAdapter behind the footer wrapper, or null when no adapter has been set.
     */
    private FaxEntryAdapter getFaxEntryAdapter(ListView listView) {
        return listView.getAdapter() instanceof HeaderViewListAdapter
            ? (FaxEntryAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()
            : (FaxEntryAdapter)listView.getAdapter();
    }
    @Override
    protected void onActivityResult(int requestCode , int resultCode, Intent data) {
        DeviceBase device = super.getApplicationContext().getDeviceList().getDefault();
        // Unlike onResume, this does not return after finishing; the isFinishing check below stops
        // further work.
        if ( !device.hasFaxTxAdapter()){
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        if (isFinishing()) {
            return;
        }

        // Request 100 comes back from the preview; the entry's read flag was changed in place, so
        // the list is redrawn and the count recomputed.
        if (requestCode == 100) {
            ListView listView = this.listView;
            FaxEntryAdapter adapt = (listView != null) ? getFaxEntryAdapter(listView) : null;
            if (adapt == null) {
                return;
            }
            adapt.notifyDataSetChanged();
            updateTitle(adapt);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Counts entries whose read state is Unread and writes "(unread/total)"; for example 5 entries
     * with 2 unread gives "(2/5)". A null or empty list leaves the title as it was.
     */
    private void updateTitle(FaxEntryAdapter adapt){
        List<FaxEntry> currentEntryList = adapt.getEntryList();
        if (currentEntryList != null && currentEntryList.size() > 0) {
            int currentUnreadNum = 0;
            for (FaxEntry entry : currentEntryList) {
                if (!FaxIsRead.UNKNOWN.equals(entry.getRead()) && FaxIsRead.Unread.equals(entry.getRead())) {
                    currentUnreadNum++;
                }
            }

            Preconditions.checkNotNull(action_bar).setText(String.format("(%d/%d)",
                    currentUnreadNum, currentEntryList.size()));
        }
    }

    /**
     * ListViewのItemがクリックされた時
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each step gives up silently when there is no list, no adapter or no entry at the
            // position.
            ListView listView2 = listView;
            if (listView2 == null) {
                return;
            }
            FaxEntryAdapter adapter = getFaxEntryAdapter(listView2);
            if (adapter == null) {
                return;
            }
            final FaxEntry entry = adapter.getItem(position);
            if (entry == null) {
                return;
            }

            // The entry is marked read locally before the preview opens: Unread becomes Read, and
            // any other state, including UNKNOWN, stays unchanged.
            FaxIsRead is_read = entry.getRead();
            entry.setRead(FaxIsRead.Unread.equals(is_read) ? FaxIsRead.Read : is_read);

            //ListViewから選択されたFAXを取得
            //FAXプレビュー画面に遷移
            final Intent it = new Intent(FaxRxActivity.this, FaxEntryPreviewActivity.class);
            // The uuid lets the preview reach the same function; request code 100 is the value
            // matched in onActivityResult.
            it.putExtra("extra.uuid", uuid);
            it.putExtra(FaxEntryPreviewActivity.EXTRA_FAX_ENTRY, entry);
            /** start FaxEntryPreviewActivity  */
            startActivityForResult(it, 100);
        }
    };

    /**
     * For the guidance dialog, the positive button opens the fax guide URL in a new task and
     * leaves this activity open. The negative, neutral and any other button finish the activity.
     */
    @Override
    public void onClick(GuidanceCommonDialogFragment dialog, int which) {
        final String tag = dialog.getTag();
        if (FMTAG_FAXRX_GUIDANCE_DIALOG.equals(tag)) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    if(isFinishing()){
                        return;
                    }
                    finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.faxguide_url)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;}
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    if(isFinishing()){
                        return;
                    }
                    finish();
                    break;
            }
        }
    }

    private void dismissDialog() {
        // Does nothing once the activity is finishing; otherwise the error and guidance dialogs
        // are found by tag and dismissed.
        if (isFinishing() || fm == null) {
            return;
        }
        final Fragment dialog1 = fm.findFragmentByTag(FMTAG_FAXRX_ERROR_DIALOG);
        if (dialog1 != null && dialog1 instanceof AlertDialogFragment) {
            ((AlertDialogFragment)dialog1).dismiss();
        }

        final Fragment dialog2 = fm.findFragmentByTag(FMTAG_FAXRX_GUIDANCE_DIALOG);
        if (dialog2 != null && dialog2 instanceof GuidanceCommonDialogFragment) {
            ((GuidanceCommonDialogFragment)dialog2).dismiss();
        }
    }

    /**
     * Installs a custom action bar view and returns its title TextView, which later holds the
     * unread/total count.
     */
    @SuppressLint("InflateParams")
    private TextView initCustomActionBar() {
        ActionBar ab = getSupportActionBar();
        View v = LayoutInflater.from(this).inflate(R.layout.actionbar_common_tabhost, null);
        TextView tv = (TextView) v.findViewById(R.id.tv_actionbar_common_title);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(v);
        return Preconditions.checkNotNull(tv);
    }

    /**
     * Passes the connecting dialog and fm to the base task, which loads the feed for the given
     * function; onPostExecute applies the result to this activity.
     */
    private class GetFaxFeedTask extends GetFaxFeedWithUpdateNameTaskBase {

        GetFaxFeedTask(FaxRxFunc func) {
            super(context, DialogFactory.createConnectingToMFC(context), func);
            super.setFragmentManager(fm);
        }

        @Override
        protected void onPostExecute(FaxFeed datas) {
            super.onPostExecute(datas);

            // Once the activity is finishing, no dialog is shown and no view is touched.
            if (FaxRxActivity.this.isFinishing()) {
                return;
            }

            Throwable err = super.getThrowable();
            // A wrong memory-receive-mode error gets the guidance dialog, and any other error gets
            // the generic error dialog. Data is handled separately below, so a returned feed is
            // still shown alongside an error.
            if (err != null) {
                if (err instanceof GetFaxFeedWithUpdateNameTaskBase.FaxRxWrongFaxMemoryReceiveModeException) {
                    GuidanceCommonDialogFragment dialog2 = DialogFactory.createFaxRxErrorGuidanceDialog(context, FaxRxActivity.this);
                    dialog2.show(fm, FMTAG_FAXRX_GUIDANCE_DIALOG);
                } else {
                    AlertDialogFragment dialog1 = DialogFactory.createFaxRxError(context);
                    dialog1.show(fm, FMTAG_FAXRX_ERROR_DIALOG);
                }
            }
            if (datas != null) {
                // Stored so the tab handlers can rebuild adapters from this feed.
                FaxRxActivity.this.feed = datas;
                final List<FaxEntry> readList = datas.getFaxEntryList();
                if (readList != null) {
                    readList.isEmpty();
                }

                /** current tab decides the sort order */
                TabHost host = Preconditions.checkNotNull((TabHost)findViewById(android.R.id.tabhost));
                String currentTag = host.getCurrentTabTag();

                FaxEntryAdapter vevent = new FaxEntryAdapter(context, datas,  currentTag);
                ListView listView2 = listView;
                if (listView2 != null) {
                    listView2.setAdapter(vevent);
                }

                /** update title number */
                int currentUnreadNum = FaxEntryListUtil.countUnread(datas.getFaxEntryList());
                // The title is written only for a count of zero or more.
                if (currentUnreadNum >= 0) {
                    Preconditions.checkNotNull(action_bar).setText(String
                            .format("(%d/%d)", currentUnreadNum, datas.getFaxEntryList().size()));
                }
            }
        }
    }

    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Dismissing the no-device dialog finishes the activity, so the no-device state always
        // leaves this screen.
        if (FMTAG_NODEVICE_DIALOG.equals(tag)) {
            if (isFinishing()) {
                return;
            }
            finish();
        }
        if(FMTAG_FAXRX_ERROR_DIALOG.equals(tag)){

        }
    }

    @Override
    public void onCancel(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Cancelling the no-device dialog does nothing here; cancelling any other alert dialog
        // finishes the activity.
        if (FMTAG_NODEVICE_DIALOG.equals(tag)) {
            // NOP
        }else{
            finish();
        }
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        // Any button on the fax error dialog finishes the activity.
        if (FMTAG_FAXRX_ERROR_DIALOG.equals(tag)) {
            if(isFinishing()){
                return;
            }
            finish();
        }
    }

    @Override
    public void onCancel(ProgressDialogFragment dialog) {
        // Cancelling a progress dialog, such as the connecting dialog shown by the task, closes
        // the activity.
        finish();
    }

}

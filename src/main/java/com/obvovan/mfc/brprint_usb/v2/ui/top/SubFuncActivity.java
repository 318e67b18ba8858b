/*
 * Lists the visible sub-functions of the function whose UUID arrives in the "extra.uuid" intent
 * extra, and opens the chosen one. A tap on a fax-receive entry first runs CheckFaxReceiveTask
 * behind a progress dialog, possibly after a permission request. That check either shows a
 * guidance dialog or opens the entry activity; other entries open their entry activity directly
 * unless locked. The activity observes every listed function from onResume and refreshes the list
 * on each update. LocalListAdapter records icon-function pairs so onDestroy can detach both kinds
 * of observer.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.compat.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.PredicateNonNull;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SubFuncBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.GuidanceCommonDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class SubFuncActivity extends ActivityBase implements AlertDialogFragment.OnClickListener, GuidanceCommonDialogFragment.OnClickListener, ProgressDialogFragment.OnCancelListener, Observer {

    /**
     * uuid and func are set in onCreate, and only after the UUID has been checked to name a
     * SubFuncBase in the app's function list.
     */
    private UUID uuid = null;
    private SubFuncBase func = null;
    private final Context context = this;

    /**
     * Time in ms of the previous list tap, read and updated by the click listener to ignore quick
     * repeats; 0 means no tap yet.
     */
    private long mTime = 0;
    class CheckFaxReceiveTask extends ProgressDialogTaskBase<Void, Boolean> {

        private final FaxRxFunc mFaxFunc;

        public CheckFaxReceiveTask(final FaxRxFunc faxFunc) {
            mFaxFunc = faxFunc;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Runs off the main thread and asks the device for its current fax memory receive
            // mode.
            final OidFactory.BrSupportedFaxMemoryReceiveMode currentBrSupportedFaxMemoryReceiveMode = mFaxFunc.execGetBrCurrentFaxMemoryReceiveMode();
            // Receiving counts as usable when the mode is Storage or could not be determined
            // (UNKNOWN); any other mode gives false.
            return OidFactory.BrSupportedFaxMemoryReceiveMode.UNKNOWN.equals(currentBrSupportedFaxMemoryReceiveMode)
                    || OidFactory.BrSupportedFaxMemoryReceiveMode.Storage.equals(currentBrSupportedFaxMemoryReceiveMode);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // A false or null result shows the guidance dialog tagged "fax.rx.how.to.use", whose
            // buttons are handled by the two onClick methods.
            if (result == null || !result) {
                DialogFactory.createFaxRxErrorGuidanceDialog(context, SubFuncActivity.this)
                        .show(getSupportFragmentManager(), "fax.rx.how.to.use");
            } else {
                intentToNextActivity(mFaxFunc);
            }
        }
    }

    /**
     * Pairs a function with the icon showing it, so onDestroy can remove the icon from that
     * function's observers.
     */
    private static class ObserverInfo {
        FuncBase func;
        TopFuncButton icon;
    }

    private class LocalListAdapter extends BaseAdapter {

        private final ArrayUuidList<FuncBase> funcList;
        /**
         * Filled by getView and emptied in onDestroy.
         */
        public List<ObserverInfo> observerInfoList = new ArrayList<>();

        LocalListAdapter(final ArrayUuidList<FuncBase> funcList) {
            this.funcList = funcList;
        }

        @Override
        public int getCount() {
            return funcList.size();
        }

        @Override
        public FuncBase getItem(final int position) {
            return funcList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * getView runs again for the same row on every redraw, so a pair already present, matched
         * by equals on both members, is not added again. Without this check the list would grow on
         * each refresh.
         */
        private synchronized void addToObserverInfoList(final ObserverInfo observerInfo) {
            boolean isFound = false;
            for (final ObserverInfo info: observerInfoList) {
                if (info.func.equals(observerInfo.func) && info.icon.equals(observerInfo.icon)) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                observerInfoList.add(observerInfo);
            }
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, final View convertView_, final ViewGroup parent) {
            View convertView = convertView_;
            final ViewHolder holder;
            // Rows are inflated only when no recycled view is given. The ViewHolder stored as the
            // tag saves repeated findViewById calls on reused rows, and a missing icon view fails
            // Preconditions.checkNotNull.
            if (convertView == null) {
                convertView = View.inflate(context, 2131361972, null);
                holder = new ViewHolder();
                holder.icon = Preconditions.checkNotNull(convertView.findViewById(R.id.icon), "R.id.icon");
                holder.lock = (ImageView) convertView.findViewById(2131231111);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final FuncBase func = getItem(position);
            holder.icon.setFunc(func);

            // A pair is recorded only for functions that are TopFuncButtonAdapter instances.
            if (func instanceof TopFuncButtonAdapter) {
                final ObserverInfo observerInfo = new ObserverInfo();
                observerInfo.func = func;
                observerInfo.icon = holder.icon;
                addToObserverInfoList(observerInfo);
            }
            // Only fax send and fax receive functions can show the lock image; every other entry
            // hides it.
            boolean isFuncLocked = false;
            if (func instanceof FaxTxFunc) {
                isFuncLocked = ((FaxTxFunc)func).isMIsFaxTxLocked();
            } else if (func instanceof FaxRxFunc) {
                isFuncLocked = ((FaxRxFunc)func).isMIsFaxRxLocked();
            }

            if (isFuncLocked) {
                holder.lock.setVisibility(View.VISIBLE);
            } else {
                holder.lock.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        TopFuncButton icon;
        ImageView lock;
    }

    private CheckFaxReceiveTask task;
    private LocalListAdapter mAdapter;
    private final AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Ignore repeated taps within 500 ms
            long cTime = System.currentTimeMillis();
            // tTime is the gap since the previous tap, and mTime is updated even for ignored taps.
            // Taps at 0, 400 and 800 ms therefore open only the first, because each later gap is
            // 400 ms. The first tap after start sees a gap measured from 0 and passes.
            long tTime = cTime - mTime;
            mTime = System.currentTimeMillis();
            if ( tTime > 0 && tTime <= 500 ) {
                return;
            }
            final LocalListAdapter adapter = (LocalListAdapter) Preconditions.checkNotNull(parent).getAdapter();
            // If the list view has no adapter, the tap is ignored silently.
            if (adapter == null) {
                return;
            }
            final FuncBase func = adapter.getItem(position);

            // Fax receive entries go through the lock check, an optional permission request and
            // CheckFaxReceiveTask; every other entry is handled as FaxTxFunc.
            if (func instanceof FaxRxFunc) {
                final FaxRxFunc faxRxFunc = (FaxRxFunc) func;
                if (faxRxFunc.isMIsFaxRxLocked()) {
                    // The function is locked
                    final String title = getString(2131624356);
                    final String message = getString(2131624357);
                    faxRxFunc.showDeviceFuncLockedDialog(
                            getSupportFragmentManager(),
                            SubFuncActivity.this,
                            title,
                            message,
                            "fax_rx_locked");
                } else {
                    // The task is stored in the field first, so onPermissionGranted or onCancel
                    // can reach it when the permission answer or a cancel arrives later.
                    task = new CheckFaxReceiveTask((FaxRxFunc) func);
                    boolean startTask = true;
                    // When permissions must be checked, checkPermissionWithDialog with the
                    // contacts permissions decides. A false result leaves the stored task for
                    // onPermissionGranted to start.
                    if (PermissionUtil.isNeedCheckPermission) {
                        startTask = PermissionUtil.checkPermissionWithDialog(
                                SubFuncActivity.this, PermissionUtil.getContactsPermissions(),
                                23,
                                2001);
                    }
                    if (startTask) {
                        runCheckFaxReceiveTask();
                    }
                }

            } else {
                final FaxTxFunc faxTxFunc = (FaxTxFunc) func;
                if (faxTxFunc.isMIsFaxTxLocked()) {
                    // The function is locked
                    final String title = getString(2131624356);
                    final String message = getString(2131624357);
                    faxTxFunc.showDeviceFuncLockedDialog(
                            getSupportFragmentManager(),
                            SubFuncActivity.this,
                            title,
                            message,
                            "fax_tx_locked");
                } else {
                    intentToNextActivity(func);
                }
            }

            // Reached for every tap that passes the repeat filter, whether the function is locked
            // or not.
            BfirstLogUtils.sendTopMenuFunctionInfo(func.getEntryActivityClass());
        }
    };

    private void runCheckFaxReceiveTask() {
        // The progress dialog and fragment manager are attached before execute, so they are in
        // place when the task starts.
        Preconditions.checkNotNull(task).setDialogFragment(createCheckFaxDialog());
        Preconditions.checkNotNull(task).setFragmentManager(getSupportFragmentManager());
        Preconditions.checkNotNull(task).execute();
    }

    private ProgressDialogFragment createCheckFaxDialog() {
        final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
        builder.setTitle(2131624067);
        builder.setMessage(2131624410);
        return builder.createDialog();
    }

    private void intentToNextActivity(final FuncBase func) {
        final Intent intent = new Intent();
        // The target activity gets the function's UUID under the same "extra.uuid" key this
        // activity reads, and is started with request code 1000.
        intent.setClass(context, func.getEntryActivityClass());
        intent.putExtra("extra.uuid", func.getUuid());
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same portrait lock rule as in SplashActivity applies when this boolean resource is
        // false.
        if (!getResources().getBoolean(2130968584)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final TheApp app = Preconditions.checkNotNull(super.getApplicationContext());
        final TheApp theApp = TheApp.getInstance();

        // If the app is not ready yet, the activity closes instead of building its list.
        if (!theApp.isReady()) {
            finish();
            return;
        }

        uuid = (UUID) getIntent().getSerializableExtra("extra.uuid");
        // A missing UUID, or one that does not name a SubFuncBase, is reported through
        // failIntentArgument and stops setup.
        if (uuid == null) {
            failIntentArgument("no uuid");
            return;
        }
        final FuncBase func = app.getFuncList().get(uuid);
        if (!(func instanceof SubFuncBase)) {
            failIntentArgument("wrong uuid class");
            return;
        }

        this.func = (SubFuncBase) func;
        setContentView(2131361971);

        final ListView listView = Preconditions.checkNotNull(findViewById(2131231180), "R.id.list");

        // Only sub-functions whose visibility is View.VISIBLE are listed, and the adapter resolves
        // positions against this filtered list.
        final ArrayUuidList<FuncBase> shownFirstSetFlagValue = this.func.getSubFuncList().subList(new PredicateNonNull<FuncBase>() {
            @Override
            public boolean apply(FuncBase obj) {
                return obj.getVisibility() ==  View.VISIBLE;
            }
        });

        mAdapter = new LocalListAdapter(shownFirstSetFlagValue);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(listViewItemClickListener);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Called once the permission request from the click listener succeeds; it runs the task
        // created there.
        runCheckFaxReceiveTask();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After any returned activity, a default device without a fax-send adapter ends this
        // activity with RESULT_CANCELED. returnTopActivity is still called below for both request
        // codes.
        if (!getApplicationContext().getDeviceList().getDefault().hasFaxTxAdapter()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        switch (requestCode) {
            case 1000:
                super.returnTopActivity(this, false);
                break;

            default:
                super.returnTopActivity(this, false);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // returnTopActivity runs on every resume, before the fax-send adapter check.
        super.returnTopActivity(this, false);

        if (!getApplicationContext().getDeviceList().getDefault().hasFaxTxAdapter()) {
            // Skips setting the result again when the activity is already finishing.
            if (isFinishing()) return;
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        super.setEnableUiPolling(true);

        if ((mAdapter != null) && (mAdapter.getCount() != 0)) {
            // java.util.Observable ignores an observer that is already added, so registering on
            // every resume does not duplicate notifications.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i).addObserver(this);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ((mAdapter != null) && (mAdapter.getCount() != 0)) {
            // This activity and each recorded icon are removed from their functions' observer
            // sets, and then the pair list is cleared.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mAdapter.getItem(i).deleteObserver(this);
            }
            synchronized (mAdapter.observerInfoList) {
                for (final ObserverInfo info: mAdapter.observerInfoList) {
                    info.func.deleteObserver(info.icon);
                }
                mAdapter.observerInfoList.clear();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final GuidanceCommonDialogFragment dialog, final int buttonIndex) {
        final String tag = dialog.getTag();
        // Only the guidance dialog tag is handled. The positive button opens the URL held in a
        // string resource with ACTION_VIEW; negative and any other button dismiss the dialog.
        if ("fax.rx.how.to.use".equals(tag)) {
            switch (buttonIndex) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    final Uri uri = Uri.parse(context.getString(2131624419));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void update(final Observable observable, final Object o) {
        if (mAdapter != null) {
            // Observers can be notified on any thread, so the refresh is posted to the UI thread,
            // where adapter changes belong.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCancel(final ProgressDialogFragment dialog) {
        // Cancelling the progress dialog cancels the fax receive check, with interruption allowed.
        if (task != null) {
            Preconditions.checkNotNull(task).cancel(true);
        }
    }

    @Override
    public void onClick(AlertDialogFragment dialog, int buttonIndex) {
        // For the alert dialog, the negative button opens the same URL, and other buttons do
        // nothing here.
        if (dialog.getTag().equals("fax.rx.how.to.use")) {
            if (buttonIndex == DialogInterface.BUTTON_NEGATIVE) {
                final Uri uri = Uri.parse(context.getString(2131624419));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

}

/*
 * Shows four cloud storage services with the account signed in to each, and opens a file explorer
 * for the row the user taps. onCreate reads the caller's "startClass" and "passData" extras and
 * builds the rows once. onResume re-reads the account names whenever storage permission is held,
 * then refreshes the list. A tap maps the row's service id to a display name and account, and
 * forwards both with the caller's extras to CloudFileExplorerActivity. The activity and
 * CloudTypeAdapter share mListItems, so item updates appear after notifyDataSetChanged.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.List;

@AndroidLayout(R.layout.ly_base_cloudservice_main)
public class CloudServiceMainActivity extends ActivityBase {
    /**
     * Created in initView; onResume passes it through checkNotNull, so initView must have run
     * before the first resume refresh.
     */
    private CloudTypeAdapter mAdapter;

    @AndroidView(R.id.lv_cloud_service)
    private ListView mListView;

    /**
     * Account of the service tapped last; it is set just before startCloudFileExplorerActivity,
     * which reads this field for the "account_name" extra.
     */
    private String mAccountName;
    /**
     * Both come from the launching Intent and are forwarded unchanged to the explorer; a null
     * start class cancels the activity in onCreate.
     */
    private Class<?> mStartClass;
    private Bundle mPassData;

    /**
     * Per-service account names, rewritten by getAccountName; after a refresh each holds either a
     * stored name or the not_sign_in text, never an empty string.
     */
    private String mDropboxName = "";
    private String mOneDriveName = "";
    private String mEvernoteName = "";
    private String mGoogleDriveName = "";

    /**
     * Rows in the fixed order Dropbox, OneDrive, Evernote, Google Drive; the adapter holds this
     * same list object, so a click position indexes it directly.
     */
    private List<CloudServiceItem> mListItems = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; devices whose isTablet resource is true may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.ly_base_cloudservice_main);

        Intent intent = getIntent();

        if (intent != null) {
            mPassData = intent.getBundleExtra("passData");
            mStartClass = (Class<?>) intent.getSerializableExtra("startClass");
        }

        // Without a start class the activity returns RESULT_CANCELED with an empty Intent and
        // finishes before any view is built.
        if (mStartClass == null) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean hasPermission = true;

        // Permission is checked without a dialog, using request code 23, and only when
        // PermissionUtil says checks are needed; without permission the rows keep their previous
        // account texts.
        if (PermissionUtil.isNeedCheckPermission) {
            hasPermission = PermissionUtil.checkPermissionNoDialog(this, PermissionUtil.getStoragePermissions(), 23);
        }
        if (hasPermission) {
            TheApp.getInstance().initDirsNeedStoragePermission();
            getAccountName();
            // Redraws the rows after getAccountName has copied fresh names onto the shared items.
            Preconditions.checkNotNull(mAdapter).notifyDataSetChanged();
        }
        // Runs whether or not storage permission was granted.
        super.returnTopActivity(this, false);
    }

    private void initView() {
        // Every row starts as not signed in until the first resume with permission fills in real
        // names.
        String notSignIn = getResources().getString(R.string.not_sign_in);
        // service ids: 1 Dropbox, 2 OneDrive, 3 Evernote, 4 Google Drive
        mListItems.add(new CloudServiceItem(1, R.drawable.ic_dropbox, getResources().getString(R.string.dropbox), notSignIn));
        mListItems.add(new CloudServiceItem(2, R.drawable.ic_onedrive, getResources().getString(R.string.onedrive), notSignIn));
        mListItems.add(new CloudServiceItem(3, R.drawable.ic_evernote, getResources().getString(R.string.evernote), notSignIn));
        mListItems.add(new CloudServiceItem(4, R.drawable.ic_googledrive, getResources().getString(R.string.googledrive), notSignIn));
        mAdapter = new CloudTypeAdapter(this, mListItems);
        Preconditions.checkNotNull(mListView).setAdapter(mAdapter);
        Preconditions.checkNotNull(mListView).setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position selects the item and the item's id selects the service; for
                // example, tapping the third row gives id 3, which opens Evernote.
                startCloudFileExploreActivity(mListItems.get(i).mId);
            }
        });
    }

    /**
     * For ids 1 and 4 on a device whose Build.MANUFACTURER equals the fixed string, an error
     * dialog replaces navigation; an id with no case does nothing.
     */
    private void startCloudFileExploreActivity(int serviceId) {
        switch (serviceId) {
            case 1: // Dropbox
                // kindle do not support dropbox
                if ("Amazon".equals(Build.MANUFACTURER)) {
                    DialogFactory.createCloudServiceErrorDialog(this,
                            getResources().getString(R.string.kindle_not_support_dropbox_title),
                            getResources().getString(R.string.kindle_not_support_dropbox_msg))
                            .show(getSupportFragmentManager(), "kindle_not_support");
                } else {
                    // The field must be set before the call, because
                    // startCloudFileExplorerActivity takes the account from mAccountName and not
                    // from its parameters.
                    mAccountName = mDropboxName;
                    startCloudFileExplorerActivity(1, getString(R.string.dropbox));
                }
                break;
            case 2: // OneDrive
                mAccountName = mOneDriveName;
                startCloudFileExplorerActivity(2, getString(R.string.onedrive));
                break;
            case 3: // Evernote
                mAccountName = mEvernoteName;
                startCloudFileExplorerActivity(3, getString(R.string.evernote));
                break;
            case 4: // Google Drive
                // kindle do not support google drive
                if ("Amazon".equals(Build.MANUFACTURER)) {
                    DialogFactory.createCloudServiceErrorDialog(this,
                            getResources().getString(R.string.kindle_not_support_dropbox_title),
                            getResources().getString(R.string.kindle_not_support_dropbox_msg))
                            .show(getSupportFragmentManager(), "kindle_not_support");
                } else {
                    mAccountName = mGoogleDriveName;
                    startCloudFileExplorerActivity(4, getString(R.string.googledrive));
                }
                break;
        }
    }

    /**
     * The second parameter receives the service's display name, which is stored under
     * "service.type.name"; the signed-in account comes from mAccountName. Request code 10 is only
     * passed to super in onActivityResult.
     */
    private void startCloudFileExplorerActivity(int serviceId, String accountName) {
        Intent intent = new Intent(this, CloudFileExplorerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("service.type.id", serviceId);
        bundle.putString("service.type.name", accountName);
        bundle.putString("account_name", mAccountName);

        // Tells the explorer which screen launched it, by simple class name.
        bundle.putString(CloudServiceSignInActivity.EXTRA_M_ACTIVITY_FROM, getClass().getSimpleName());
        bundle.putSerializable("startClass", mStartClass);
        bundle.putBundle("passData", mPassData);

        intent.putExtras(bundle);
        startActivityForResult(intent, 10);
    }

    /**
     * Each reader sets only its own field, so their order does not matter; the loop then copies
     * names onto the items by service id, not by position.
     */
    private void getAccountName() {
        getDropboxAccountName();
        getEvernoteAccountName();
        getGoogleAccountName();
        getOneDriveAccoutName();

        int size = mListItems.size();
        for (int i = 0; i < size; i++) {
            CloudServiceItem item = mListItems.get(i);
            switch (item.mId) {
                case 3: // Evernote
                    item.mAccountName = mEvernoteName;
                    break;
                case 4: // Google Drive
                    item.mAccountName = mGoogleDriveName;
                    break;
                case 1: // Dropbox
                    item.mAccountName = mDropboxName;
                    break;
                case 2: // OneDrive
                    item.mAccountName = mOneDriveName;
                    break;
            }
        }
    }

    /**
     * Reads the Dropbox name from the private "dropbox_shared_pref" file under
     * SHARED_PREF_ACCOUNT_NAME; a missing or empty value becomes the not_sign_in text.
     */
    private void getDropboxAccountName() {
        SharedPreferences sharedPrefs = getSharedPreferences("dropbox_shared_pref", MODE_PRIVATE);
        if (sharedPrefs != null) {
            mDropboxName = sharedPrefs.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mDropboxName = "";
        }

        if ("".equals(mDropboxName)) {
            mDropboxName = getString(R.string.not_sign_in);
        }
    }

    /**
     * Same as the Dropbox reader, using the "SKYDRIVE_ACCOUNT_INFO" preferences file.
     */
    private void getOneDriveAccoutName() {
        SharedPreferences sharedPrefs = getSharedPreferences("SKYDRIVE_ACCOUNT_INFO", MODE_PRIVATE);
        if (sharedPrefs != null) {
            mOneDriveName = sharedPrefs.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mOneDriveName = "";
        }

        if ("".equals(mOneDriveName)) {
            mOneDriveName = getString(R.string.not_sign_in);
        }
    }

    /**
     * Same as the Dropbox reader, using the "evernote_shared_pref" preferences file.
     */
    private void getEvernoteAccountName() {
        SharedPreferences sharedPrefs = getSharedPreferences("evernote_shared_pref", MODE_PRIVATE);
        if (sharedPrefs != null) {
            mEvernoteName = sharedPrefs.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mEvernoteName = "";
        }

        if ("".equals(mEvernoteName)) {
            mEvernoteName = getString(R.string.not_sign_in);
        }
    }

    /**
     * The Google account comes from the OAuth helper instead of preferences; TextUtils.isEmpty
     * treats both null and "" as not signed in.
     */
    private void getGoogleAccountName() {
        mGoogleDriveName = GoogleOAuth2Util.getUserEmail(this);
        if (TextUtils.isEmpty(mGoogleDriveName)) {
            mGoogleDriveName = getString(R.string.not_sign_in);
        }
    }

    /**
     * Only delegates to super; the account texts are refreshed by onResume when this screen
     * returns to the foreground.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so it keeps no hidden reference to the activity beyond the Context it is given. Each
     * row shows the item's icon, service name and account text, and getItemId returns the position
     * itself.
     */
    private static class CloudTypeAdapter extends BaseAdapter {
        Context mContext;
        List<CloudServiceItem> mItems;
        LayoutInflater mInflater;

        public CloudTypeAdapter(Context context, List<CloudServiceItem> items) {
            mContext = context;
            mItems = items;
            mInflater = (LayoutInflater) Preconditions.checkNotNull(mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused when one is given; otherwise a new one is inflated
            // with attachToRoot false so the ListView can add it.
            View v = view;
            if (v == null) {
                v = Preconditions.checkNotNull(mInflater.inflate(R.layout.ly_base_cloudservice_main_item, viewGroup, false));
            }

            CloudServiceItem item = Preconditions.checkNotNull(mItems).get(i);
            if (item != null) {
                ImageView iconView = (ImageView) Preconditions.checkNotNull(v.findViewById(R.id.iv_ti_icon), "icon view");
                TextView nameView = (TextView) Preconditions.checkNotNull(v.findViewById(R.id.tv_ti_cloud_service_name), "service name");
                TextView accountView = (TextView) Preconditions.checkNotNull(v.findViewById(R.id.tv_ti_account_name));
                iconView.setImageResource(item.mResourceId);
                nameView.setText(item.mServiceName);
                accountView.setText(item.mAccountName);
            }
            return v;
        }
    }

    /**
     * Plain row holder; only mAccountName changes after creation, and getAccountName rewrites it
     * on each refresh.
     */
    private static class CloudServiceItem {
        public int mId;
        public int mResourceId;
        public String mServiceName;
        public String mAccountName;

        public CloudServiceItem(int id, int resourceId, String serviceName, String accountName) {
            mId = id;
            mResourceId = resourceId;
            mServiceName = serviceName;
            mAccountName = accountName;
        }
    }
}

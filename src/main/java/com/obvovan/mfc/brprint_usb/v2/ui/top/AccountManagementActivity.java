/*
 * A settings screen listing four cloud services with the account name linked to each. onCreate
 * builds the rows with a default label and attaches an adapter that shares the same list.
 * onResume, once storage permission allows, reads each service's saved name into its row and
 * refreshes the list. Tapping a row opens the cloud sign-in screen with that service's name and
 * type code. Because names are refreshed on every resume, returning from sign-in redraws them.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.CloudServiceSignInActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.TrackedActivityBase;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.List;

@AndroidLayout(R.layout.settings_account_management)
public class AccountManagementActivity extends TrackedActivityBase {

    public static final String TAG = "AccountManagementActivity" + AccountManagementActivity.class.getSimpleName();

    @AndroidView(R.id.account_management_listview)
    private ListView mServiceListView;

    private ServiceItemAdapter mAdapter;

    /**
     * Row order here is the list's display order and the index used by the click handler, and the
     * adapter holds this same list object.
     */
    private List<CloudServiceInfo> mInfoList = new ArrayList<CloudServiceInfo>();

    /**
     * Placeholders that the getXxxAccountName methods overwrite before any row uses them.
     */
    private String mDropboxName = "UNKNOWN";
    private String mGoogleDriveName = "UNKNOWN";
    private String mOneDriveName = "UNKNOWN";
    private String mEvernoteName = "UNKNOWN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // landscape非対応の場合は縦向きに固定
        if (!getResources().getBoolean(R.bool.ma_is_land_supported)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        {
            // Every row starts with the default account label until onResume reads the real names.
            final String defaultAccountName = getString(R.string.ma_default_account);
            // Service type codes: 1 Dropbox, 2 OneDrive, 3 Evernote and 4 Google Drive.
            mInfoList.add(new CloudServiceInfo(1,
                R.drawable.ic_dropbox,
                getString(R.string.ma_cloud_service_dropbox),
                defaultAccountName));
            mInfoList.add(new CloudServiceInfo(2,
                R.drawable.ic_onedrive,
                getString(R.string.ma_cloud_service_one_drive),
                defaultAccountName));
            mInfoList.add(new CloudServiceInfo(3,
                R.drawable.ic_evernote,
                getString(R.string.ma_cloud_service_evernote),
                defaultAccountName));
            mInfoList.add(new CloudServiceInfo(4,
                R.drawable.ic_googledrive,
                getString(R.string.ma_cloud_service_google_drive),
                defaultAccountName));
        }
        // The adapter shares mInfoList rather than copying it, so accountName changes made later
        // show up after notifyDataSetChanged.
        mAdapter = new ServiceItemAdapter(this, mInfoList);
        checkNotNull(mServiceListView).setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names are loaded and the list refreshed only when no permission check is needed or
        // storage permission is already granted. Otherwise the rows keep their previous names.
        if (!PermissionUtil.isNeedCheckPermission || PermissionUtil.checkPermissionNoDialog(AccountManagementActivity.this, PermissionUtil.getStoragePermissions(), 23)) {
            TheApp.getInstance().initDirsNeedStoragePermission();
            getServiceAccountName();
            checkNotNull(mAdapter).notifyDataSetChanged();
        }

        // The click listener is attached on every resume, whatever the permission result.
        setClickListener();
    }

    /**
     * 获得用户各个云服务的账户名
     */
    private void getServiceAccountName() {

        // All four names are read, one for each row of mInfoList.
        getDropboxAccountName();
        getGoogleAccountName();
        getEvernoteAccountName();
        getOneDriveAccoutName();


        // Copies the freshly read names into the rows by type code. A row with any other code
        // keeps its current name.
        int size = mInfoList.size();
        for (int i = 0; i < size; i++) {
            CloudServiceInfo info = mInfoList.get(i);
            int serverType = info.serviceType;
            switch (serverType) {
                case 1: {
                    info.accountName = mDropboxName;
                }
                break;

                case 4: {
                    info.accountName = mGoogleDriveName;
                }
                break;

                case 2: {
                    info.accountName = mOneDriveName;
                }
                break;

                case 3: {
                    info.accountName = mEvernoteName;
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * 获得Dropbox的账户名
     */
    private void getDropboxAccountName() {
        // Each service keeps its account name in its own preference file under the same key.
        SharedPreferences prefs = getSharedPreferences("dropbox_shared_pref", MODE_PRIVATE);
        if (prefs != null) {
            // A missing preference yields "" here, which the check below turns into the default
            // label.
            mDropboxName = prefs.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mDropboxName = "";
        }
        // 账户信息存取失败or空，就显示默认字段（未设置）
        if (mDropboxName == null || "".equals(mDropboxName)) {
            mDropboxName = getString(R.string.ma_default_account);
        }

    }

    /**
     * 获得OneDrive的账户名
     */
    private void getOneDriveAccoutName() {
        // The OneDrive name comes from its own preference file, read with the same shared key.
        SharedPreferences prefs = getSharedPreferences("SKYDRIVE_ACCOUNT_INFO", MODE_PRIVATE);
        if (prefs != null) {
            mOneDriveName = prefs.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mOneDriveName = "";
        }

        // 账户信息存取失败or空，就显示默认字段（未设置）
        if (mOneDriveName == null || "".equals(mOneDriveName)) {
            mOneDriveName = getString(R.string.ma_default_account);
        }

    }

    private void getEvernoteAccountName() {

        SharedPreferences prefs = getSharedPreferences("evernote_shared_pref", MODE_PRIVATE);
        if (prefs != null) {
            mEvernoteName = prefs.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mEvernoteName = "";
        }
        // 账户信息存取失败or空，就显示默认字段（未设置）
        if (mEvernoteName == null || "".equals(mEvernoteName)) {
            mEvernoteName = getString(R.string.ma_default_account);
        }

    }

    /**
     * 获得Google Drive的账户名
     */
    private void getGoogleAccountName() {

        // The Google Drive name comes from GoogleOAuth2Util instead of a preference file. A null
        // or empty result falls back to the default label.
        mGoogleDriveName = GoogleOAuth2Util.getUserEmail(this);

        if (mGoogleDriveName == null || "".equals(mGoogleDriveName)) {
            mGoogleDriveName = getString(R.string.ma_default_account);
        }

    }

    /**
     * 列表项的点击事件
     */
    private void setClickListener() {
        checkNotNull(mServiceListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mInfoList directly, which holds because the adapter
                // shows that list in order.
                int serviceType = mInfoList.get(position).serviceType;
                Intent intent = new Intent();
                Bundle data = new Bundle();
                // Tells the sign-in screen which screen opened it.
                data.putString(CloudServiceSignInActivity.EXTRA_M_ACTIVITY_FROM, AccountManagementActivity.class.getSimpleName());
                switch (serviceType) {
                    case 1: {
                        // The sign-in screen receives the display name and numeric type under
                        // these two keys. For example, the OneDrive row sends its name string and
                        // id 2.
                        data.putString("service.type.name", getString(R.string.ma_cloud_service_dropbox));
                        data.putInt("service.type.id", 1);
                    }
                    break;
                    case 4: {
                        data.putString("service.type.name", getString(R.string.ma_cloud_service_google_drive));
                        data.putInt("service.type.id", 4);
                    }
                    break;
                    case 2: {
                        data.putString("service.type.name", getString(R.string.ma_cloud_service_one_drive));
                        data.putInt("service.type.id", 2);
                    }
                    break;
                    case 3: {
                        data.putString("service.type.name", getString(R.string.ma_cloud_service_evernote));
                        data.putInt("service.type.id", 3);
                    }
                    break;
                    default: {
                        Intent it = new Intent();
                        setResult(RESULT_CANCELED, it);
                        finish();
                    }
                    break;
                }
                intent.putExtras(data);
                intent.setClass(AccountManagementActivity.this, CloudServiceSignInActivity.class);
                // Request code 100. onActivityResult only defers to the superclass, so names are
                // refreshed by onResume when this screen returns.
                AccountManagementActivity.this.startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 云服务信息
     */
    private static class CloudServiceInfo {
        public CloudServiceInfo(int serviceType, int serviceDrawable, String serviceName, String accountName) {
            this.serviceType = serviceType;
            this.serviceDrawable = serviceDrawable;
            this.serviceName = serviceName;
            this.accountName = accountName;
        }

        /**
         * 服务类型
         */
        public int serviceType;
        /**
         * 服务图标
         */
        public int serviceDrawable;

        /**
         * 服务名称
         */
        public String serviceName;

        /**
         * 账户名称
         */
        public String accountName;
    }

    /**
     * Binds each CloudServiceInfo to one item layout with an icon, a service name and an account
     * name.
     */
    private static class ServiceItemAdapter extends BaseAdapter {
        private Context mContext;
        private List<CloudServiceInfo> mInfoList;
        private LayoutInflater mInflater;

        public ServiceItemAdapter(Context context, List<CloudServiceInfo> list) {
            mContext = context;
            mInfoList = list;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, because rows are never reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only a fresh row is inflated. Every field is set again
            // below, so no stale text survives reuse.
            if (convertView == null) {
                convertView = checkNotNull(mInflater.inflate(R.layout.settings_account_management_item, parent, false));
            }

            CloudServiceInfo info = checkNotNull(mInfoList).get(position);
            if (info != null) {
                ImageView imageView = (ImageView) checkNotNull(convertView.findViewById(R.id.service_icon_imageview));
                TextView nameTextView = (TextView) checkNotNull(convertView.findViewById(R.id.service_name_textview));
                TextView accountTextView = (TextView) checkNotNull(convertView.findViewById(R.id.account_name_textview));

                // The icon drawable is applied as the image view's background rather than its
                // image.
                imageView.setBackgroundResource(info.serviceDrawable);
                nameTextView.setText(info.serviceName);
                accountTextView.setText(info.accountName);
            }
            return convertView;
        }
    }
}

/*
 * Lists the device's accounts of type com.google and lets the user pick one for cloud storage
 * sign-in. Setup runs in runOnCreate: at once when no permission check is needed or when the
 * permission helper returns true, or later from onPermissionGranted; a denial finishes the
 * activity. The stored account name is read from shared preferences first, so the adapter can bold
 * the matching row. Tapping the current account just closes the screen; tapping another starts
 * GoogleOAuthActivity with request code 100, and a RESULT_OK reply closes this screen too.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.MaskedActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AndroidLayout(R.layout.activity_googledrive_accountlist)
public class GoogleAccountActivity extends MaskedActivity {

    @AndroidView(R.id.gd_account_listview)
    private ListView infoListView = null;

    @AndroidView(R.id.gd_account_textview)
    private TextView accountTextView = null;

    /**
     * Created in runOnCreate; as an inner class it reads listData and mGoogleAccountName directly.
     */
    private InfoAdapter infoAdapter;

    /**
     * True when the device has any account at all, of any type, so it does not mean that an
     * account of type com.google exists.
     */
    private boolean hasGoogleAccount = false;

    /**
     * Each row is a one-entry map keyed by MAP_ACCOUNT_NAME_KEY, filled by setListData and read by
     * the adapter and the click listener.
     */
    private List<Map<String,String>> listData = new ArrayList<Map<String, String>>();
    public static final String MAP_ACCOUNT_NAME_KEY = "map.account.name.key" + GoogleAccountActivity.class.getSimpleName();
    /**
     * Replaced in getGoogleAccountName by the stored name, or by the no-account text when nothing
     * is stored.
     */
    private String mGoogleAccountName = "UNKNOWN";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.auto_orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // When the helper returns false, setup waits for onPermissionGranted or
        // onPermissionDenied.
        if (!PermissionUtil.isNeedCheckPermission) {
            runOnCreate();
        } else if (PermissionUtil.checkPermissionWithDialog(this,
                PermissionUtil.getAccountPermissions(),
                23,
                2002)){
            runOnCreate();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Runs the setup that onCreate skipped; the request code is not checked.
        runOnCreate();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        finish();
    }

    private void runOnCreate() {
        // Must run before the list and adapter are built, because rendering and click handling
        // both compare against this name.
        getGoogleAccountName();
        (Preconditions.checkNotNull(accountTextView)).getPaint().setTypeface(Typeface.create(Typeface.DEFAULT,
                Typeface.BOLD));

        // 表示データを作成
        setListData();

        // ベースアダプタ
        infoAdapter = new InfoAdapter(this);
        (Preconditions.checkNotNull(infoListView)).setAdapter(infoAdapter);
        setListener();
    }

    private void setListener() {
        (Preconditions.checkNotNull(infoListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // Positions index listData directly, which matches because the adapter's rows
                // follow listData order.
                String accountName = listData.get(position).get(MAP_ACCOUNT_NAME_KEY);

                // Choosing the account already in use needs no new sign-in.
                if (accountName.equals(mGoogleAccountName)) {
                    finish();
                } else {
                    Intent intent = new Intent(GoogleAccountActivity.this, GoogleOAuthActivity.class);
                    intent.putExtra("account_name", accountName);
                    // Request code 100 is the one onActivityResult checks.
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    private void getGoogleAccountName() {
        SharedPreferences preferences = getSharedPreferences(GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS ,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mGoogleAccountName = preferences.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, "");
        } else {
            mGoogleAccountName = "";
        }
        // A missing preference file and an empty stored name both fall back to the no-account
        // text.
        if ("".equals(mGoogleAccountName)) {
            mGoogleAccountName = getString(R.string.txt_current_account_no_account);
        }
    }

    /**
     * リスト表示データセット
     */
    private void setListData() {
        AccountManager accountManager = AccountManager.get(this.getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        hasGoogleAccount = accounts.length != 0;
        if (hasGoogleAccount){
            for (Account account : accounts){
                // Only accounts of type com.google are kept, in the order AccountManager returns
                // them; if none match, the list stays empty.
                if ("com.google".equals(account.type)){
                    Map<String, String> data = new HashMap<String, String>();
                    data.put(MAP_ACCOUNT_NAME_KEY, account.name);
                    listData.add(data);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result, such as a cancel, leaves the list open for another choice.
        super.onActivityResult(requestCode, resultCode, intent);
        // ログイン完了後はこの画面を閉じる
        if (requestCode == 100
                && resultCode == RESULT_OK){
            finish();
        }
    }

    /* リスト用アダプタ */
    public class InfoAdapter extends BaseAdapter{

        private final LayoutInflater inflater;


        public InfoAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount(){
            return listData.size();
        }

        @Override
        public Object getItem(int position){
            // Returns the account name string rather than the row map.
            return listData.get(position).get(MAP_ACCOUNT_NAME_KEY);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // A fresh row view is inflated on every call and convertView is never reused, so the
            // bold style cannot carry over to other rows.
            Map<String,String> data = listData.get(position);

            //行レイアウトを作成
            convertView = inflater.inflate(R.layout.activity_googledrive_info_row, parent, false);

            String accountName = data.get(MAP_ACCOUNT_NAME_KEY);
            TextView accountTextView = (TextView)convertView.findViewById(R.id.gd_account_name_textview);
            // Only the row equal to the stored account name is made bold and black.
            if(accountName.equals(mGoogleAccountName)){
                accountTextView.getPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                accountTextView.setTextColor(Color.BLACK);
            }
            accountTextView.setText(accountName);
            // Each row's view id is set to its list position.
            convertView.setId(position);
            return convertView;
        }
    }
}

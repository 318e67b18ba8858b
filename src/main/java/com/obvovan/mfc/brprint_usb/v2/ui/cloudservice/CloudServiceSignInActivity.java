/*
 * Signs the user in to or out of one of four cloud storage services, chosen by an integer id read
 * from the launching intent. onCreate reads the id, display name and caller name, then
 * checkLogInStatus builds the matching StorageServiceIfc, registers this activity as its callback
 * and reads any stored account name from that service's shared preferences. A sign-in tap checks
 * the network and then either fetches account info directly or starts authentication, and the
 * outcome returns through onResume, onActivityResult or the onGetAccountInfo callbacks. Sign-out
 * goes through a warning dialog, clears cached files and stored preferences, and resets the
 * layout. isLogIn, isStartAuth, mAccountName and the dialog fields are shared across these paths.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.CloudStorageErrorGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox.DropBoxUtilityV2;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuth2Util;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.googledrive.GoogleOAuthActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.top.AccountManagementActivity;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.evernote.edam.error.EDAMSystemException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

@AndroidLayout(R.layout.cloudservice_signin_authentication)
public class CloudServiceSignInActivity extends ActivityBase implements StorageServiceCallbackIfc, AlertDialogFragment.OnClickListener, AlertDialogFragment.OnDismissListener{
    /* Extra */
    public static final String EXTRA_M_ACTIVITY_FROM = "extra.activity.from" + CloudFileExplorerActivity.class.getSimpleName();
    /**
     * Key of the boolean that onGetAccountInfo puts in the result bundle; like the other extra
     * keys here it ends with CloudFileExplorerActivity's simple name, not this class's.
     */
    public static final String EXTRA_M_AUTH_SUCCESS = "extra.auth.success" + CloudFileExplorerActivity.class.getSimpleName();
    public static final String EXTRA_M_FROM_ACCOUNT_BUTTON = "extra.from.account.button" + CloudFileExplorerActivity.class.getSimpleName();
    /* Fragment Manager Tag */
    private static final String FMTAG_SIGNOUT_WARNING = "signout.dialog." + CloudServiceSignInActivity.class.getSimpleName();
    /**
     * Error dialogs shown with this tag close the activity with RESULT_CANCELED when their button
     * is pressed, as handled in onClick.
     */
    private static final String FMTAG_ERROR_TO_SIGN_IN = "error.sign.in" + CloudServiceSignInActivity.class.getSimpleName();
    /**
     * Error dialogs shown with this tag leave the activity open; onClick does nothing for them.
     */
    private static final String FMTAG_ERROR_DIALOG = "error.dialog" + CloudServiceSignInActivity.class.getSimpleName();
    /**
     * Tag of the non-cancellable progress dialog shown while account info or logout is pending.
     */
    private static final String FMTAG_PROCESSING_DIALOG = "progress.dialog." + CloudServiceSignInActivity.class.getSimpleName();
    private static final String NOT_GOOGLE_SERVICE_DIALOG_TAG = "not_google_service" + CloudServiceSignInActivity.class.getSimpleName();

    /* Cloud Service ID (1: Dropbox, 2: OneDrive, 3: Evernote, 4: Google Drive) */
    public int mCloudServiceId = -1;
    /**
     * Used as the screen title and twice in the caption format; replaced by the
     * "service.type.name" extra in onCreate.
     */
    private String mCloudServiceName = "UNKNOWNNAME";

    /* Login Status */
    private String mAppKey = null;
    /**
     * Both are set per service in checkLogInStatus and passed to isHasAuthed and
     * startAuthentication; for some services they are filler strings.
     */
    private String mAppSecret = null;
    private String mAccountName = "UNKNOWNNAME";
    private String mFromActivityName = "UNKNOWNNAME";
    /**
     * Set by runSignIn so onResume can tell a return from an external sign-in flow (ids 1 and 4)
     * from an ordinary resume; cleared once account info is requested there.
     */
    private boolean isStartAuth = false;
    /**
     * Chooses the layout in updateLayout; recomputed from the service in checkLogInStatus and
     * cleared by logoutSuccess.
     */
    private boolean isLogIn = false;

    /* Storage Service Utils */
    private StorageServiceIfc mCloudServiceUtil;

    /* Variables */
    private Context context;
    /**
     * Fragment manager used to show the progress and error dialogs.
     */
    private FragmentManager fm;
    private boolean mIsStorageServiceHasLogout;

    /**
     * The autowire library binds these views from the layout named on the class.
     */
    @AndroidView(R.id.caption) TextView mCaption;
    @AndroidView(R.id.login) TextView mSignIn;
    @AndroidView(R.id.logout) TextView mSignOut;
    @AndroidView(R.id.cloudservice_layout) LinearLayout mLayoutView;

    /* Dialog */
    private ProgressDialogFragment mProgressDialog;
    /**
     * Most recent alert dialog; onClick dismisses it for the to-sign-in tag.
     */
    private AlertDialogFragment mAlertDialog;

    /**
     * Keeps this activity as the context used for resource lookups in initView; no dialog exists
     * until one is requested.
     */
    public CloudServiceSignInActivity() {
        context = this;
        fm = Preconditions.checkNotNull(getSupportFragmentManager(), "getSupportFragmentManager");
        mProgressDialog = null;
        mAlertDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets keep any orientation; phones are locked to portrait.
        if(!getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        // Without extras neither the service id nor its name can be read, so the caller gets
        // RESULT_CANCELED immediately.
        if(intent == null || intent.getExtras() == null)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        Bundle extras = intent.getExtras();

        // Bundle.getInt returns 0 when the key is missing, which falls into the default branch of
        // checkLogInStatus and finishes the activity.
        mCloudServiceId = extras.getInt("service.type.id");
        mCloudServiceName = extras.getString("service.type.name");
        // Compared with AccountManagementActivity's simple name in onActivityResult and
        // onGetAccountInfo; the default "UNKNOWNNAME" takes the finish-with-result path.
        mFromActivityName = extras.getString(EXTRA_M_ACTIVITY_FROM, "UNKNOWNNAME");
        initView();
    }

    /**
     * Runs once from onCreate: sets title and caption, then computes the initial login state that
     * onResume turns into a layout.
     */
    private void initView(){
        super.setTitle(mCloudServiceName);

        // caption
        Preconditions.checkNotNull(mCaption).setText(String.format(
                context.getResources().getString(R.string.CMN_CloudService_Caption),
                mCloudServiceName,
                mCloudServiceName));

        // sns layout
        isLogIn = checkLogInStatus();
    }

    /**
     * Chooses key, secret and preferences file by service id and creates the service utility only
     * the first time, so later calls from onGetAccountInfo reuse the same instance. Returns true
     * only when the service reports it is already authorized, and then loads the stored account
     * name. An unknown id finishes the activity with RESULT_CANCELED and leaves mCloudServiceUtil
     * null.
     */
    private boolean checkLogInStatus()
    {
        boolean isLogin = false;
        SharedPreferences settings = null;

        switch (mCloudServiceId)
        {
            case 1: // Dropbox
                mAppKey = "YOUR_DROPBOX_APP_KEY";
                mAppSecret = "YOUR_DROPBOX_APP_SECRET";
                settings = super.getSharedPreferences("dropbox_shared_pref", Context.MODE_PRIVATE);
                if(mCloudServiceUtil == null){
                    mCloudServiceUtil = new DropBoxUtilityV2();
                }
                break;
            case 2: // OneDrive
                mAppKey = "YOUR_ONEDRIVE_CLIENT_ID";
                mAppSecret = "unused param";
                settings = super.getSharedPreferences("SKYDRIVE_ACCOUNT_INFO", Context.MODE_PRIVATE);
                if(mCloudServiceUtil == null){
                    mCloudServiceUtil = new OneDriveUtility(this, mAppKey);
                }
                break;
            case 3: // Evernote
                mAppKey = "YOUR_EVERNOTE_CONSUMER_KEY";
                mAppSecret = "YOUR_EVERNOTE_CONSUMER_SECRET";
                settings = super.getSharedPreferences("evernote_shared_pref", Context.MODE_PRIVATE);
                if(mCloudServiceUtil == null){
                    mCloudServiceUtil = new EvernoteUtility(this);
                }
                break;
            case 4: // Google Drive
                mAppKey = "unused param";
                mAppSecret = "unused param";
                settings = super.getSharedPreferences(GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS, Context.MODE_PRIVATE);
                if(mCloudServiceUtil == null){
                    mCloudServiceUtil = new GoogleDriveUtility();
                }
                break;
            default:
            {
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return false;
            }
        }

        // Registering this activity routes onGetAccountInfo, onLogout and the error callbacks back
        // here; it is repeated on every call.
        mCloudServiceUtil.setCallback(this);
        if (mCloudServiceUtil.isHasAuthed(mAppKey, mAppSecret, this))
        {
            isLogin = true;
            // settings is non-null here because only the four known ids reach this point; the name
            // falls back to "UNKNOWNNAME" if none was stored.
            mAccountName = settings.getString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME,"UNKNOWNNAME");
        }

        return isLogin;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        super.returnTopActivity(this, false);

        // The rest of onResume runs only when storage permission checks are off or the permission
        // is already held; otherwise the layout is not updated here.
        if (!PermissionUtil.isNeedCheckPermission || PermissionUtil.checkPermissionNoDialog(this, PermissionUtil.getStoragePermissions(), 23)) {
            TheApp.getInstance().initDirsNeedStoragePermission();

            StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudServiceUtil);

            // Dropbox: after runSignIn started the flow and the utility reports success,
            // finishAuthentication must run before getAccountInfo. The progress dialog shown here
            // is dismissed by onGetAccountInfo or onGetAccountInfoFailed.
            if (mCloudServiceId == 1)
            {
                if (isStartAuth && fCloudServiceUtil.isSuccessAuthentication())
                {
                    fCloudServiceUtil.finishAuthentication();
                    mProgressDialog = DialogFactory.createCloudserviceSignInProgressNoCancel(CloudServiceSignInActivity.this);
                    mProgressDialog.show(fm, FMTAG_PROCESSING_DIALOG);
                    fCloudServiceUtil.getAccountInfo();
                    isStartAuth = false;
                }
                updateLayout();
            }
            else if (GoogleOAuth2Util.isOnActivityResultCalledBeforeFinish() && 4 == mCloudServiceId)
            {
                // Google Drive is handled here only when GoogleOAuth2Util reports that
                // onActivityResult already ran. Authorization is checked with filler arguments,
                // and no progress dialog is shown.
                if (isStartAuth && fCloudServiceUtil.isHasAuthed("unused", "unused", this)) {
                    fCloudServiceUtil.getAccountInfo();
                    isStartAuth = false;
                }
                updateLayout();
            }
            else
            {
                // Other services get their sign-in result through onActivityResult, so only the
                // layout is refreshed.
                updateLayout();
            }
        }
    }

    /**
     * Called on every resume and after login or logout changes isLogIn.
     */
    private void updateLayout(){
        if(isLogIn){
            setLogOutLayout();
        }else{
            setLogInLayout();
        }
    }

    /**
     * Shows the account name in the sign-in view, makes it not clickable and exposes the sign-out
     * view.
     */
    private void setLogOutLayout(){
        final TextView fSignIn = Preconditions.checkNotNull(mSignIn);
        final TextView fSignOut = Preconditions.checkNotNull(mSignOut);

        // set log in text view
        fSignIn.setText(mAccountName);
        // set clickable
        fSignIn.setClickable(false);
        // set log in text color
        fSignIn.setTextColor(getResources().getColor(R.color.cmn_e_disable));

        // set log out text view
        // set visibility
        fSignOut.setVisibility(View.VISIBLE);
        // set enable
        fSignOut.setEnabled(true);
        // set listener
        fSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling sign-out stops a second tap from opening another warning; it is
                // re-enabled by the negative or neutral button or by onDismiss.
                fSignOut.setEnabled(false);
                showSignOutCheckDialog();
            }
        });
    }

    /**
     * Hides sign-out and turns the sign-in view into a clickable "log in" entry that starts
     * runSignIn.
     */
    private void setLogInLayout(){
        final TextView fSignIn = Preconditions.checkNotNull(mSignIn);

        // set visibility
        Preconditions.checkNotNull(mSignOut).setVisibility(View.GONE);

        // set log in text
        fSignIn.setText(getString(R.string.CMN_SignIn_LogIn));
        // set enable
        fSignIn.setEnabled(true);
        // set clickable and log in text color
        fSignIn.setClickable(true);
        fSignIn.setTextColor(getResources().getColor(R.color.cmn_e_disable));
        fSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSignIn();
            }
        });
    }

    /**
     * After storage permission is granted, the sign-in that needed it is retried.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        runSignIn();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Denying the permission closes the screen without setting a result here.
        finish();
    }

    /**
     * Starts sign-in: fetches account info directly if the service is already authorized,
     * otherwise starts the service's authentication flow.
     */
    private void runSignIn() {
        // Sign-in is disabled to block repeated taps; it is re-enabled below on network failure,
        // or in onActivityResult when a flow returns.
        Preconditions.checkNotNull(mSignIn).setEnabled(false);

        StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudServiceUtil);

        if(!isNetWorkConnected()){
            Preconditions.checkNotNull(mSignIn).setEnabled(true);
            showNetConntectedError();
            return;
        }

        // Set before both branches so onResume picks up a Dropbox or Google Drive result on
        // return.
        isStartAuth = true;

        if(fCloudServiceUtil.isHasAuthed(mAppKey, mAppSecret, this))
        {
            mProgressDialog = DialogFactory.createCloudserviceSignInProgressNoCancel(CloudServiceSignInActivity.this);
            mProgressDialog.show(fm, FMTAG_PROCESSING_DIALOG);
            fCloudServiceUtil.getAccountInfo();
        }
        else
        {
            // The outcome arrives later through onResume or onActivityResult, not as a return
            // value.
            fCloudServiceUtil.startAuthentication(mAppKey, mAppSecret, this);
        }
    }

    /**
     * Opens the sign-out confirmation; its buttons are handled in onClick under
     * FMTAG_SIGNOUT_WARNING.
     */
    private void showSignOutCheckDialog() {
        mAlertDialog = (AlertDialogFragment) DialogFactory.createCloudServiceSignOutWarning(this, mCloudServiceName);
        mAlertDialog.show(Preconditions.checkNotNull(getSupportFragmentManager()), FMTAG_SIGNOUT_WARNING);
    }

    /**
     * Empties the current service's download and thumbnail folders, keeping the folders
     * themselves. Failures are only logged, so sign-out goes on. An unknown id leaves both folders
     * null and nothing is deleted.
     */
    private void deleteStorageOldFiles()
    {
        File downloadDir = null;
        File thumbDir = null;
        switch(mCloudServiceId){
            case 1:
                downloadDir = TheDir.DropBoxSave.getDir();
                thumbDir = TheDir.DropBoxThumb.getDir();
                break;
            case 2:
                downloadDir = TheDir.OneDriveSave.getDir();
                thumbDir = TheDir.OneDriveThumb.getDir();
                break;
            case 4:
                downloadDir = TheDir.GoogleDriveSave.getDir();
                thumbDir = TheDir.GoogleDriveThumb.getDir();
                break;
            case 3:
                downloadDir = TheDir.EvernoteSave.getDir();
                thumbDir = TheDir.EvernoteThumb.getDir();
                break;
        }
        // The thumbnail folder is cleaned only when the download folder exists.
        if( downloadDir != null && downloadDir.exists() ){
            try {
                FileUtils.cleanDirectory(downloadDir);
            } catch (IOException e) {
                Log.w("ui.cloudservice.cloudservicesigninactivity", String.format("clean download files in folder %s failed", downloadDir.getAbsoluteFile()));
            }
            try {
                FileUtils.cleanDirectory(thumbDir);
            } catch (IOException e) {
                Log.w("ui.cloudservice.cloudservicesigninactivity", String.format("clean cached thumbnails in folder %s failed", thumbDir.getAbsoluteFile()));
            }
        }
    }

    /**
     * Sign-in is re-enabled first so every returning flow unlocks it; a cancelled flow then
     * returns with the layout unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudServiceUtil);
        Preconditions.checkNotNull(mSignIn).setEnabled(true);

        if(resultCode == RESULT_CANCELED){
            return;
        }
        // Request 100: OK fetches account info, 2002 gives the network error title, 2000 is
        // ignored, and any other code shows the provider error. Each error dialog closes the
        // activity when dismissed.
        if(100 == requestCode){
            if(resultCode == RESULT_OK){
                fCloudServiceUtil.getAccountInfo();
            }else if(resultCode == 2002){
                showErroeDialogToSignin(getResources().getString(R.string.CMN_Network_Error_Title),getResources().getString(R.string.CMN_CloudService_Error_Caption));
            }else if(resultCode != 2000)
            {
                showErroeDialogToSignin(getResources().getString(R.string.CMN_Service_Provider_Error_Title),getResources().getString(R.string.CMN_CloudService_Error_Caption));
            }
        }else if(14390 == requestCode){
            // Request 14390 succeeded.
            if(resultCode == RESULT_OK){
                // from the account screen, stay here and fetch the account name in the background
                if(this.mFromActivityName.equals(AccountManagementActivity.class.getSimpleName())){
                    // finishAuthentication and getAccountInfo run on a new thread;
                    // onGetAccountInfo does its UI work through runOnUiThread, so it can be
                    // reached from here.
                    new Thread(
                            new Runnable() {
                                @Override public void run() {
                                    fCloudServiceUtil.finishAuthentication();
                                    fCloudServiceUtil.getAccountInfo();
                                }
                            }
                    ).start();
                }else{
                    // When not opened from the account screen, result code 2 is returned instead
                    // of account details, and the caller must handle it.
                    setResult(2, new Intent());
                    finish();
                }
            }else if(resultCode == 2002){
                showErroeDialogToSignin(getResources().getString(R.string.CMN_Network_Error_Title),getResources().getString(R.string.CMN_Network_Error_Caption));
            }else{
                showErroeDialogToSignin(getResources().getString(R.string.CMN_Service_Provider_Error_Title),getResources().getString(R.string.CMN_CloudService_Error_Caption));
            }
        }else if(30000 == requestCode) {
            // Request 30000: OK completes authentication and fetches account info; 20002 shows the
            // not-Google-service dialog under its own tag; other codes show network or provider
            // errors.
            if(resultCode == RESULT_OK){
                fCloudServiceUtil.finishAuthentication();
                fCloudServiceUtil.getAccountInfo();
            }else if(resultCode == 2002){
                showErroeDialogToSignin(getResources().getString(R.string.CMN_Network_Error_Title),getResources().getString(R.string.CMN_Network_Error_Caption));
            }else if(resultCode == 20002){
                DialogFactory.createNotGoogleServiceDialog(this).show(getSupportFragmentManager(), NOT_GOOGLE_SERVICE_DIALOG_TAG);
            }
            else{
                showErroeDialogToSignin(getResources().getString(R.string.CMN_Service_Provider_Error_Title),getResources().getString(R.string.CMN_CloudService_Error_Caption));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back always reports RESULT_CANCELED, whatever the sign-in state.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Does nothing when no progress dialog is held; the reference is cleared after dismissal so a
     * repeated call is a no-op.
     */
    private void dismissProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.getShowsDialog()){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Differs from showErroeDialogToSignin only by tag: dialogs shown here leave the activity
     * open.
     */
    private void showErrorDialog(String title, String caption) {
        mAlertDialog = DialogFactory.createCloudServiceErrorDialog(this, title, caption);
        mAlertDialog.show(fm, FMTAG_ERROR_DIALOG);

    }

    /**
     * Dialogs shown here finish the activity with RESULT_CANCELED when their button is pressed
     * (see onClick).
     */
    private void showErroeDialogToSignin(String title, String caption) {
        mAlertDialog = DialogFactory.createCloudServiceErrorDialog(this, title, caption);
        mAlertDialog.show(fm, FMTAG_ERROR_TO_SIGN_IN);
    }

    /**
     * Runs on the UI thread so it can be called from whatever thread delivers onLogout.
     */
    private void logoutSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();

                // The account name is blanked; setLogInLayout then replaces the sign-in text
                // anyway.
                mAccountName = "";
                isLogIn =false;
                updateLayout();
            }
        });
    }

    /**
     * Writes false for "showLayoutmode" in "storage_shared_pref" during logout.
     */
    private void removeLayoutMode() {
        SharedPreferences settings = super.getSharedPreferences("storage_shared_pref", Context.MODE_PRIVATE);
        if (settings != null){
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("showLayoutmode", false);
            editor.commit();
        }
    }

    /**
     * Local sign-out: reached from the service's logout, from onClick when the service was not
     * authorized, and from onExceptionFailed code 1156. Google Drive dismisses the progress dialog
     * that onClick showed before calling logout.
     */
    @Override
    public void onLogout()
    {
        if(mCloudServiceId == 4) {
            dismissProgressDialog();
        }

        mIsStorageServiceHasLogout = true;

        StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudServiceUtil);
        fCloudServiceUtil.stopDownload();
        fCloudServiceUtil.stopListDirectory();
        fCloudServiceUtil.stopSearch();
        fCloudServiceUtil.stopUpload();

        // A null name clears the service's whole preferences file, not only the account name.
        storeAccount(null);
        removeLayoutMode();
        logoutSuccess();
    }

    /**
     * Listing, download, thumbnail and search results are ignored because this screen only signs
     * in and out.
     */
    @Override
    public void onListing(List<Entity> dir) { /* Do nothing */ }
    @Override
    public void onListingFailed(Exception e) { /* Do nothing */ }

    @Override
    public void onDownload() { /* Do nothing */ }
    @Override
    public void onDownloadFailed(Exception e) { /* Do nothing */ }
    @Override
    public void onGetThumbnail(File file) { /* Do nothing */ }
    @Override
    public void onGetThumbnailFailed(Exception e) { /* Do nothing */ }

    @Override
    public void onSearch(List<Entity> dirs) { /* Do nothing */ }
    @Override
    public void onSearchFailed(Exception ex) { /* Do nothing */ }

    /**
     * Called on success of getAccountInfo, possibly from the background thread started in
     * onActivityResult, so UI work is posted to the UI thread.
     */
    @Override
    public void onGetAccountInfo(String account)
    {
        final StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudServiceUtil);

        mAccountName = account;
        storeAccount(mAccountName);
        // Login state is taken from the service again rather than assumed true; this also
        // re-registers the callback.
        isLogIn = checkLogInStatus();

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgressDialog();

                // Opened from the account screen: stay and show the signed-in layout. Otherwise
                // return RESULT_OK with the auth flag and account name, then finish.
                if(mFromActivityName.equals(AccountManagementActivity.class.getSimpleName()))
                {
                    updateLayout();
                }
                else
                {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // Every known id stores the same flag; an id outside 1 to 4 leaves
                    // EXTRA_M_AUTH_SUCCESS out of the bundle.
                    switch(mCloudServiceId)
                    {
                        case 1:
                            bundle.putBoolean(EXTRA_M_AUTH_SUCCESS, fCloudServiceUtil.isSuccessAuthentication());
                            break;
                        case 2:
                            bundle.putBoolean(EXTRA_M_AUTH_SUCCESS, fCloudServiceUtil.isSuccessAuthentication());
                            break;
                        case 3:
                            bundle.putBoolean(EXTRA_M_AUTH_SUCCESS, fCloudServiceUtil.isSuccessAuthentication());
                            break;
                        case 4:
                            bundle.putBoolean(EXTRA_M_AUTH_SUCCESS, fCloudServiceUtil.isSuccessAuthentication());
                            break;
                    }
                    bundle.putString("account_name", mAccountName);
                    intent.putExtras(bundle);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Skips all UI when the activity is already finishing. The exception is mapped per service to
     * a message id, and every branch uses the to-sign-in tag, so closing any of these dialogs
     * finishes the activity.
     */
    @Override
    public void onGetAccountInfoFailed(final Exception e)
    {
        if (isFinishing())
        {
            return;
        }

        final int msgId = getMessageErrorMessageId(e, CloudStorageErrorGeneric.API_TYPE.GET_ACCOUNT);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgressDialog();

                String title;
                String caption;
                if(msgId == R.string.CMN_Error_Busy)
                {
                    // Both busy strings take the service name as their argument.
                    title = String.format(getResources().getString(R.string.CMN_Error_Busy), mCloudServiceName);
                    caption = String.format(getResources().getString(R.string.CMN_Error_Busy_Caption), mCloudServiceName);
                    showErroeDialogToSignin(title, caption);
                }else if(msgId == 2131625019){
                    title = getResources().getString(2131625019);
                    caption = getResources().getString(2131625018);
                    showErroeDialogToSignin(title, caption);
                }else if(msgId == R.string.CMN_Network_Error_Title) {
                    title = getResources().getString(R.string.CMN_Network_Error_Title);
                    caption = getResources().getString(R.string.CMN_CloudService_Error_Caption);
                    showErroeDialogToSignin(title, caption);
                }else if(msgId == R.string.CMN_Rate_Limit_Title){
                    // This cast needs the mapping to return CMN_Rate_Limit_Title only for an
                    // EDAMSystemException; the duration fills both placeholders of the title.
                    int mRemainDuration = ((EDAMSystemException)e).getRateLimitDuration();
                    title = String.format(getResources().getString(R.string.CMN_Rate_Limit_Title), "" + mRemainDuration, "" + mRemainDuration);
                    caption = getResources().getString(R.string.CMN_Rate_Limit_Caption);
                    showErroeDialogToSignin(title, caption);
                }else{
                    title = getResources().getString(R.string.CMN_Service_Provider_Error_Title);
                    caption = getResources().getString(R.string.CMN_CloudService_Error_Caption);
                    showErroeDialogToSignin(title, caption);
                }
            }
        });
    }

    /**
     * Writes the account name for the current service, or clears its preferences when name is
     * null; an unknown id writes nothing.
     */
    private void storeAccount(String name)
    {
        SharedPreferences settings = null;

        switch(mCloudServiceId)
        {
            case 1:
                settings = super.getSharedPreferences("dropbox_shared_pref", Context.MODE_PRIVATE);
                break;
            case 2:
                settings = super.getSharedPreferences("SKYDRIVE_ACCOUNT_INFO", Context.MODE_PRIVATE);
                break;
            case 3:
                settings = super.getSharedPreferences("evernote_shared_pref", Context.MODE_PRIVATE);
                break;
            case 4:
                settings = super.getSharedPreferences(GoogleOAuthActivity.GOOGLEDRIVE_SHRED_PREFS, Context.MODE_PRIVATE);
                break;
        }

        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(name != null)
            {
                editor.putString(BrStorageServiceGeneric.SHARED_PREF_ACCOUNT_NAME, name);
                // commit writes synchronously, so the checkLogInStatus call right after
                // storeAccount in onGetAccountInfo reads the new value.
                editor.commit();
            }
            else
            {
                // log out
                editor.clear();
                editor.commit();
            }
        }
    }

    /**
     * Delegates to the per-service mapper; an unknown id keeps the generic provider error title.
     */
    private int getMessageErrorMessageId(Exception e, CloudStorageErrorGeneric.API_TYPE apiType)
    {
        int mErrorMessageId = R.string.CMN_Service_Provider_Error_Title;

        switch(mCloudServiceId){
            case 1:
                mErrorMessageId = CloudStorageErrorGeneric.getDropboxErrorMessageId(e, apiType);
                break;
            case 2:
                mErrorMessageId = CloudStorageErrorGeneric.getOneDriveErrorMessageId(e, apiType);
                break;
            case 3:
                mErrorMessageId = CloudStorageErrorGeneric.getEvernoteErrorMessageId(e, apiType);
                break;
            case 4:
                mErrorMessageId = CloudStorageErrorGeneric.getGoogleDriveErrorMessageId(e, apiType);
                break;
        }

        return mErrorMessageId;
    }

    /**
     * Handles error codes from the service: 98 shows a provider error and leaves any progress
     * dialog open, 96 dismisses it first, 1156 shows a capacity error and signs out locally, and
     * other codes are ignored. These dialogs use FMTAG_ERROR_DIALOG, so the activity stays open.
     */
    @Override
    public void onExceptionFailed(int errCode)
    {
        String mErrorTitle;
        String mErrorCaption;
        if(98 == errCode)
        {
            mErrorTitle = getResources().getString(R.string.CMN_Service_Provider_Error_Title);
            mErrorCaption = getResources().getString(R.string.CMN_CloudService_Error_Caption);
            showErrorDialog(mErrorTitle, mErrorCaption);
        }else if(96 == errCode)
        {
            dismissProgressDialog();
            mErrorTitle = getResources().getString(R.string.CMN_Service_Provider_Error_Title);
            mErrorCaption = getResources().getString(R.string.CMN_CloudService_Error_Caption);
            showErrorDialog(mErrorTitle, mErrorCaption);
        }else if(1156 == errCode)
        {
            mErrorTitle = getResources().getString(2131624036);
            // The string read above is inserted into the capacity title format.
            String mTitleNoTile = String.format(getResources().getString(R.string.QUOTA_Error_capacity_title), mErrorTitle);
            String mErrorMsg = getResources().getString(R.string.QUOTA_Error_capacity_desc);

            showErrorDialog(mTitleNoTile, mErrorMsg);
            // Only local state is cleared here; the service's logout is not called.
            onLogout();
        }
    }

    /**
     * False when there is no ConnectivityManager or no active network; otherwise reports whether
     * the active network is available.
     */
    private boolean isNetWorkConnected() {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }

        return networkInfo.isAvailable();
    }

    private void showNetConntectedError() {
        String mErrorTitle = getResources().getString(R.string.CMN_Network_Error_Title);
        String mErrorCaption = getResources().getString(R.string.CMN_Network_Error_Caption);

        showErrorDialog(mErrorTitle, mErrorCaption);
    }

    /**
     * Buttons are routed by the tag the dialog was shown with.
     */
    @Override
    public void onClick(AlertDialogFragment dialog, int which) {

        StorageServiceIfc fCloudServiceUtil = Preconditions.checkNotNull(mCloudServiceUtil);

        String tag = dialog.getTag();
        if (FMTAG_ERROR_DIALOG.equals(tag)) {
            /* do nothing */
        } else if (FMTAG_ERROR_TO_SIGN_IN.equals(tag)){
            Preconditions.checkNotNull(mLayoutView).setVisibility(View.VISIBLE);
            Preconditions.checkNotNull(mAlertDialog).dismiss();
            mAlertDialog = null;
            setResult(RESULT_CANCELED, new Intent());
            finish();

        } else if (FMTAG_SIGNOUT_WARNING.equals(tag)) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Preconditions.checkNotNull(mSignOut).setEnabled(true);
                    break;
                // Cached files are deleted before logout is requested. If the service holds an
                // authorization, its logout is expected to call back onLogout; otherwise onLogout
                // runs directly so local state is still cleared.
                case DialogInterface.BUTTON_POSITIVE:
                    deleteStorageOldFiles();
                    if (fCloudServiceUtil.isHasAuthed(mAppKey, mAppSecret, this)) {
                        if (mCloudServiceId == 4) {
                            mProgressDialog = DialogFactory.createCloudserviceSignInProgressNoCancel(CloudServiceSignInActivity.this);
                            mProgressDialog.show(fm, FMTAG_PROCESSING_DIALOG);
                        }
                        fCloudServiceUtil.logout(this);
                    } else {
                        onLogout();
                    }
                    break;
                // Any other button re-enables sign-out as the negative one does.
                default: // NEUTRAL BUTTON
                    Preconditions.checkNotNull(mSignOut).setEnabled(true);
                    break;
            }
        }
    }

    /**
     * If the sign-out warning closes with sign-out still disabled, such as after the positive
     * button, it is re-enabled here; setLogInLayout hides it again once logout completes.
     */
    @Override
    public void onDismiss(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        TextView fSignOut = Preconditions.checkNotNull(mSignOut);

        if (FMTAG_SIGNOUT_WARNING.equals(tag) && !fSignOut.isEnabled()) {
            fSignOut.setEnabled(true);

        }
    }
}

/*
 * Runs the home screen: it gates startup on storage permission, shows the default device and its
 * function buttons, and checks for firmware updates, sometimes after a teaser page. A device
 * picked through onActivityResult or onSelectedDevice posts a DeviceChangedTask, which swaps the
 * current device in the background while a supply check runs, then rebuilds the screen and shows a
 * device-changed dialog. Closing that dialog leads into the same teaser and firmware flow that
 * startup uses. Firmware results are persisted in a shared FirmVersionUpdateInfo. Dialog callbacks
 * are routed by fragment tag, and onPause sets a flag that suppresses the firmware dialog until
 * the next onResume.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.top;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.obvovan.mfc.brprint_usb.PermissionUtil;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateInfo;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateUtil;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.MapPrintAppInfo;
import com.obvovan.mfc.brprint_usb.generic.NengaAppInfo;
import com.obvovan.mfc.brprint_usb.generic.OtherAppGenericInfo;
import com.obvovan.mfc.brprint_usb.generic.PluginAppGenericInfo;
import com.obvovan.mfc.brprint_usb.generic.PluginAppInfo;
import com.obvovan.mfc.brprint_usb.generic.SFLInfo;
import com.obvovan.mfc.brprint_usb.generic.SFLInfoUtil;
import com.obvovan.mfc.brprint_usb.generic.SupportCenterAppInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.PredicateNonNull;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PluginGenericFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.ScanFunc;
import com.obvovan.mfc.brprint_usb.v2.plugin.PluginPackageInfo;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyCallback;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyCheckerTask;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ActivityBase;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BasUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.BocUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.base.ServiceRegistrationInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.finddevice.FinddeviceMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.mib.MibAdjustThread;
import com.obvovan.mfc.brprint_usb.v2.ui.mib.MibExecuteCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.mib.MibQueryThread;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.BocTopBanner;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopDeviceButton;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.AlertDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DeviceChangedDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.GuidanceCommonDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.TeaserPageDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.SettingUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.status.FirmwareUpdateActivity;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.firmupdate.CheckException;
import com.obvovan.mfc.firmupdate.FirmVersionInfo;
import com.obvovan.mfc.firmupdate.MibCheckCallbackIfc;
import com.obvovan.mfc.firmupdate.MibCheckException;
import com.obvovan.mfc.firmupdate.NewVersionInfo;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.sdk.bluetooth.PJSeriesConnector;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.sdk.network.NetworkDelayConnector;
import com.obvovan.sdk.network.PJSeriesNetConnector;
import com.obvovan.sdk.usb.UsbConnector;
import com.cardinalsolutions.android.arch.autowire.AndroidLayout;
import com.cardinalsolutions.android.arch.autowire.AndroidView;
import com.cardinalsolutions.android.arch.autowire.SaveInstance;
import com.google.common.base.Predicate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@AndroidLayout(R.layout.activity_top_new)
public class TopActivity extends ActivityBase implements SupplyCallback,
		AlertDialogFragment.OnClickListener, AlertDialogFragment.OnDismissListener,
		DeviceChangedDialogFragment.OnClickListener, GuidanceCommonDialogFragment.OnClickListener {

	/**
	 * Holds the activity itself so anonymous listeners and the inner task can pass it to dialogs
	 * and functions without qualifying TopActivity.this.
	 */
	private Context context = this;
	/**
	 * Set by getConnector or onSelectedDevice and read by DeviceChangedTask in its constructor and
	 * in doInBackground; it must be non-null before a task is created, or checkNotNull throws
	 * there.
	 */
	private IConnector connector;

	@AndroidView(R.id.device_select_button)
	private TopDeviceButton      deviceButton       = null;
	@AndroidView(R.id.pager)
	private ViewPager            pagerView          = null;
	@AndroidView(R.id.pager_indicator)
	private TopPagerIndicator pagerIndicator     = null;
	private List<OtherAppGenericInfo> mOtherAppItem     = new ArrayList<>();
	/**
	 * Not required, so the banner may be absent from the layout; updateBocBanner returns early
	 * when it is null.
	 */
	@AndroidView(value = R.id.boc_top_banner, required = false)
	private BocTopBanner         bocTopBanner;

	@AndroidView(R.id.Print)
	private TopFuncButton     printFuncButton;
	@AndroidView(R.id.Scan)
	private TopFuncButton     scanFuncButton;
	@AndroidView(R.id.info_notice_button)
	private ImageButton infoNoticeButton;
	/**
	 * Spacer between the print and scan buttons; updateButtons shows it only when at least two of
	 * them are visible.
	 */
	@AndroidView(R.id.view_gray_function_button1)
	private View funcButtonMargin1;

	/**
	 * The most recent DeviceChangedTask. onResume skips updateButtons while it is RUNNING, and
	 * taskCancel cancels it and clears the reference on back.
	 */
	public AsyncTaskWithTPE<?, ?, ?> task               = null;
	/**
	 * Static, so the last click time is shared by every instance and survives recreation; only
	 * isFastDoubleClick reads and writes it.
	 */
	private static long  mLastClickTime;
	private final FragmentManager fragmentManager = Preconditions.checkNotNull(getSupportFragmentManager(), "getSupportFragmentManager()");
	/**
	 * Device type string from the picker; it stays "UnknownDevice" until getConnector or
	 * onSelectedDevice overwrites it, and doInBackground passes it to setCurrentDevice.
	 */
	private String type = Preconditions.checkNotNull("UnknownDevice");
	/**
	 * Default device captured in onClickDevice before the picker opens; if it was a NoDevice,
	 * doInBackground applies default settings to the newly chosen device.
	 */
	DeviceBase     prevDevice         = null;
	private Bitmap                iconBitmap;
	/**
	 * Kept because startTopActivity may run later from onPermissionGranted and still has to know
	 * whether this is a fresh start (null) or a restore.
	 */
	private Bundle                savedInstanceState;
	private AlertDialogFragment deviceChangeFromShareDialog    = null;
	private DeviceChangedDialogFragment deviceChangeDialog = null;

	/**
	 * Per-resume flag: true forces updateButtons to install a new pager adapter instead of
	 * refreshing the old one; runOnResume resets it to false after use.
	 */
	private boolean               isDeviceHaschanged    = false;
	/**
	 * True until the first runOnResume, so the first resume always rebuilds the pager adapter.
	 */
	private boolean               isFirstTimeStarted    = true;

    /**
     * Order matters: the restore guard runs first, then the orientation lock, then the permission
     * gate; startTopActivity runs here only when no permission prompt is pending.
     */
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning here leaves the screen without any of the setup below; see
		// shouldBlockOnCreateProcess for when that happens.
		if (shouldBlockOnCreateProcess(savedInstanceState)){
			return;
		}

		// Phones are locked to portrait; tablets keep free rotation.
		if(!getResources().getBoolean(R.bool.is_tablet_device)) {
			setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
		}

		this.savedInstanceState = savedInstanceState;
		// When checking is off, or the check returns true, setup continues at once; otherwise the
		// result comes back through onPermissionGranted or onPermissionDenied.
		if(!PermissionUtil.isNeedCheckPermission ||
				PermissionUtil.checkPermissionWithDialog(this,
						PermissionUtil.getStoragePermissions(),
						23,
						2003)){
			TheApp.getInstance().initDirsNeedStoragePermission();
			startTopActivity();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the current application UUID so that shouldBlockOnCreateProcess can tell on
		// recreation whether the saved state came from this same application instance.
		if (outState != null ){
			outState.putString("key_uuid", TheApp.THEAPP_UUID);
		}
	}

	/**
	 * Blocks only when restoring: the saved UUID must differ from TheApp.THEAPP_UUID and the app
	 * must not be ready. For example, saved "A" and current "B" with the app not ready gives true;
	 * a missing key reads as "" and is compared the same way; a fresh start (null bundle) never
	 * blocks.
	 */
	private boolean shouldBlockOnCreateProcess(Bundle savedInstanceState){
		if (savedInstanceState != null) {
			String GUID = savedInstanceState.getString("key_uuid", "");
			if (!TheApp.THEAPP_UUID.equals(GUID) && !TheApp.getInstance().isReady()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Same steps as the granted path in onCreate; the request code is not examined.
	 */
	@Override
	public void onPermissionGranted(int requestCode) {
		TheApp.getInstance().initDirsNeedStoragePermission();
		startTopActivity();
	}

	@Override
	public void onPermissionDenied(int requestCode) {
		// The dialog tag matters: onClick(AlertDialogFragment) finishes the activity for
		// "dialog_permission_no_storage".
		DialogFactory.createNoStoragePermissionDialog(getBaseContext()).show(getSupportFragmentManager(),
				"dialog_permission_no_storage");
	}

    /**
     * Enables UI polling and rebuilds the companion-app list before anything reads mOtherAppItem.
     * It offers device selection only on a fresh start with no device. When the device came from a
     * share, it skips checkCurrentDevice, because runOnResume shows the share dialog and its
     * onDismiss runs that flow instead.
     */
    private void startTopActivity() {
		super.setEnableUiPolling(true);
		setAppInfoList();

		TheApp app = super.getApplicationContext();
		DeviceBase device = app.getDeviceList().getDefault();
		if (device instanceof NoDevice && savedInstanceState == null) {
			showSelectDeviceDialog(this, fragmentManager, "dialog_selectdevice_or_later_oncreate");
		}
		if (!app.isDeviceChangedFromShare()) {
			checkCurrentDevice(app, device);
		}
		BfirstLogUtils.setLogDeviceInfo(device);
    }

	/**
	 * On a valid Android version with a supported device type, a teaser page may be shown first,
	 * and the firmware check then waits until the teaser closes. When the API call has not
	 * completed, the firmware check runs at once and CallBasApiOnlyOnceTask is started with the
	 * friendly name. Every other case goes straight to the firmware check.
	 */
	private void checkCurrentDevice(final TheApp app, final DeviceBase device) {
		if (BocUtil.isValidAndroidVersion()
				&& BocUtil.isSupportDeviceType(app, device)){
			// Stays false when the country is neither US nor UK, or when no teaser is shown, so
			// the firmware check below still runs exactly once.
			boolean shownTeaser = false;
			if (isCallBasApiCompleted()){
				BasUtil.copyRegistrationInfo(this);

				if (BocUtil.isUSCountry()){
					shownTeaser = BocUtil.showTeaserPageIfCan(this,
							"com.obvovan.printerproplus", getSupportFragmentManager(),
							TeaserPageDialogFragment.Style.TwoButtons,
							((WifiDevice)device).getMibvalBrMySoraClientStatus(),
							new TeaserPageDialogFragment.OnDismissListener() {
								@Override
								public void onDismiss() {
									checkFirmVerUpdateInfo(device, app);
								}
							});
				}else if (BocUtil.isUKCountry()){
					shownTeaser = BocUtil.showTeaserPageIfCan(this,
							"com.obvovan.mysupplies", getSupportFragmentManager(),
							TeaserPageDialogFragment.Style.TwoButtons,
							((WifiDevice)device).getMibvalBrMySoraClientStatus(),
							new TeaserPageDialogFragment.OnDismissListener() {
								@Override
								public void onDismiss() {
									checkFirmVerUpdateInfo(device, app);
								}
							});
				}
				if (!shownTeaser){
					checkFirmVerUpdateInfo(device, app);
				}

			}else{
				checkFirmVerUpdateInfo(device, app);
				new CallBasApiOnlyOnceTask(this, device.getFriendlyName()).execute();
			}
		}else{
			checkFirmVerUpdateInfo(device, app);
		}
	}

	/**
	 * Completion requires both stored flags; if either is missing, checkCurrentDevice takes the
	 * branch that starts the API task.
	 */
	private boolean isCallBasApiCompleted(){
		if (!BasUtil.getCallBasApiCompleted(this)){
			return false;
		}
		if (!BasUtil.getCallBasApiCompletedBySupportedCountry(this)){
			return false;
		}
		return true;
	}

	/**
	 * Shared by both firmware callbacks and by the firmware dialog's positive button; each of them
	 * checks it for null before use.
	 */
	private FirmVersionUpdateInfo mFirmVersionUpdateInfo;
	/**
	 * Acts only for a WifiDevice whose select type is "WiFiDevice" and only while settings are
	 * shown. When online, it goes to the server if the device was never checked or a week has
	 * passed since the last check, and otherwise reads the device's version only. When offline, it
	 * always reads the device's version only.
	 */
	private void checkFirmVerUpdateInfo(final DeviceBase device, final TheApp app){
		if (device instanceof WifiDevice) {
			WifiDevice wifi = (WifiDevice) device;
			if (!"WiFiDevice".equals(wifi.getSelectPrinterType())) {
				return;
			}

			//if settings is not show (settings is gone), donot check firmware version
			if (!app.isSettingFuncShow()) {
				return;
			}

			// Assigned before the load so the field still holds a fresh object if the load throws
			// FileNotFoundException and the empty catch skips the assignment.
			mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();

			try {
				mFirmVersionUpdateInfo = SaveLoadUtility.loadFirmVerUpdateInfo();
			} catch (FileNotFoundException e) {
			}

			if (mFirmVersionUpdateInfo == null) {
				mFirmVersionUpdateInfo = new FirmVersionUpdateInfo();
			}

			long currentCheckTime = System.currentTimeMillis();
			if (InetUtil.isNetWorkConnected(this)) {
				if (mFirmVersionUpdateInfo.isCurrentDeviceFirmVerChecked()) {
					// For example, if the last check was eight days before currentCheckTime the
					// server is queried; if it was two days before, only the device version is
					// read.
					if (FirmVersionUpdateUtil.hasTimeThroughOneWeek(currentCheckTime, mFirmVersionUpdateInfo.getLastCheckVersionTime())) {
						checkFirmVerUpdateFromServer(wifi);
					} else {
						checkFirmVerUpdateFromMIBOnly(wifi);
					}
				} else {
					checkFirmVerUpdateFromServer(wifi);
				}
			} else {
				checkFirmVerUpdateFromMIBOnly(wifi);
			}
		}
	}

	private GuidanceCommonDialogFragment mFirmUpdateDialog;
	private boolean shouldFirmUpdateDialogNotShow = false;
	/**
	 * new Handler() binds to the calling thread's looper, so the callbacks are delivered on that
	 * thread.
	 */
	private void checkFirmVerUpdateFromServer(final DeviceBase device){
		new FirmVersionUpdateUtil().checkFirmVerUpdateInfoFromServer(device
				, new Handler()
				, new FirmVersionUpdateUtil.CheckFirmVersionCallbackIfc() {

					@Override
					public void onCheckResultSuccess(boolean hasUpdate, NewVersionInfo latestFirmVerMyInfo, FirmVersionInfo mibCheckFirmVerInfo) {

						// Nothing is saved when the activity is finishing or the shared info is
						// missing.
						if (isFinishing() || mFirmVersionUpdateInfo == null) {
							return;
						}

						SharedPreferences prefs = null;
						// True between onPause and the next onResume; the dialog is then skipped,
						// but the results below are still saved.
						if (!shouldFirmUpdateDialogNotShow) { // onPause function is not execute before this function

							prefs = getSharedPreferences(
									"shared_prefs_firmware", MODE_PRIVATE);

							// A missing preference counts as switched on.
							boolean isSettingSwitchOn = true;

							if (prefs != null) {
								isSettingSwitchOn = prefs.getBoolean("shared_prefs_firmware_key", true);
							}

							// The dialog appears only when an update exists and the stored info
							// has not yet recorded showing it; that mark is saved below, so the
							// top screen does not repeat the dialog for the same stored info.
							if (hasUpdate && !mFirmVersionUpdateInfo.isHasFirmUpdateDialogOnTopAlreadyShows()) {
								// if there is a firmware update and the dialog has not been shown on the top screen yet

								if (isSettingSwitchOn) {
									// Any dialog already showing is replaced, so at most one
									// firmware dialog is open at a time.
									if (mFirmUpdateDialog != null) {
										mFirmUpdateDialog.dismissAllowingStateLoss();
										mFirmUpdateDialog = null;
									}
									mFirmUpdateDialog = DialogFactory.createFirmwareUpdateDialog(context, TopActivity.this);
									// Not cancelable, so only its buttons close it; they are
									// handled in onClick(GuidanceCommonDialogFragment).
									mFirmUpdateDialog.setCancelable(false);
									mFirmUpdateDialog.show(fragmentManager, "firm_update_dialog");
									mFirmVersionUpdateInfo.setHasFirmUpdateDialogOnTopAlreadyShows(true);
								}
							}
						}
						// All results are stored with the current time, which starts the one-week
						// window tested in checkFirmVerUpdateInfo.
						mFirmVersionUpdateInfo.setFirmVersionHasUpdate(hasUpdate);
						mFirmVersionUpdateInfo.setCurrentDeviceFirmVerChecked(true);
						mFirmVersionUpdateInfo.setFirmversionInfo(mibCheckFirmVerInfo);
						mFirmVersionUpdateInfo.setNewVersionInfo(latestFirmVerMyInfo);
						mFirmVersionUpdateInfo.setLastCheckVersionTime(System.currentTimeMillis());
						SaveLoadUtility.save(mFirmVersionUpdateInfo);
					}

					// A failed server check leaves the stored info unchanged, so the next start
					// repeats the same decision.
					@Override
					public void onCheckResultFailure(CheckException e) {

					}
				});
	}

	/**
	 * Compares the version the device reports with the stored version to decide whether a
	 * previously found update is still pending, and always stores the newly read version.
	 */
	private void checkFirmVerUpdateFromMIBOnly(final DeviceBase device){
		new FirmVersionUpdateUtil().checkFirmVerInfoFromMIB(device, new Handler(), new MibCheckCallbackIfc() {
			@Override
			public void onMibCheckResultSuccess(FirmVersionInfo newFirmver) {

				if (isFinishing() || mFirmVersionUpdateInfo==null) {
					return;
				}
				FirmVersionInfo oldFirmInfo = mFirmVersionUpdateInfo.getFirmversionInfo();

				SharedPreferences prefs = getSharedPreferences("shared_prefs_firmware", MODE_PRIVATE);

				boolean isSettingSwitchOn = true;
				if (prefs != null) {
					isSettingSwitchOn = prefs.getBoolean("shared_prefs_firmware_key", true);
				}

				// With the version unchanged and the switch on, the pending update is shown once
				// under the same rules as the server path. If the device reports a different
				// version, the stored update flag is cleared. When the switch is off and the
				// version is unchanged, the flag is kept.
				if (mFirmVersionUpdateInfo.isFirmVersionHasUpdate() && oldFirmInfo.equalsVersion(newFirmver) && isSettingSwitchOn){
					if (!shouldFirmUpdateDialogNotShow && !mFirmVersionUpdateInfo.isHasFirmUpdateDialogOnTopAlreadyShows()){
						if (mFirmUpdateDialog != null) {
							mFirmUpdateDialog.dismissAllowingStateLoss();
							mFirmUpdateDialog = null;
						}
						mFirmUpdateDialog = DialogFactory.createFirmwareUpdateDialog(context, TopActivity.this);
						mFirmUpdateDialog.setCancelable(false);
						mFirmUpdateDialog.show(fragmentManager, "firm_update_dialog");
						mFirmVersionUpdateInfo.setHasFirmUpdateDialogOnTopAlreadyShows(true);
					}
				} else if (mFirmVersionUpdateInfo.isFirmVersionHasUpdate() && !oldFirmInfo.equalsVersion(newFirmver)){
					mFirmVersionUpdateInfo.setFirmVersionHasUpdate(false);
				}
				mFirmVersionUpdateInfo.setFirmversionInfo(newFirmver);
				SaveLoadUtility.save(mFirmVersionUpdateInfo);
			}

			@Override
			public void onMibCheckResultFailure(MibCheckException e) {

			}
		});
	}

	/**
	 * Shows the lit icon when isNoticeTime finds a pending notice. Otherwise it realigns each
	 * app's yearly notice preference before showing the unlit icon.
	 */
	public void initNoticeTitle() {
		ImageButton noticeButton = Preconditions.checkNotNull(infoNoticeButton);
		if (isNoticeTime()) {
			noticeButton.setImageResource(R.drawable.action_button);
		} else {
			setAppNoticePre();
			noticeButton.setImageResource(R.drawable.action_button_off);
		}
	}

	/**
	 * Per app and per current year, the stored preference is set to whether the app is now in its
	 * notice period; preferences that already match are left alone.
	 */
	private void setAppNoticePre() {
		final Calendar cal = Calendar.getInstance();
		final int year = cal.get(Calendar.YEAR);
		for (OtherAppGenericInfo appinfo : Preconditions.checkNotNull(mOtherAppItem)) {
			if (!appinfo.isShowTimeofNotice() && appinfo.getNoticePreference(this, year)) {
				appinfo.setNoticePreference(false, this, year);
			} else if (appinfo.isShowTimeofNotice() && !appinfo.getNoticePreference(this, year)) {
				appinfo.setNoticePreference(true, this, year);
			}
		}
	}

	/**
	 * Rebuilds mOtherAppItem from scratch in this order: plugin, support center, nenga and map
	 * print entries, then valid plugin packages. Each needs its API level, a supported region and
	 * a supported device; calling it again never leaves duplicates because the list is cleared
	 * first.
	 */
	private void setAppInfoList() {
		Preconditions.checkNotNull(mOtherAppItem).clear();

		final PluginAppInfo pluginAppInfo = PluginAppInfo.create(this);
		// Strictly greater than KITKAT, so API 19 itself is excluded here, while plugin packages
		// below accept API 19.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Preconditions.checkNotNull(pluginAppInfo).isSupportRegion() &&
				!Preconditions.checkNotNull(pluginAppInfo).isNotSupportDevice()) {
			Preconditions.checkNotNull(mOtherAppItem).add(pluginAppInfo);
		}

		final SupportCenterAppInfo supportCenterAppInfo = SupportCenterAppInfo.create(this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && Preconditions.checkNotNull(supportCenterAppInfo).isSupportRegion() &&
				!Preconditions.checkNotNull(supportCenterAppInfo).isNotSupportDevice()) {
			Preconditions.checkNotNull(mOtherAppItem).add(supportCenterAppInfo);
		}

		final NengaAppInfo nengaAppInfo = NengaAppInfo.creat(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Preconditions.checkNotNull(nengaAppInfo).isSupportRegion() &&
				!Preconditions.checkNotNull(nengaAppInfo).isNotSupportDevice()) {
			Preconditions.checkNotNull(mOtherAppItem).add(nengaAppInfo);
		}

		final MapPrintAppInfo mapPrintAppInfo = MapPrintAppInfo.create(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Preconditions.checkNotNull(mapPrintAppInfo).isSupportRegion() &&
				!Preconditions.checkNotNull(mapPrintAppInfo).isNotSupportDevice()) {
			Preconditions.checkNotNull(mOtherAppItem).add(mapPrintAppInfo);
		}

		// Invalid packages are skipped before any info object is created for them.
		List<PluginPackageInfo> pkglist = TheApp.getInstance().getPluginInfo().getPackages();
		for (PluginPackageInfo info : pkglist) {
			if (!info.isValid()) {
				continue;
			}
			final PluginAppGenericInfo appinfo = PluginAppGenericInfo.create(info);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Preconditions.checkNotNull(appinfo).isSupportRegion() &&
					!Preconditions.checkNotNull(appinfo).isNotSupportDevice()) {
				Preconditions.checkNotNull(mOtherAppItem).add(appinfo);
			}
		}
	}

	/**
	 * Counts the apps that are in their notice period, not installed, not yet noticed this year
	 * and in a supported region. For US and UK it skips that country's companion app, which has
	 * its own banner. As a side effect it initialises the notice preference of every app whose
	 * preference is false.
	 */
	private boolean isNoticeTime() {
		PackageManager pm = getPackageManager();
		final List<OtherAppGenericInfo> appinfolist = Preconditions.checkNotNull(mOtherAppItem);
		List<OtherAppGenericInfo> noticelist = new ArrayList<>();

		for (final OtherAppGenericInfo info : appinfolist) {
			if (BocUtil.isUSCountry()) {
				if ("com.obvovan.printerproplus".equalsIgnoreCase(Preconditions.checkNotNull(info).mPackageName)){
					continue;
				}
			} else if (BocUtil.isUKCountry() && "com.obvovan.mysupplies".equalsIgnoreCase(Preconditions.checkNotNull(info).mPackageName)){
				continue;
			}
			final OtherAppGenericInfo appInfo = Preconditions.checkNotNull(info);
			final boolean isShowTimeofNotice  = appInfo.isShowTimeofNotice();
			final boolean isInstallBrotherApp = appInfo.isInstallBrotherApp(pm);
			final boolean isShowNoticePre     = appInfo.getNoticePreference(this, Calendar.getInstance().get(Calendar.YEAR));
			if (!isShowNoticePre) {
				appInfo.initNoticePreference(this);
			}
			final boolean isSupportRegion = appInfo.isSupportRegion();
			if (isShowTimeofNotice &&
					!isInstallBrotherApp &&
					!isShowNoticePre &&
					isSupportRegion) {
				noticelist.add(info);
			}
		}
		// True as soon as at least one app qualifies.
		return !noticelist.isEmpty();
	}

	/**
	 * Cancels the running task, goes back and saves the settings.
	 */
	@Override
	public void onBackPressed() {
		this.taskCancel();
		super.onBackPressed();
        super.getApplicationContext().saveSettings();
	}

	/**
	 * task cancel
	 */
	private void taskCancel() {
		// Cleared even when no task was running, so the next onResume is free to rebuild the
		// buttons.
		if (task != null) {
			task.cancel(true);
		}
		task = null;
	}

    /**
     * The notice icon is refreshed on every resume; the remaining refresh waits until the
     * application is ready.
     */
    protected void onResume() {
        super.onResume();

        if (this.isFinishing()) {
            return;
        }

		this.initNoticeTitle();

		TheApp application = super.getApplicationContext();
		if (application.isReady()) {
			runOnResume(application);
		}
	}

	/**
	 * The application's state is checked again through TheApp.getInstance, and the activity
	 * finishes if it is not ready, before any device or function data is touched.
	 */
	private void runOnResume(final TheApp application) {
		TheApp app = TheApp.getInstance();
		if (!app.isReady()) {
			// When MFCPrintApp was killed by OS, TheApp is reset.
			// If this activity keeps alive, TopActivity must finish
			// and MfcPrintApp is restarted.
			this.finish();
			return;
		}

        final FuncList funcList = application.getFuncList();

		final DeviceBase device = application.getDeviceList().getDefault();

		// The country-change check runs only for supported device types, but the banner is always
		// updated so that it can hide itself for unsupported ones.
		if (BocUtil.isValidAndroidVersion()){
			if (BocUtil.isSupportDeviceType(application, device)){
				BasUtil.checkCountryNameChanged(this);
			}

			updateBocBanner(application, device);
		}

		// Functions are resumed before the buttons are rebuilt from their visibility.
		funcList.onResume(this);

        Preconditions.checkNotNull(deviceButton, "this.deviceButton").setDevice(application.getDeviceList().getDefault());
		// Re-allows the firmware dialog that onPause suppressed.
		shouldFirmUpdateDialogNotShow = false;

		boolean isDeviceChangedFromShare = application.isDeviceChangedFromShare();

		// The first resume and a shared-device change both force a new pager adapter; other
		// resumes only refresh the existing one.
		if (isFirstTimeStarted || isDeviceChangedFromShare){
			isDeviceHaschanged = true;
			isFirstTimeStarted = false;
		}

		// Skipped while a DeviceChangedTask runs, because its onPostExecute calls
		// updateButtons(true) itself.
		if (this.task == null || this.task.getStatus().equals(AsyncTaskWithTPE.Status.RUNNING) == false) {
			this.updateButtons(isDeviceHaschanged);
		}

		isDeviceHaschanged = false;

		// The share flag is cleared before the dialog opens so a later resume does not show it
		// again; closing the dialog runs onDismiss, which starts the teaser and firmware flow that
		// startTopActivity skipped.
		if(isDeviceChangedFromShare){
			application.setDeviceChangedFromShare(false);
			deviceChangeFromShareDialog = DialogFactory.createChangePrinterFromShare(context);
			deviceChangeFromShareDialog.show(fragmentManager, "dialog_change_device_share");
		}
	}

	/**
	 * The view is not used, so dialogs call this with null; request code 0 is what
	 * onActivityResult matches.
	 */
	public void onClickDevice(View v) {
		prevDevice = super.getApplicationContext().getDeviceList().getDefault();
		startActivityForResult(new Intent(this, FinddeviceMainActivity.class), 0);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 0 belongs to the device picker; cancellation keeps the current device
        // untouched.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

			String deviceType = (data!= null) ? data.getStringExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE): "UnknownDevice";
			// Sets connector and type from the extras before the task below is created, because
			// the task's constructor reads the connector.
			getConnector( requestCode, resultCode, data );
			iconBitmap = (data != null) ? (Bitmap) data.getParcelableExtra(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_ICON) : null;
            // The task is posted so that it starts after this callback returns; an "UnknownDevice"
            // result starts nothing.
            if (resultCode == Activity.RESULT_OK && !deviceType.equals("UnknownDevice") ) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						task = new DeviceChangedTask().execute();
					}
				});
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * Alternative entry point that receives an already built connector instead of Intent extras,
	 * then starts the same posted DeviceChangedTask.
	 */
	public void onSelectedDevice(IConnector connector, Bitmap icon, String deviceType) {
		this.connector = connector;
		this.iconBitmap = icon;
		this.type = deviceType;
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				task = new DeviceChangedTask().execute();
			}
		});
	}

	/**
	 * Maps the picker's type string to the matching connector class; "WiFiDevice" and
	 * "WiFiDirectDevice" share NetworkConnector. An unlisted type updates type but leaves the
	 * previous connector in place, and a missing device extra makes checkNotNull throw.
	 */
	public void getConnector(int requestCode, int resultCode, final Intent data) {
		if ((resultCode == android.app.Activity.RESULT_OK) && (data != null)) {
			final Bundle extras = data.getExtras();
			if (extras != null) {
				this.type = Preconditions.checkNotNull(extras.getString(FinddeviceMainActivity.EXTRA_SELECT_DEVICE_TYPE,"UnknownDevice"));
				if (type.equals("WiFiDevice") || type.equals("WiFiDirectDevice")) {
					connector = (NetworkConnector) Preconditions.checkNotNull(extras.getSerializable( FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
				} else if (type.equals("WiFiDevicePJ")) {
					connector = (PJSeriesNetConnector) Preconditions.checkNotNull( extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
				} else if (type.equals("BluetoothDevice")) {
					connector =	(PJSeriesConnector) Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
				} else if (type.equals("NFCDevice")) {
					connector =	(NetworkDelayConnector)Preconditions.checkNotNull(extras.getSerializable( FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
				} else if (type.equals("GCPDevice")) {
					connector = (GcpPrintConnector)Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE));
				} else if (type.equals("USBDevice")) {
					connector = (UsbConnector)(Preconditions.checkNotNull(extras.getSerializable(FinddeviceMainActivity.EXTRA_SELECT_DEVICE)));
				}
			}
		}
	}

	@Override
	public void onClick(DeviceChangedDialogFragment fragment, int which) {
		// Dismissed first so the dialog closes whichever button was pressed; only the
		// "dialog_change_device" tag is acted on.
		fragment.dismissAllowingStateLoss();
		if ("dialog_change_device".equals(fragment.getTag())){
			switch (which){
				// The negative button opens a region-specific support page chosen by
				// getSupportJPRegionOfUrl.
				case DialogInterface.BUTTON_NEGATIVE:
					Intent getSupportJP = new Intent();
					getSupportJP.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(getSupportJPRegionOfUrl());
					getSupportJP.setData(uri);
					startActivity(getSupportJP);
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// The positive button first starts the asynchronous device query, then opens a
					// redirect page whose query carries the upper-cased locale country and
					// language, the model name with each space written as %20, and the default
					// device's serial number.
					queryMibFromPrint();
					String lang = context.getResources().getConfiguration().locale.getLanguage().toUpperCase();
					String country = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
					String prod = SupplyInfo.extractModelNameOnly(Preconditions.checkNotNull(connector).getDevice().modelName).replace(" ","%20");
					String url = "https://help.example/g/s/appinfo/redirect.html?c="+ country +"&lang="+ lang +"&prod="+prod+"&serial="+TheApp.getInstance().getDeviceList().getDefault().getSerialNo();
					Intent mMapIntent = new Intent();
					mMapIntent.setAction(Intent.ACTION_VIEW);
					mMapIntent.setData(Uri.parse(url));
					startActivity(mMapIntent);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Only a WifiDevice with select type "WiFiDevice" is queried, through its connector
	 * identifier. When the read value is "1", both values are written as 1 if analytics are
	 * enabled; otherwise only the first is written, as 0. Failures are ignored.
	 */
	public void queryMibFromPrint() {
		final TheApp theApp = super.getApplicationContext();
		final DeviceBase device = theApp.getDeviceList().getDefault();
		if (device instanceof WifiDevice) {
			WifiDevice wifiDevice = (WifiDevice)device;
			if("WiFiDevice".equals(wifiDevice.getSelectPrinterType())){
				final String ipAddress = (String) Preconditions.checkNotNull(device.getConnector()).getConnectorIdentifier();
				new MibQueryThread(wifiDevice.getHandler(), new MibExecuteCallbackIfc() {
					@Override
					public void onMibQueryResultSuccess(String status) {
						if ("1".equals(status)) {
							if (Preconditions.checkNotNull(theApp).isEnableAnalytics()){
								setMibValueToBoc(ipAddress, 1);
								setMibValueToMySora(ipAddress, 1);
							} else {
								setMibValueToBoc(ipAddress, 0);
							}
						}
					}

					@Override
					public void onMibQueryResultFailure(MibCheckException e) {

					}
				}, ipAddress, "1.3.6.1.4.1.2435.2.4.3.2435.5.44.3.1.4.1").start();
			}
		}
	}

	/**
	 * Writes the given value on a separate thread; nothing waits for the write or reports its
	 * result.
	 */
	public void setMibValueToBoc(String ipAddress, int value) {
		new MibAdjustThread(ipAddress, "1.3.6.1.4.1.2435.2.4.3.2435.5.44.3.1.5.1", value).start();
	}

	public void setMibValueToMySora(String ipAddress, int value) {
		new MibAdjustThread(ipAddress, "1.3.6.1.4.1.2435.2.4.3.2435.5.36.32.0", value).start();
	}

	/**
	 * Picks the Japanese help page when the default locale's country contains "JP" and the global
	 * page otherwise; the language is tested only in the branch for a null country.
	 */
	public String getSupportJPRegionOfUrl(){
		String url;
		String countryCode;
		if((countryCode = Locale.getDefault().getCountry()) != null){
			if(countryCode.contains("JP")){
				url = "https://help-jp.example/j/d/b7s4/";
			}else{
				url = "https://help.example/g/d/a7s4/";
			}
		}else{
			if(Locale.getDefault().getLanguage().contains("JP")){
				url = "https://help-jp.example/j/d/b7s4/";
			}else{
				url = "https://help.example/g/d/a7s4/";
			}
		}
		return url;
	}

	/**
	 * Hides the banner for unsupported devices or when canShowBocTopBanner refuses. Otherwise it
	 * shows the home-screen text and wires two listeners: close stores a preference not to show
	 * the banner again and hides it; text opens the country's companion app if it is installed, or
	 * its single-button teaser page.
	 */
	private void updateBocBanner(TheApp app, DeviceBase device) {
		if (bocTopBanner == null){
			return;
		}

		if (!BocUtil.isSupportDeviceType(app, device)) {
			bocTopBanner.setVisibility(View.GONE);
			return;
		} else {
			if (BocUtil.canShowBocTopBanner(this, ((WifiDevice)device).getMibvalBrMySoraClientStatus())) {
				String text = BasUtil.getDisplayText(this, BasUtil.DisplayTextType.HomeScreenBanner);
				bocTopBanner.setVisibility(View.VISIBLE);
				bocTopBanner.setDisplayText(text);
				bocTopBanner.setCloseClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BocUtil.saveTopBannerCanShowAgain(TopActivity.this, false);
						bocTopBanner.setVisibility(View.GONE);
					}
				});
				bocTopBanner.setDiplayTextClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (BocUtil.isUSCountry()){
							if (BocUtil.isBocAppInstalled(TopActivity.this, "com.obvovan.printerproplus")){
								BocUtil.startBocApp(TopActivity.this, "com.obvovan.printerproplus");
							}else{
								BocUtil.showTeaserPage(TopActivity.this, "com.obvovan.printerproplus", getSupportFragmentManager(), TeaserPageDialogFragment.Style.SingleButton, null);
							}
						}else if (BocUtil.isUKCountry()){
							if (BocUtil.isBocAppInstalled(TopActivity.this, "com.obvovan.mysupplies")){
								BocUtil.startBocApp(TopActivity.this, "com.obvovan.mysupplies");
							}else {
								BocUtil.showTeaserPage(TopActivity.this, "com.obvovan.mysupplies", getSupportFragmentManager(), TeaserPageDialogFragment.Style.SingleButton, null);
							}
						}
					}
				});
			} else {
				bocTopBanner.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs on its own thread and is not awaited by DeviceChangedTask. If reading fails with
	 * IOException, the re-initialised singleton is saved instead, so a saved entry is still
	 * produced.
	 */
	private void saveSflInfo(final DeviceBase device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SFLInfoUtil util = new SFLInfoUtil(device);
				SFLInfo info;
				try {
					info = util.getSFLInfo();
				} catch (IOException e) {
					info = SFLInfo.getInstance();
					info.init();
				}
				SaveLoadUtility.save(info);
			}
		}).start();
	}

	/**
	 * Used for non-WiFi devices; an IOException is only printed.
	 */
	private void saveDefaultSflInfo() {
		try {
			SaveLoadUtility.setDefaultSflInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called before the device switch so that the old device's functions cannot be tapped while
	 * the task runs.
	 */
	private void clearButtons() {
		Preconditions.checkNotNull(pagerView).setAdapter(null);
		Preconditions.checkNotNull(printFuncButton).setVisibility(View.GONE);
		Preconditions.checkNotNull(scanFuncButton).setVisibility(View.GONE);
		Preconditions.checkNotNull(funcButtonMargin1).setVisibility(View.GONE);
	}

	/**
	 * Ignores taps while finishing and fast repeat taps. It records the function's UUID so the
	 * "select device or later" dialog can still launch it, prompts for a device when the
	 * function's device is exactly NoDevice, and passes the fragment manager only for WifiDevice
	 * functions.
	 */
	private    View.OnClickListener onTopFuncButtonListener =
    	new View.OnClickListener() {
		public void onClick(final View v) {
            if (TopActivity.this.isFinishing()) {
                return;
            }

			if ( (v != null) && (v instanceof TopFuncButton) ){
				if (isFastDoubleClick()) {
					return;
				}
				FuncBase func = ((TopFuncButton)v).getFunc();
				FragmentManager fm = TopActivity.this.fragmentManager;
				if (func==null) {
					return;
				}
				TopActivity.this.pendingFuncUuid = func.getUuid();
				DeviceBase device = func.getDevice();
				if (NoDevice.class.equals(device.getClass())) {
					showSelectDeviceDialog(TopActivity.this.context, fm, "dialog_selectdevice_or_later");
				} else if (device instanceof WifiDevice) {
					func.onClickTopFuncButton(fm, TopActivity.this.context);
				} else {
					func.onClickTopFuncButton(TopActivity.this.context);
				}
			}
        }
    };

	/**
	 * Annotated for saving with the instance state, so the pending function survives recreation
	 * between the tap and the dialog answer.
	 */
	@SaveInstance
	private UUID                           pendingFuncUuid                         = null;

	/**
	 * Selects the visible functions of category TopSmallLaunch for the pager; print and scan get
	 * their own fixed buttons in updateButtons.
	 */
	private final Predicate<FuncBase>      subListFilterSmall =
		new PredicateNonNull<FuncBase>() {
			@Override
			public boolean apply(final FuncBase func) {
				return FuncBase.Category.TopSmallLaunch.equals(Preconditions.checkNotNull(func).getCategory())
					&& (Preconditions.checkNotNull(func).getVisibility() == View.VISIBLE);
			}
		};

	/**
	 * Device change task.
	 *
	 */
	private class DeviceChangedTask extends
		ProgressDialogTaskBase<Void, Void> {
		/**
		 * Log tag used by this task and by failThrowable.
		 */
		private final String TAG =
			"" + DeviceChangedTask.class.getSimpleName();
		private final TheApp app = TopActivity.this.getApplicationContext();
		private SupplyCheckerTask supplyTask = null;
		/**
		 * Starts as Unregistered and is replaced in doInBackground only when the device reports a
		 * value; onPostExecute passes it to the teaser page.
		 */
		private OidFactory.BrMySoraClientStatus brMySoraClientStatus = OidFactory.BrMySoraClientStatus.Unregistered;
		private boolean canUseAmazonDashFromIPS = false;

		/**
		 * constructor.
		 */
		public DeviceChangedTask() {
			// The constructor already resets the supply info and starts SupplyCheckerTask, before
			// execute, so the supply check runs alongside doInBackground, which waits for it. It
			// needs a non-null connector for the model name.
			super.setDialogFragment(DialogFactory.createProcessingDialogNoCancel(TopActivity.this.context));
			super.setFragmentManager( Preconditions.checkNotNull(TopActivity.this.fragmentManager));

			SupplyInfo supplyInfo = app.getSupplyInfo();
			supplyInfo.init();
			supplyInfo.setModelName(SupplyInfo.extractModelNameOnly(Preconditions.checkNotNull(TopActivity.this.connector).getDevice().modelName));
			supplyTask = new SupplyCheckerTask(app.getSupplyInfo(), TopActivity.this);
			supplyTask.execute();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Polling stays off until the device-changed dialog is dismissed, so nothing polls the
			// old device during the switch.
			TopActivity.this.setEnableUiPolling(false);
			TopActivity.this.clearButtons();
			if (TopActivity.this.bocTopBanner != null) {
				TopActivity.this.bocTopBanner.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Switches the current device, applies default settings when coming from NoDevice, and
			// saves the SFL info. For supported devices it fetches and stores registration
			// information synchronously on this background thread, then refreshes the two
			// companion plugins' visibility, saves the settings and waits for the supply check.
			try {
				this.app.setCurrentDevice(Preconditions
						.checkNotNull(TopActivity.this.connector),
						type, iconBitmap);

				if (prevDevice instanceof NoDevice) {
					SettingUtility.setDefaultSetting(
						this.app,
						this.app.getDeviceList().getDefault());
				}

				DeviceBase device = this.app.getDeviceList().getDefault();
				if (device instanceof WifiDevice) {
					saveSflInfo(device);
				} else {
					saveDefaultSflInfo();
				}

				if (BocUtil.isValidAndroidVersion()) {
					if (BocUtil.isSupportDeviceType(this.app, device)) {
						String friendlyName = device.getNativeFriendlyName();
						ServiceRegistrationInfo registrationInfo = BasUtil.requestRegistrationInfoSync(TopActivity.this, friendlyName);
						BasUtil.clearRegistrationInfoAfterUpdate(TopActivity.this);
						// getValueOrDefault keeps Unregistered when the device has no value.
						this.brMySoraClientStatus = device.getOid().brMySoraClientStatus().getValueOrDefault(this.brMySoraClientStatus);
						BasUtil.saveRegistrationInfo(TopActivity.this, registrationInfo);
					} else {
						BasUtil.clearRegistrationInfo(TopActivity.this);
						BasUtil.clearRegistrationInfoAfterUpdate(TopActivity.this);
					}
					
					for(FuncBase func : this.app.getFuncList()) {
					    if (func instanceof PluginGenericFunc
					            && ((PluginGenericFunc) func).getInfo() != null
					            && ("com.obvovan.printerproplus".equalsIgnoreCase(((PluginGenericFunc) func).getInfo().getPackageName())
                                    || "com.obvovan.mysupplies".equalsIgnoreCase(((PluginGenericFunc) func).getInfo().getPackageName()))) {
					        ((PluginGenericFunc) func).updateVisibility(TopActivity.this);
					    }
					}
				}

                this.app.saveSettings();

				// Waits in one-second slices on the app's monitor until the supply task is
				// FINISHED; any exception ends the wait early. For example, a supply check that
				// needs 2.5 seconds takes about three passes.
				while(!supplyTask.getStatus().equals(AsyncTaskWithTPE.Status.FINISHED)){
					try {
						synchronized (this.app) {
							this.app.wait(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

				return null;
			} catch (Throwable t) {
				TheApp.failThrowable(TAG, t);
				rollback();
				return null;

			} finally {
				// Runs on success and on failure alike.
				BocUtil.clearBocServiceUIInfo(TopActivity.this);
			}
		}

		/**
		 * Restores the last saved settings, or initialises them when no saved file exists, and
		 * waits for the supply task the same way doInBackground does.
		 */
		private void rollback() {
			Log.d(TAG, "rollback");
			try {
				this.app.loadSettings();

				while(!supplyTask.getStatus().equals(AsyncTaskWithTPE.Status.FINISHED)){
					try {
						synchronized (this.app) {
							this.app.wait(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

			} catch (final FileNotFoundException e) {
				Log.w(TAG, "DeviceChangedTask>rollback> failed.");
				this.app.initSettings();
			} catch (final Throwable t1) {
				TheApp.failThrowable(TAG, t1);
			}
		}

		@Override
		protected void onPostExecute(final Void result) {
			Log.d(TAG, "onPostExecute");
			super.onPostExecute(result);

			// Runs before the UI refresh, so the firmware info is in its default state when the
			// next firmware check for the new device begins.
			SaveLoadUtility.setDefaultFirVerInfo();

			Preconditions.checkNotNull(deviceButton).onDeviceChanged(this.app.getDeviceList().getDefault());
			// true forces a fresh pager adapter for the new device's functions.
			updateButtons(true);
			updateBocBanner(this.app, this.app.getDeviceList().getDefault());
			final DeviceBase newDevice = this.app.getDeviceList().getDefault();
			// The NFC variant of the dialog is chosen by the "NFC" prefix of the native friendly
			// name.
			boolean isNfcDevice = newDevice.getNativeFriendlyName().startsWith("NFC");
			deviceChangeDialog = DialogFactory.createDeviceChangedDialog(TopActivity.this.context, this.app.getFuncList(), isNfcDevice);
			deviceChangeDialog.show(Preconditions.checkNotNull(fragmentManager), "dialog_change_device");
            // On dismissal it re-enables polling and runs the same teaser and firmware flow as
            // checkCurrentDevice, but uses the status this task read rather than the device's
            // stored value.
            deviceChangeDialog.setOnDismissListener(new DeviceChangedDialogFragment.OnDismissListener() {
                @Override
                public void onDismiss(DeviceChangedDialogFragment fragment) {
                    if ("dialog_change_device".equals(fragment.getTag())) {
                    	final DeviceBase fDevice = DeviceChangedTask.this.app.getDeviceList().getDefault();
						TopActivity.this.setEnableUiPolling(true);
						boolean shownTeaser = false;
						if (BocUtil.isValidAndroidVersion()
								&& BocUtil.isSupportDeviceType(DeviceChangedTask.this.app, newDevice)){
							if (BocUtil.isUSCountry()){
								shownTeaser = BocUtil.showTeaserPageIfCan(TopActivity.this,
										"com.obvovan.printerproplus",
										TopActivity.this.getSupportFragmentManager(),
										TeaserPageDialogFragment.Style.TwoButtons,
										brMySoraClientStatus,
										new TeaserPageDialogFragment.OnDismissListener() {
											@Override
											public void onDismiss() {
												checkFirmVerUpdateInfo(fDevice, app);
											}
										});
							}else if (BocUtil.isUKCountry()){
								shownTeaser = BocUtil.showTeaserPageIfCan(TopActivity.this,
										"com.obvovan.mysupplies",
										TopActivity.this.getSupportFragmentManager(),
										TeaserPageDialogFragment.Style.TwoButtons,
										brMySoraClientStatus,
										new TeaserPageDialogFragment.OnDismissListener() {
											@Override
											public void onDismiss() {
												checkFirmVerUpdateInfo(fDevice, app);
											}
										});
							}
							if (!shownTeaser){
								checkFirmVerUpdateInfo(fDevice, app);
							}
						}else{
							checkFirmVerUpdateInfo(fDevice, app);
						}
                    }
                }
            });
            BfirstLogUtils.setLogDeviceInfo(newDevice);
		}
	}

    public void onInfoButtonClick(View v) {
        startActivity(new Intent(this, InfoActivity.class));
    }

    private void showSelectDeviceDialog(final Context context, final FragmentManager fm, final String tag) {
        DialogFactory.createSelectDeviceOrLaterWhenNodevice(context).show(fm, tag);
    }

	/**
	 * Binds the print and scan functions to their fixed buttons when the function list contains
	 * them, counts the visible ones, then sets the spacer and the pager.
	 */
	private void updateButtons(boolean isDeviceChanged) {

		final FuncList funcList = super.getApplicationContext().getFuncList();
        Drawable topFunctionIcon;

        int visibleCount = 0;

		if (funcList.containsUuid(PrintFunc.UUID_SELF)) {
			FuncBase                  func         = Preconditions.checkNotNull(funcList.get(PrintFunc.UUID_SELF));
			TopFuncButton             funcButton   = Preconditions.checkNotNull(printFuncButton);
            topFunctionIcon = Preconditions.checkNotNull(getResources().getDrawable(R.drawable.top_icon_print));
            func.setButtonIcon(topFunctionIcon);
			funcButton.setFunc(func);
            funcButton.setOnTopFuncButtonListener(onTopFuncButtonListener);
			funcButton.setVisibility(func.getVisibility());
            visibleCount += (func.getVisibility() == View.VISIBLE) ? 1 : 0;
		}
        if (funcList.containsUuid(ScanFunc.UUID_SELF)) {
			FuncBase                  func         = Preconditions.checkNotNull(funcList.get(ScanFunc.UUID_SELF));
			TopFuncButton             funcButton   = Preconditions.checkNotNull(scanFuncButton);
            topFunctionIcon = Preconditions.checkNotNull(getResources().getDrawable(R.drawable.top_icon_scan));
            func.setButtonIcon(topFunctionIcon);
			funcButton.setFunc(func);
            funcButton.setOnTopFuncButtonListener(onTopFuncButtonListener);
			funcButton.setVisibility(func.getVisibility());
            visibleCount += (func.getVisibility() == View.VISIBLE) ? 1 : 0;
		}

		// Example: print visible and scan gone gives 1, so the spacer is GONE; both visible gives
		// 2, so it is VISIBLE.
		Preconditions.checkNotNull(funcButtonMargin1).setVisibility((visibleCount<=1) ? View.GONE : View.VISIBLE);

		final TopPagerAdapter adapter       = new TopPagerAdapter(context, Preconditions.checkNotNull(funcList.subList(subListFilterSmall)))
													  					   .setOnTopFuncButtonListener(onTopFuncButtonListener);

		// A new adapter is always built, but it is installed only when the device changed or the
		// pager has none; otherwise the existing adapter is just notified.
		if (isDeviceChanged) {
			Preconditions.checkNotNull(this.pagerView).setAdapter(adapter);
		} else {
			final PagerAdapter pagerAdapter = Preconditions.checkNotNull(this.pagerView).getAdapter();
			if (pagerAdapter == null) {
				Preconditions.checkNotNull(this.pagerView).setAdapter(adapter);
			} else {
				pagerAdapter.notifyDataSetChanged();
			}
		}

		// Re-bound on every call so the indicator follows whichever adapter is now installed.
		Preconditions.checkNotNull(this.pagerIndicator).setViewPager(this.pagerView);
	}

    /**
     * Example: clicks at 1000 ms and 1300 ms differ by 300, so the second is ignored; at 1000 ms
     * and 1600 ms it passes. A zero or negative difference passes. The time is updated even for
     * ignored clicks, so a run of taps each under 500 ms apart is ignored after the first.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - mLastClickTime;
        mLastClickTime = time;
        return (timeD > 0 && timeD < 500)? true : false;
    }

	@Override
	public void onClick(final AlertDialogFragment  fragment, final int which) {
		// The negative button launches the pending function without a device, and the positive
		// button opens the device picker.
		if ("dialog_selectdevice_or_later".equals(fragment.getTag())) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				FuncList funcList = super.getApplicationContext().getFuncList();
				FuncBase func     = funcList.get(this.pendingFuncUuid);
				func.onClickTopFuncButton(context);
				break;

			case DialogInterface.BUTTON_POSITIVE:
				this.onClickDevice(null);
				break;

			default:
				break;
			}
		} else if ("dialog_selectdevice_or_later_oncreate".equals(fragment.getTag())) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				this.onClickDevice(null);
				break;

			default:
				break;
			}
		} else if ("dialog_change_device".equals(fragment.getTag())) {
			/*do nothing*/
		} else if ("dialog_permission_no_storage".equals(fragment.getTag())){
			TopActivity.this.finish();
		}
		// Checked outside the chain above, so this tag is handled whatever the earlier branches
		// did.
		if ("dialog_network_start_failed".equals(fragment.getTag())){
			if (which == DialogInterface.BUTTON_POSITIVE){
				startActivity(new Intent(TopActivity.this, NetworkSwitchActivity.class));
				fragment.dismiss();
			} else {
				fragment.dismiss();
			}
		}
	}

	@Override
	public void onDismiss(AlertDialogFragment fragment) {
		// The share dialog's dismissal runs the teaser and firmware flow that startTopActivity
		// skipped for shared devices.
		if ("dialog_change_device_share".equals(fragment.getTag())){
			final TheApp app = super.getApplicationContext();
			final DeviceBase device = app.getDeviceList().getDefault();
			boolean shownTeaser = false;
			if (BocUtil.isValidAndroidVersion()
					&& BocUtil.isSupportDeviceType(app, device)){
				if (BocUtil.isUSCountry()){
					shownTeaser = BocUtil.showTeaserPageIfCan(TopActivity.this,
							"com.obvovan.printerproplus",
							getSupportFragmentManager(),
							TeaserPageDialogFragment.Style.TwoButtons,
							((WifiDevice)device).getMibvalBrMySoraClientStatus(),
							new TeaserPageDialogFragment.OnDismissListener() {
								@Override
								public void onDismiss() {
									checkFirmVerUpdateInfo(device, app);
								}
							});
				}else if (BocUtil.isUKCountry()){
					shownTeaser = BocUtil.showTeaserPageIfCan(TopActivity.this,
							"com.obvovan.mysupplies",
							getSupportFragmentManager(),
							TeaserPageDialogFragment.Style.TwoButtons,
							((WifiDevice)device).getMibvalBrMySoraClientStatus(),
							new TeaserPageDialogFragment.OnDismissListener() {
								@Override
								public void onDismiss() {
									checkFirmVerUpdateInfo(device, app);
								}
							});
				}
				if (!shownTeaser){
					checkFirmVerUpdateInfo(device, app);
				}
			}else{
				checkFirmVerUpdateInfo(device, app);
			}
		}
	}

    @Override
    protected void onPause() {
        // Closes the three dialogs and sets the suppression flag, so firmware results arriving
        // while paused are saved without showing a dialog until onResume clears the flag.
        super.onPause();

        if (deviceChangeDialog != null) {
            deviceChangeDialog.dismiss();
            deviceChangeDialog = null;
        }

        if (deviceChangeFromShareDialog != null) {
        	deviceChangeFromShareDialog.dismiss();
        	deviceChangeFromShareDialog = null;
		}

		if (mFirmUpdateDialog != null) {
			mFirmUpdateDialog.dismiss();
			mFirmUpdateDialog = null;
		}
		shouldFirmUpdateDialogNotShow = true;
    }

	@Override
	public void onChecked(String deviceName, SupplyUtil.CheckerResult result) {
		TheApp theApp = getApplicationContext();
		theApp.getSupplyInfo().setResult(result);
		Log.d("TopActivity", "SupplyChecker result:" + deviceName + " " + result.toString());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sets the layout again for the new configuration, then reloadView repopulates it.
		this.setContentView(R.layout.activity_top_new);
		reloadView();
	}

	/**
	 * Refreshes the notice icon, the buttons and the banner, then looks the device button up again
	 * in the new layout before setting its device.
	 */
	private void reloadView() {
		TheApp theApp = super.getApplicationContext();
		initNoticeTitle();
		updateButtons(true);
		final DeviceBase device = theApp.getDeviceList().getDefault();
		if (BocUtil.isValidAndroidVersion()){
			updateBocBanner(theApp, device);
		}
		deviceButton = (TopDeviceButton) (super.findViewById(R.id.device_select_button));
		Preconditions.checkNotNull(deviceButton, "this.deviceButton").setDevice(device);
		BocUtil.resizeTeaserPage(this);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId,  Menu menu) {
		// Returning false keeps the options panel from opening.
		return false;
	}

	@Override
	public void onClick(GuidanceCommonDialogFragment fragment, int which) {
		if ("firm_update_dialog".equals(fragment.getTag())) {
			switch (which) {
				// Opens the firmware update screen with the stored version info, the device name
				// and the connector identifier; each extra falls back to null or false when its
				// source is missing.
				case DialogInterface.BUTTON_POSITIVE:
					DeviceBase device = super.getApplicationContext().getDeviceList().getDefault();
					Intent intent = new Intent(TopActivity.this, FirmwareUpdateActivity.class);
					intent.putExtra("status_new_version",
							mFirmVersionUpdateInfo != null ? mFirmVersionUpdateInfo.getNewVersionInfo() : null );
					intent.putExtra("status_firm_version",
							mFirmVersionUpdateInfo != null ? mFirmVersionUpdateInfo.getFirmversionInfo() : null);
					intent.putExtra("status_device_name", device.getFriendlyName());
					intent.putExtra("status_firmver_has_update",
							mFirmVersionUpdateInfo != null ? mFirmVersionUpdateInfo.isFirmVersionHasUpdate() : false);
					intent.putExtra("status_inetaddress",
							device.getConnector() != null ? device.getConnector().getConnectorIdentifier().toString() : null);
					startActivity(intent);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Dismisses only when the fragment is showing as a dialog.
					if (fragment.getShowsDialog()) {
						fragment.dismissAllowingStateLoss();
					}

					break;
				default:
					break;

			}
		}
	}
}

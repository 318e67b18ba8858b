/*
 * A top-screen button that launches another installed app by package name. Its visibility is
 * recomputed on device change and on resume. It shows only when a package and class name are set,
 * that package is installed, the default locale's country is JP, and the current device is not a
 * printerless document scanner. FuncList sets its print lock, which shows a locked dialog on click
 * and a locked badge.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NoDevice;
import com.obvovan.mfc.brprint_usb.v2.saveload.ExposeClass;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncBadge;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.scanner.ScannerModelType;

import java.util.Locale;
import java.util.UUID;

@ExposeClass(serialize = false)
public class PluginFunc extends FuncBase implements TopFuncButtonAdapter {

  private static final String TAG = "" + PluginFunc.class.getSimpleName();
  public static final UUID UUID_SELF = Preconditions
          .checkNotNull(UUID.fromString("168a77ea-c8ad-11e4-8731-1681e6b88ec1"));

  /**
   * While either name is null, updateVisibility keeps the button GONE; a null package name also
   * makes the click do nothing.
   */
  private String apkPackageName = null;
  private String apkClassName = null;
  private boolean mIsPrintLocked;
  private DeviceBase mDevice;

  /**
   * 印刷ロック設定.
   */
  public void setPrintLocked(boolean isLocked) {
    mIsPrintLocked = isLocked;
    // Observers are notified on every call, even when the value is unchanged.
    setChanged();
    notifyObservers();
  }

  @Override
  public boolean onDeviceChanged(DeviceBase newDevice) {

    super.onDeviceChanged(newDevice);

    mDevice = newDevice;

    int bef = super.getVisibility();
    // isNotAdsDevice reads mDevice, so the new device must be stored first. Returns true only when
    // visibility flips, e.g. GONE to VISIBLE.
    updateVisibility(newDevice.getContext());
    return bef != super.getVisibility();
  }

  @Override
  public void onResume(Activity activity) {
    updateVisibility(activity);
  }

  /**
   * 表示状態変更
   */
  private void updateVisibility(Context context) {

    if (apkPackageName == null || apkClassName == null) {
      super.setVisibility(View.GONE);
      return;
    }

    // パッケージ存在確認、国チェック、ADSデバイスチェック
    super.setVisibility(isExistApp(context) && isSupportCountry() && isNotAdsDevice()
        ? View.VISIBLE : View.GONE);
  }

  /**
   * ADSデバイスでないか
   * mDeviceがnullの場合は有効とする
   */
  private boolean isNotAdsDevice() {
    // A null device, a NoDevice or a null connector counts as acceptable. Otherwise this is false
    // only for a device with no printer whose scanner model type is DocumentScanner.
    if (mDevice != null && !(mDevice instanceof NoDevice)){
      IConnector connector = mDevice.getConnector();
      if(connector != null){
        return connector.getDevice().printer != null
                || connector.getDevice().scanner == null
                || !ScannerModelType.DocumentScanner.equals(connector.getDevice().scanner.modelType);
      }
    }
    return true;
  }

  /**
   * インストールの有無.
   */
  private boolean isExistApp(Context context) {
    try {
      PackageInfo packageInfo =
              context.getPackageManager().getPackageInfo(apkPackageName, 0);

      // getPackageInfo throws NameNotFoundException for an absent package, handled below; any
      // other throwable is reported and also counts as not installed.
      return packageInfo != null;
    } catch (PackageManager.NameNotFoundException e) {
      // 指定パッケージ無し
      return false;
    } catch (Throwable th) {
      TheApp.failThrowable(TAG, th);
      return false;
    }
  }

  /**
   * サポートの国有無.
   */
  private boolean isSupportCountry() {
    return "JP".equals(Locale.getDefault().getCountry());
  }

  @Override
  public boolean hasEntryActivityClass() {
    // Clickable exactly when the last visibility update made the button visible.
    return super.getVisibility() == View.VISIBLE;
  }

  /*
   * (non-Javadoc)
   * @see com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButtonAdapter#onClickTopFuncButton(android.support.v4.app.FragmentManager,
   * android.content.Context)
   */
  @Override
  public void onClickTopFuncButton(FragmentManager manager, Context context) {
    // A print lock blocks the launch and shows the locked dialog under the tag map_locked.
    if (mIsPrintLocked) {
      showDeviceFuncLockedDialog(manager, context,
              context.getString(R.string.brf_locked),
              context.getString(R.string.brf_locked_msg),
              "map_locked");
      return;
    }

    onClickTopFuncButton(context);
  }

  @Override
  public void onClickTopFuncButton(Context context) {
    if (apkPackageName == null) {
      return;
    }

    try {
      String packageName = apkPackageName;
      Intent intent = context.getPackageManager()
              .getLaunchIntentForPackage(packageName);
      // NEW_TASK is required when the context is not an Activity, and together with MULTIPLE_TASK
      // it starts the app in a new task. The plugin log is sent only after startActivity returns.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      context.startActivity(intent);
      BfirstLogUtils.sendLogPluginInfo(packageName);
    } catch (ActivityNotFoundException e) {
      //ignore
    } catch (Throwable th) {
      TheApp.failThrowable(TAG, th);
    }
  }

  @Override
  public TopFuncBadge onGetBadge() {
    // The badge follows the same print lock that blocks the click.
    if (mIsPrintLocked) {
      return Preconditions.checkNotNull(TopFuncBadge.LOCKED_NORMAL);
    }
    return Preconditions.checkNotNull(TopFuncButtonAdapter.NULL_OBJ);
  }
}

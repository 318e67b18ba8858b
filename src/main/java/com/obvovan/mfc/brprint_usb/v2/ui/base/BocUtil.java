/*
 * Decides whether to show the service teaser dialog and the top banner, shows the teaser, and
 * keeps their display state in the "boc_service_ui_info" preferences. Availability comes from
 * BasUtil: the service counts as supported only while a teaser URL is stored. canShowTeaserPage
 * combines that with a KitKat minimum, a remind-again click count below 3, a three-day gap and an
 * unregistered status. When it answers yes, it stamps the current time. Button callbacks from the
 * dialog update the count or the never-show flag and send a single analytics event.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.bflog.BfirstLogUtils;
import com.obvovan.mfc.brprint_usb.generic.WidiInfo;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.BrAppUtil;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.TeaserPageDialogFragment;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;

import java.util.Locale;

public class BocUtil {
    /**
     * Fragment tag under which showTeaserPage adds the dialog and resizeTeaserPage looks it up.
     */
    private static final String TAG = "teaser_page_dialog_fragment";

    // OS利用可否
    public static boolean isValidAndroidVersion() {
        // KITKAT is API level 19; the show, banner and resize paths all check this first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    //支持的接入点类型
    public static boolean isSupportDeviceType(TheApp app, DeviceBase deviceBase) {
        // True only for a Wi-Fi device that is not an NFC device and whose Widi info, after load,
        // reports the MAC address as the literal "NONE". Every other case, including null
        // arguments, gives false.
        if (deviceBase != null && app != null) {
            if (deviceBase instanceof WifiDevice && !(deviceBase instanceof NfcDevice)) {
                WidiInfo info = app.getWidiInfo();
                info.load(app);
                return "NONE".equals(info.getMacAddress());
            }
        }
        return false;
    }

    //服务可否
    public static boolean isServiceSupported(Context context) {
        // Uses the presence of a stored teaser URL as the availability test. BasUtil clears that
        // store on a country change, so this returns false until new data is saved.
        return !TextUtils.isEmpty(BasUtil.getRegistrationUrl(context,
                BasUtil.RegistrationUrlType.TeaserPage));
    }

    //本体端软件安装
    public static boolean isBocAppInstalled(Context context, String packageName) {
        return BrAppUtil.isBrAppInstalled(context, packageName);
    }

    //BOC注册状态
    public static boolean isBocRegistered(OidFactory.BrMySoraClientStatus status) {
        // Four statuses count as registered; any other, including null, does not.
        return status == OidFactory.BrMySoraClientStatus.Registered
                || status == OidFactory.BrMySoraClientStatus.ConnectErrorOnRegistered
                || status == OidFactory.BrMySoraClientStatus.InternalErrorOnRegistered
                || status == OidFactory.BrMySoraClientStatus.DnsErrorB;
    }

    /**
     * Returns true once the dialog has been requested. Because canShowTeaserPage stamps the time
     * before showTeaserPage runs, the three-day window starts even if showTeaserPage returns early
     * on a null fragment manager.
     */
    public static boolean showTeaserPageIfCan(Context context,
                                               String packageName,
                                               FragmentManager fragmentManager,
                                               TeaserPageDialogFragment.Style style,
                                               OidFactory.BrMySoraClientStatus status,
                                               TeaserPageDialogFragment.OnDismissListener listener) {
        if (!canShowTeaserPage(context, status)) {
            return false;
        }
        showTeaserPage(context, packageName, fragmentManager, style, listener);
        return true;
    }

    public static void resizeTeaserPage(ActivityBase activity) {
        // Does nothing below KitKat or when no fragment is attached under TAG.
        if (!isValidAndroidVersion()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.findFragmentByTag(TAG) == null) {
            return;
        }
        TeaserPageDialogFragment fragment = (TeaserPageDialogFragment) manager.
                findFragmentByTag(TAG);
        // Resizes using the style the dialog already has, so the style itself does not change.
        fragment.resize(fragment.getStyle());
    }

    // 判断条件
    public static boolean canShowTeaserPage(Context context, OidFactory.BrMySoraClientStatus status) {
        // Has a side effect: a yes answer saves the current time as the last shown time. Calling
        // this only as a test therefore still delays the next teaser by three days.
        if (context == null) {
            return false;
        }
        if (!isValidAndroidVersion()) {
            return false;
        }
        // 距上次显示须超过3天
        boolean canShow;
        long currentTime = System.currentTimeMillis();
        long theLastShownTime = getTeaserPageTheLastShownTime(context);
        // The && chain short-circuits left to right. 259200000 ms is 3 × 24 × 3600 × 1000.
        // Example: never shown gives a last time of 0, so the gap is the whole epoch time and
        // passes; shown at T and checked at T + 172800000 (two days), it fails. The count is the
        // remind-again click count, so the teaser stops after three such clicks.
        canShow = isServiceSupported(context)
                && canTeaserPageShowAgain(context)
                && getTeaserPageShownCount(context) < 3
                && (currentTime - theLastShownTime) > 259200000L
                && !isBocRegistered(status);
        // 显示的话，最后显示时间设置为当前时间，为了开始下一次周期
        if (canShow) {
            saveTeaserPageTheLastShownTime(context, currentTime);
        }
        return canShow;
    }

    // 判断条件2 -> 头部按钮
    public static boolean canShowBocTopBanner(Context context, OidFactory.BrMySoraClientStatus status) {
        // Unlike the teaser, the banner has no time or count limit and writes nothing. It depends
        // only on status, service availability and the banner's never-show flag.
        if (context == null) {
            return false;
        }
        if (!isValidAndroidVersion()) {
            return false;
        }
        // 未注册、地区支持该服务、且未设置不再显示时显示
        return !isBocRegistered(status)
                && isServiceSupported(context)
                && canBocTopBannerShowAgain(context);
    }

    public static void showTeaserPage(Context context,
                                      String packageName,
                                      FragmentManager fragmentManager,
                                      final TeaserPageDialogFragment.Style style,
                                      TeaserPageDialogFragment.OnDismissListener listener) {
        if (context == null || fragmentManager == null) {
            return;
        }
        String url = BasUtil.getRegistrationUrl(context, BasUtil.RegistrationUrlType.TeaserPage);
        // Appends appStatus and view parameters to the stored TeaserPage URL before it is loaded.
        url = createTeaserUrl(context, url, packageName);
        DialogFragment dialogFragment = DialogFactory.createTeaserPageDialog(context,
                url,
                style,
                new TeaserPageDialogFragment.OnClickListener() {
                    @Override
                    public void onAgainClick() {
                        // Only the two-button style counts remind-again clicks; other styles
                        // ignore this callback.
                        if (style == TeaserPageDialogFragment.Style.TwoButtons) {
                            increaseTeaserPageShowAgainClickCount(context);
                            sendButtonLog(context, "RemindMeAgain");
                        }
                    }

                    @Override
                    public void onNeverClick() {
                        if (style == TeaserPageDialogFragment.Style.TwoButtons) {
                            // Stores the never-show flag that canShowTeaserPage reads through
                            // canTeaserPageShowAgain; clearBocServiceUIInfo resets it.
                            saveTeaserPageCanShowAgain(context, false);
                            sendButtonLog(context, "NeverShowAgain");
                        }
                    }
                }, listener);
        // Added under TAG so that resizeTeaserPage can find it.
        dialogFragment.show(fragmentManager, TAG);
    }

    public static void startBocApp(Context context, String packageName) {
        BrAppUtil.startBrAppByPackageName(context, packageName);
    }

    public static void startBocAppByUrl(Context context, String url) {
        BrAppUtil.startBrAppByUrl(context, url);
    }

    public static void clearBocServiceUIInfo(Context context) {
        if (context == null) {
            return;
        }
        // Clears all teaser and banner state: both never-show flags, the click count and the last
        // shown time. The button-log flag lives in the separate "teaserPage" file and is kept.
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.apply();
    }

    private static boolean canTeaserPageShowAgain(Context context) {
        if (context == null) {
            // A missing value or null context means the teaser may still show.
            return true;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        return shared.getBoolean(Bfirst.key_teaser, true);
    }

    private static boolean canBocTopBannerShowAgain(Context context) {
        if (context == null) {
            return true;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        return shared.getBoolean(Bfirst.key_banner, true);
    }

    private static int getTeaserPageShownCount(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        return shared.getInt(Bfirst.key_show_count, 0);
    }

    private static long getTeaserPageTheLastShownTime(Context context) {
        if (context == null) {
            return 0;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        return shared.getLong(Bfirst.key_last_time, 0);
    }

    private static void saveTeaserPageCanShowAgain(Context context, boolean canShowAgain) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(Bfirst.key_teaser, canShowAgain);
        editor.apply();
    }

    public static void saveTopBannerCanShowAgain(Context context, boolean canShowAgain) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(Bfirst.key_banner, canShowAgain);
        editor.apply();
    }

    private static void increaseTeaserPageShowAgainClickCount(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        // SharedPreferences.apply() updates the in-memory copy at once, so consecutive clicks on
        // one thread each read the previous count.
        int count = shared.getInt(Bfirst.key_show_count, 0);
        count++;
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(Bfirst.key_show_count, count);
        editor.apply();
    }

    private static void saveTeaserPageTheLastShownTime(Context context, long currentTime) {
        if (context == null) {
            return;
        }
        SharedPreferences shared = context.getSharedPreferences(Bfirst.shared_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong(Bfirst.key_last_time, currentTime);
        editor.apply();
    }

    private static String createTeaserUrl(Context context, String pageUrl, String packageName) {
        // An empty URL is returned unchanged, with no query appended. Example: "<page>" with the
        // app installed becomes "<page>?appStatus=installed&view=bsa".
        if (context == null || TextUtils.isEmpty(pageUrl)) {
            return pageUrl;
        }
        String appStatus = isBocAppInstalled(context, packageName) ?
                "installed" : "uninstalled";
        return String.format("%s?appStatus=%s&view=bsa", pageUrl, appStatus);
    }

    private static void sendButtonLog(Context context, String buttonLabel) {
        // Sends an event only while the flag is unset: whichever button is clicked first is
        // logged, and later clicks of either button are not.
        if (context == null || isButtonLogSent(context)) {
            return;
        }
        BfirstLogUtils.sendTeaserPage(buttonLabel);

        // 保存按钮埋点
        SharedPreferences shared = context.getSharedPreferences("teaserPage", Context.MODE_PRIVATE);
        // The flag is stored in the separate "teaserPage" file, so clearBocServiceUIInfo does not
        // reset it.
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("buttonLogSend", true);
        editor.apply();
    }

    private static boolean isButtonLogSent(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences shared = context.getSharedPreferences("teaserPage", Context.MODE_PRIVATE);
        return shared.getBoolean("buttonLogSend", false);
    }
    /**
     * Public so other classes can share these file and key names; clearBocServiceUIInfo empties
     * the whole file.
     */
    public interface Bfirst {
        String shared_key = "boc_service_ui_info";
        String key_banner = "top_banner_can_show_again";
        String key_teaser = "teaser_page_can_show_again";
        String key_last_time = "teaser_page_the_last_shown_time";
        String key_show_count = "teaser_page_show_again_click_count";
    }
    public static boolean isUSCountry() {
        // Compares the uppercase region code, e.g. "US". Locale.getCountry returns an empty string
        // rather than null, so equals always has a receiver.
        String current = getCurrentCountry();
        return current.equals(Locale.US.getCountry());
    }
    public  static boolean isUKCountry() {
        String current = getCurrentCountry();
        return current.equals(Locale.UK.getCountry());
    }
    private static String getCurrentCountry() {
        // Performs the same lookup as BasUtil's private helper: the uppercase region of the
        // default locale, not lowercased.
        Locale systemDefault = Locale.getDefault();
        return systemDefault.getCountry();
    }
}

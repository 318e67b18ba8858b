/*
 * Android Application that owns the app-wide device list, function list and their two factories,
 * and answers for the settings saved from them. onCreate initialises logging, directories, the SDK
 * and a crash handler, then starts LoadTask, which builds the factories and lists on a background
 * thread and loads saved settings into them. Readiness is shared through the volatile READY flag
 * plus wait/notifyAll on this object, and callers must wait for it before using the lists. Small
 * flags for EULA, analytics, OAuth info and share-driven device changes live in SharedPreferences,
 * and a static self reference set in the constructor serves getInstance.
 */
package com.obvovan.mfc.brprint_usb;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.obvovan.mfc.brprint_usb.generic.BugReportSingletonWriter;
import com.obvovan.mfc.brprint_usb.generic.BugReportUncaughtExceptionHandler;
import com.obvovan.mfc.brprint_usb.generic.FatalToast;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.generic.NetworkSwitch;
import com.obvovan.mfc.brprint_usb.generic.VersionUpUtil;
import com.obvovan.mfc.brprint_usb.generic.WidiInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceFactory;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceList;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.WifiDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncFactory;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.plugin.PluginInfo;
import com.obvovan.mfc.brprint_usb.v2.saveload.DeserializeFacrotyAdapter;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive.OneDriveUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.ModelUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.print.OfficeIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PdfIntentActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.webprint.IntentActivity;
import com.obvovan.mfc.edittor.edit.util.AsyncTaskWithTPE;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.BrotherAndroidLib;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.device.MediaSize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements DeserializeFacrotyAdapter by handing out its factories and itself as context, which
 * is why loadSettings can pass this to SaveLoadUtility.replaceLoad.
 */
public class TheApp extends Application implements DeserializeFacrotyAdapter {
    /**
     * Generated once when the class loads, so the value differs on every process start.
     */
    public static final String THEAPP_UUID = UUID.randomUUID().toString();
    private static final String TAG = TheApp.class.getSimpleName();
    private static final String SHARED_PREFS_NAME = "shared_prefs_eula";
    private static final String SHARED_PREFS_NAME_DEVICE_CHANGED = "shared_prefs_device_changed";
    private static final String SHARED_PREF_NAME_GOOGLE_OAUTH_INFO = "shared_pref_name_google_oauth_info";
    /**
     * isEulaAgreed compares the stored version with this exact number, so raising it makes every
     * earlier agreement count as not agreed.
     */
    private static final int EULA_VERSION = 5;
    private static final int GOOGLE_OAUTH_INFO_VERSION = 1;
    /**
     * Assigned in the constructor; getInstance fails with a precondition error if called before
     * the Application object exists.
     */
    private static TheApp self;
    /**
     * Created when the Application is constructed, so posted work runs on that thread's looper; it
     * drives delayedExitStart and is also passed to DeviceFactory.
     */
    private final Handler handler = new Handler();
    private DeviceFactory deviceFactory;
    private FuncFactory funcFactory;
    private DeviceList deviceList;
    private FuncList funcList;
    /**
     * Written by the LoadTask background thread and read lock-free by isReady; it becomes true
     * after loading ends, whether loading succeeded or was rolled back.
     */
    private volatile boolean READY = false;
    /**
     * True only while VersionUpUtil.updateDeviceIfVersionUp runs, letting saveSettings pass its
     * readiness check before READY is set.
     */
    private boolean isUpdateDeviceInfo = false;
    /*package*/ PluginInfo pluginInfo = new PluginInfo();
    private OneDriveUtility oneDriveUtil;
    SupplyInfo supplyInfo = new SupplyInfo();
    WidiInfo widiInfo = new WidiInfo();
    /**
     * Captured when the object is built; setLocale may replace it but never with null.
     */
    Locale locale = Locale.getDefault();

    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification = "used log routines and other. can't remove it.(ZZPX0890)")
    public TheApp() {
        self = this;
    }

    public static TheApp getInstance() {
        // Throws with "getInstance() too fast" when no instance has been constructed yet.
        return Preconditions.checkNotNull(self, "getInstance() too fast");
    }

    public void setOneDriveUtil(OneDriveUtility oneDriveUtil) {
        this.oneDriveUtil = oneDriveUtil;
    }

    public OneDriveUtility getOneDriveUtil() {
        return oneDriveUtil;
    }

    public ArrayUuidList<DeviceBase> getDeviceList() {
        // Non-null only after LoadTask has built the lists, or after a rollback that had both
        // factories available.
        return Preconditions.checkNotNull(deviceList);
    }

    public FuncList getFuncList() {
        return Preconditions.checkNotNull(funcList);
    }

    /**
     * @return {@link LoadTask} が完了したら true
     */
    public boolean isReady() {
        return READY;
    }

    /**
     * {@link LoadTask} が完了するまで待機する<br>
     * エラー発生時はパラメータがNULLで終了するので注意
     */
    public synchronized void waitForReady() throws InterruptedException {
        // The loop re-checks READY after each wake-up; because doInBackground sets READY before
        // calling notifyAll under this same monitor, a waiter either sees true at once or is
        // woken.
        while (!READY) {
            wait();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The restart check only runs on API levels above KITKAT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            restartAppIfRemovedFromMemory();
        }

        // Any Throwable during startup is logged as a bug report, shown in a toast, and ends the
        // process one second later.
        try {
            //Initialize required directories for logs and other purpose.
            Log.init(TheApp.this);
            TheDir.init(TheApp.this);
            BugReportSingletonWriter.init(TheApp.this);

            BrotherAndroidLib.initialize(this);
            pluginInfo.addDiskPrintAppInfo(getContext());
            pluginInfo.addBocAppInfo(getContext());
            pluginInfo.addEasyBuyBocAppInfo();

            // Wraps the previous default handler, so bug reporting is chained in front of the
            // existing handling rather than replacing it.
            Thread.setDefaultUncaughtExceptionHandler(
                    new BugReportUncaughtExceptionHandler(
                            Thread.getDefaultUncaughtExceptionHandler()
                    )
            );

            // On a fresh process READY is false, so each onCreate starts exactly one LoadTask.
            if (!this.isReady()) {
                new LoadTask().execute();
            }
        } catch (Throwable th) {
            failThrowable(TAG, th);
            FatalToast.makeText(this, "ApplicationContext fatal error.\n" + th.getMessage(), Toast.LENGTH_LONG).show();
            this.delayedExitStart();
        }
    }

    /**
     * Kept apart from onCreate so it can be called once storage permission is granted; an
     * IOException is printed and otherwise ignored.
     */
    public void initDirsNeedStoragePermission() {
        try {
            TheDir.initDirsOnExternalStorage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Looks at the top activity of the most recent task and, while loading is not done, relaunches
     * the launch activity with NO_HISTORY unless the top activity is the home screen, the launch
     * activity itself, or a share/launcher entry point.
     */
    private void restartAppIfRemovedFromMemory() {
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);


        // Asking for one task returns at most the current foreground task, which is the only one
        // inspected.
        List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);

        if (task != null && !task.isEmpty()) {
            if (checkFromHome(task.get(0).topActivity)) {
                return;
            }
            String currentActivity1 = task.get(0).topActivity.getClassName().toString();
            String currentActivity2 = intent.getComponent().getClassName().toString();

            // Example: if the top activity is the PDF share entry, maybeFromShare returns true and
            // no restart happens; if it is some inner screen and READY is false, the launch
            // activity is started instead.
            if (!isReady() && (!currentActivity2.equals(currentActivity1) && !maybeFromShare(currentActivity1))) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        }
    }

    /**
     * Queries every activity that handles ACTION_MAIN with CATEGORY_HOME and returns true when one
     * of their package names contains the given component's package and its filter has the home
     * category; any exception is printed and yields false.
     */
    private boolean checkFromHome(ComponentName activity) {
        boolean ret = false;
        try {
            final PackageManager pm = getBaseContext().getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.contains(activity.getPackageName()) && resolveInfo.filter.hasCategory(Intent.CATEGORY_HOME)) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Case-insensitive substring test of a class name against the simple names of the four
     * share-entry activities and the word "launcher".
     */
    private boolean maybeFromShare(String className) {
        boolean maybeFromShared = false;
        String currentActivity = className.toLowerCase(Locale.getDefault());
        String intentActivity = IntentActivity.class.getSimpleName().toString().toLowerCase(Locale.getDefault());
        String imageIntentActivity = ImageIntentActivity.class.getSimpleName().toString().toLowerCase(Locale.getDefault());
        String pdfIntentActivity = PdfIntentActivity.class.getSimpleName().toString().toLowerCase(Locale.getDefault());
        String officeIntentActivity = OfficeIntentActivity.class.getSimpleName().toString().toLowerCase(Locale.getDefault());
        String launcer = "launcher";

        // Example: "com.x.ui.print.PdfIntentActivity" lowercased contains "pdfintentactivity", so
        // the result is true.
        if (currentActivity.contains(intentActivity)
                || currentActivity.contains(imageIntentActivity)
                || currentActivity.contains(pdfIntentActivity)
                || currentActivity.contains(officeIntentActivity)
                || currentActivity.contains(launcer)) {
            maybeFromShared = true;
        }

        return maybeFromShared;
    }

    /**
     * Posts System.exit(1) one second later on the handler, which leaves time for the fatal toast
     * shown just before to appear.
     */
    private void delayedExitStart() {
        handler.postDelayed(new Runnable() {
            @Override
            @SuppressFBWarnings(value = "DM_EXIT", justification = "impossible shutdown when loadSerring=faulure && defaultlist=null (ZZPX0890)")
            public void run() {
                System.exit(1);
            }
        }, 1000);
    }

    /**
     * Allowed once READY is true or during the version-up step; otherwise throws
     * IllegalStateException. Both lists are saved only when both are non-null, while supply and
     * widi info are saved either way; IOException and RuntimeException are logged and swallowed,
     * and this is returned for chaining.
     */
    public TheApp saveSettings() {
        Log.w(TAG, "saveSettings");

        if (!isReady() && !isUpdateDeviceInfo) {
            throw new IllegalStateException("loadSettings:: AppContext initialize not yet. please waitfor isReady()=true");
        }

        try {
            if (deviceList != null && funcList != null) {
                SaveLoadUtility.save(this, deviceList);
                SaveLoadUtility.save(this, funcList);
                Log.w(TAG, "saveSettings<<end");
            } else {
                Log.w(TAG, "saveSettings<<ignored by null");
            }
            supplyInfo.save(this);
            widiInfo.save(this);
        } catch (IOException e) {
            Log.w(TAG, e);
        } catch (RuntimeException e) {
            Log.w(TAG, e);
        }

        return this;
    }

    /**
     * Needs both factories and both lists, else a precondition error. Resets the lists to factory
     * defaults, overlays saved data with replaceLoad, then tells the function list about the
     * default device so functions match it. It has no readiness check because LoadTask calls it
     * before READY is set.
     */
    public TheApp loadSettings() throws FileNotFoundException {
        Log.w(TAG, "loadSettings");
        final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory, "DeviceFactory");
        final FuncFactory funcFact = Preconditions.checkNotNull(funcFactory, "FuncFactory");
        final DeviceList devList = Preconditions.checkNotNull(deviceList, "DeviceList");
        final FuncList funcLst = Preconditions.checkNotNull(funcList, "FuncList");

        devFactory.initToList(devList);
        funcFact.initToList(funcLst);
        SaveLoadUtility.replaceLoad(devList, funcLst, this);

        funcLst.onDeviceChanged(devList.getDefault());
        supplyInfo.load(this);
        widiInfo.load(this);
        return this;
    }

    /**
     * Same reset as loadSettings without reading saved data, so lists go back to factory defaults;
     * throws IllegalStateException until READY is true.
     */
    public TheApp initSettings() {
        Log.w(TAG, "initSettings");
        if (!isReady()) {
            throw new IllegalStateException("loadSettings:: AppContext initialize not yet. please waitfor isReady()=true");
        }
        final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory, "DeviceFactory");
        final FuncFactory funcFact = Preconditions.checkNotNull(funcFactory, "FuncFactory");
        final DeviceList devList = Preconditions.checkNotNull(deviceList, "DeviceList");
        final FuncList funcLst = Preconditions.checkNotNull(funcList, "FuncList");

        devFactory.initToList(devList);
        funcFact.initToList(funcLst);

        funcLst.onDeviceChanged(devList.getDefault());
        return this;
    }

    /**
     * Picks the device type from the modelname string, creates it through the factory, makes it
     * the default and notifies the function list; nothing is saved here. Example: "GCPDevice"
     * creates a GcpDevice from the connector and ignores the image. A null modelname throws at the
     * first equals.
     */
    public void setCurrentDevice(final IConnector connector, final String modelname, final Bitmap image)
            throws ClassNotFoundException, IOException {
        Log.d(TAG, "setCurrentDevice");

        if (modelname.equals("BluetoothDevice") || modelname.equals("WiFiDevicePJ")) {
            final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory);
            final DeviceList devList = Preconditions.checkNotNull(deviceList);
            final FuncList funcLst = Preconditions.checkNotNull(funcList);
            final EsDevice dev = devFactory.createEsDevice(connector, image);
            devList.setDefault(dev);
            funcLst.onDeviceChanged(dev);
        } else if (modelname.equals("GCPDevice")) {
            final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory);
            final DeviceList devList = Preconditions.checkNotNull(deviceList);
            final FuncList funcLst = Preconditions.checkNotNull(funcList);
            final GcpDevice dev = devFactory.createGcpDevice(connector);
            devList.setDefault(dev);
            funcLst.onDeviceChanged(dev);
        } else if (modelname.equals("NFCDevice")) {
            final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory);
            final DeviceList devList = Preconditions.checkNotNull(deviceList);
            final FuncList funcLst = Preconditions.checkNotNull(funcList);
            final DeviceBase dev = devFactory.createDevice(NfcDevice.class);
            ((NfcDevice) dev).setConnector(connector);
            devList.setDefault(dev);
            funcLst.onDeviceChanged(dev);
        } else if (modelname.equals("USBDevice")) {
            final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory);
            final DeviceList devList = Preconditions.checkNotNull(deviceList);
            final FuncList funcLst = Preconditions.checkNotNull(funcList);
            final USBDevice dev = devFactory.createUSBDevice(connector);
            devList.setDefault(dev);
            funcLst.onDeviceChanged(dev);
        } else {
            final DeviceFactory devFactory = Preconditions.checkNotNull(deviceFactory);
            final DeviceList devList = Preconditions.checkNotNull(deviceList);
            final FuncList funcLst = Preconditions.checkNotNull(funcList);
            final WifiDevice dev = devFactory.createWifiDevice(connector,
                    image,
                    modelname);
            devList.setDefault(dev);
            funcLst.onDeviceChanged(dev);
        }
    }

    @Override
    public FuncFactory getFuncFactory() {
        return Preconditions.checkNotNull(
                funcFactory,
                "funcFactory initialize not yet. please exec LoadTask"
        );
    }

    @Override
    public DeviceFactory getDeviceFactory() {
        return Preconditions.checkNotNull(
                deviceFactory,
                "deviceFactory initialize not yet. please exec LoadTask"
        );
    }

    /**
     * @return SETTINGが表示されていればtrue
     */
    public boolean isSettingFuncShow() {
        // The first SettingFunc found in list order decides the result; false when the list holds
        // none.
        for (final FuncBase func : funcList) {
            if (func instanceof SettingFunc) {
                return (func.getVisibility() == View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * Logs under this class's TAG with the caller's tag and throwable class in the message, then
     * writes a bug report for the current thread.
     */
    public static void failThrowable(final String tag, final Throwable throwable) {
        final String message = "TheApp#FailThrowable TAG=" + tag
                + " Throwable=" + throwable.getClass();
        Log.e(TAG, message, throwable);
        BugReportSingletonWriter.save(Thread.currentThread(), throwable);
    }

    /**
     * Logs the optional message and throwable class, then finishes the activity so it does not
     * continue with bad intent data.
     */
    public static void failIntentArgument(Activity a, String message, Throwable throwable) {
        final String m2 = "TheApp#FailIntentArgument Activity=" + a.getClass()
                + (message != null ? " message=" + message : "")
                + (throwable != null ? " Throwable=" + throwable.getClass() : "");
        Log.e(TAG, m2, throwable);
        a.finish();
    }

    public static void failIntentArgument(Fragment f, String message, Throwable throwable) {
        // A detached fragment has no activity; then the error is only logged and nothing is
        // finished.
        final Activity a = f.getActivity();
        final String m2 = "TheApp#FailIntentArgument"
                + ((a != null) ? " Activity=" + a.getClass() : "")
                + " Fragment=" + f.getClass()
                + (message != null ? " message=" + message : "")
                + (throwable != null ? " Throwable=" + throwable.getClass() : "");
        Log.e(TAG, m2, throwable);
        if (a != null) {
            a.finish();
        }
    }

    public static InetAddress createNullInet() {
        try {
            return Preconditions.checkNotNull(Inet4Address.getByAddress(new byte[]{0, 0, 0, 1}));
        } catch (UnknownHostException ignore) {
            throw new RuntimeException("can't create 0.0.0.1 (impossible)");
        }
    }

    public boolean isEnableAnalytics() {
        // A missing key reads as false, so analytics stays off until setEnableAnalytics(true) is
        // called.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getBoolean(PrefsKey.EnableAnalytics.name(), false);
        }
        return false;
    }

    /**
     * ANALYTICSの許諾状態を設定する<br>
     * 設定後、起動中のActivityのやり直しは必要。
     */
    public synchronized void setEnableAnalytics(final boolean enable) {
        // commit writes synchronously, so a following isEnableAnalytics call already sees the new
        // value.
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean(PrefsKey.EnableAnalytics.name(), enable);
                editor.commit();
            }
        }
    }

    public boolean isEulaAgreed() {
        // A missing version key reads as 1, so a fresh install returns false; a stored 4 after
        // EULA_VERSION became 5 also returns false.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            return ((sp.getInt(PrefsKey.EULAVersion.name(), 1)) == EULA_VERSION);
        }
        return true;
    }

    /**
     * Stores the show flag and the current EULA_VERSION, so isEulaAgreed returns true after any
     * call, whatever value show has.
     */
    public synchronized void setEulaAgreed(final boolean show) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean(PrefsKey.showEULA.name(), show);
                editor.putInt(PrefsKey.EULAVersion.name(), EULA_VERSION);
                editor.commit();
            }
        }
    }

    public boolean isGoogleOAuthInfoUpdated() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME_GOOGLE_OAUTH_INFO, Context.MODE_PRIVATE);
        // True when the stored version differs from GOOGLE_OAUTH_INFO_VERSION; a missing key reads
        // as 0, so a fresh install returns true.
        return ((sp != null) && (sp.getInt("shared_pref_key_google_oauth_info_version", 0) != GOOGLE_OAUTH_INFO_VERSION));
    }

    public synchronized void setGoogleOAuthInfoUpdated() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME_GOOGLE_OAUTH_INFO, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("shared_pref_key_google_oauth_info_version", GOOGLE_OAUTH_INFO_VERSION);
                // apply writes asynchronously; in-process reads still see 1 at once, so
                // isGoogleOAuthInfoUpdated turns false.
                editor.apply();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here because attachBaseContext comes before onCreate, so classes
        // in secondary dex files are loadable by the time startup code uses them.
        MultiDex.install(this);
    }

    public boolean isDeviceChangedFromShare() {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME_DEVICE_CHANGED, Context.MODE_PRIVATE);
        if (sp != null) {
            // A missing key reads as false.
            return sp.getBoolean("device_changed_prefs_key", false);
        }
        return false;
    }

    public synchronized void setDeviceChangedFromShare(final boolean status) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME_DEVICE_CHANGED, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean("device_changed_prefs_key", status);
                // commit writes synchronously, so isDeviceChangedFromShare reflects the new status
                // right after this returns.
                editor.commit();
            }
        }
    }

    public PluginInfo getPluginInfo() {
        return pluginInfo;
    }

    public SupplyInfo getSupplyInfo() {
        return supplyInfo;
    }
    public WidiInfo getWidiInfo(){
        return  widiInfo;
    }
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        // A null locale is rejected with NullPointerException and the current locale is kept.
        if (locale != null) {
            this.locale = locale;
        } else {
            throw new NullPointerException("locale");
        }
    }

    /**
     * Background loader: builds factories and lists, loads saved settings, applies the BH17HT
     * paper change and the version-up update. Any Throwable triggers rollback to default lists;
     * READY is then set and waiters are woken, and onPostExecute exits the process if the lists
     * stayed null.
     */
    private class LoadTask extends AsyncTaskWithTPE<Void, Void, Void> {
        private Throwable throwable = null;
        private final Context context;

        public LoadTask() {
            super();
            context = TheApp.this;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A cancelled task returns here, before READY is set, so READY stays false.
            if (this.isCancelled())
                return null;

            try {
                NetworkSwitch.checkNetworkTransport(TheApp.this.getApplicationContext(), null);
                GcpDescHelper.init(context);
                TheApp.this.deviceFactory = new DeviceFactory(context, handler);
                TheApp.this.funcFactory = new FuncFactory(context);

                // Lists are created from factory defaults first because loadSettings requires all
                // four objects to be non-null.
                TheApp.this.deviceList = new DeviceList(TheApp.this.deviceFactory.getDefaultDevice());
                TheApp.this.funcList = new FuncList(TheApp.this.funcFactory.getNullFunc());
                TheApp.this.loadSettings();

                addLandscapePapersIfBH17HT();
                // The flag brackets the version-up step so saveSettings called inside it passes
                // its readiness check while READY is still false.
                isUpdateDeviceInfo = true;
                VersionUpUtil.updateDeviceIfVersionUp();
                isUpdateDeviceInfo = false;

            } catch (RuntimeException e) {
                e.printStackTrace();
                rollback();
                this.throwable = e;
            } catch (IOException e) {
                e.printStackTrace();
                rollback();
                this.throwable = e;
            } catch (Throwable e) {
                e.printStackTrace();
                failThrowable(TAG, e);
                rollback();
                this.throwable = e;
            }

            // Set before the synchronized notifyAll so a waiter woken by it reads true in
            // waitForReady.
            READY = true;
            synchronized (TheApp.this) {
                TheApp.this.notifyAll();
            }
            return null;
        }

        /**
         * Runs its change at most once per install, tracked by a ModelUtility flag. For a
         * non-BH17HT default device it only marks the work done; for BH17HT it turns on the
         * no-rotate capability, replaces the landscape paper list with BH17HT_LANDSCAPE_PAPERS and
         * saves the device list.
         */
        private void addLandscapePapersIfBH17HT() {
            final DeviceList devList = Preconditions.checkNotNull(TheApp.this.deviceList, "DeviceList");

            if (ModelUtility.isBH17HTLandscapePaperAlreadyAdded(getApplicationContext())) {
                // Already added the papers.
                return;
            }
            if (!ModelUtility.isBH17HTModel(devList.getDefault().getConnector())) {
                // Set flag to true, so the process will be avoided in the next time.
                ModelUtility.setBH17HTLandscapePaperAlreadyAdded(getApplicationContext(), true);
                return;
            }

            boolean flag = true;
            try {
                devList.getDefault().getConnector().getDevice().printer.capabilities.isBrIPrintDxNoRotateSupported = true;
                List<MediaSize> list = devList.getDefault().getConnector().getDevice().printer.capabilities.landscapePaperSizes;
                // A missing list is created and attached to the capabilities; an existing one is
                // cleared so the papers are not added twice.
                if (list == null) {
                    list = new ArrayList<>();
                    devList.getDefault().getConnector().getDevice().printer.capabilities.landscapePaperSizes = list;
                } else {
                    list.clear();
                }
                list.addAll(ModelUtility.BH17HT_LANDSCAPE_PAPERS);
                SaveLoadUtility.save(getApplicationContext(), devList);
            } catch (IOException e) {
                // On IOException the flag is stored as false, so the change runs again on the next
                // launch; a NullPointerException still stores true.
                flag = false;
            } catch (NullPointerException ignored) {
            }
            ModelUtility.setBH17HTLandscapePaperAlreadyAdded(getApplicationContext(), flag);
        }

        /**
         * With both factories present, installs fresh default lists, resets them and syncs the
         * function list to the default device; without them both lists become null, which
         * onPostExecute treats as fatal.
         */
        private void rollback() {
            final DeviceFactory devFactory = TheApp.this.deviceFactory;
            final FuncFactory funcFact = TheApp.this.funcFactory;
            if ((devFactory != null) && (funcFact != null)) {
                // The chained assignment updates the field and the local variable together.
                final DeviceList devList = TheApp.this.deviceList = new DeviceList(devFactory.getDefaultDevice());
                final FuncList funcLst = TheApp.this.funcList = new FuncList(funcFact.getNullFunc());
                devFactory.initToList(devList);
                funcFact.initToList(funcLst);

                funcLst.onDeviceChanged(devList.getDefault());

            } else {
                TheApp.this.deviceList = null;
                TheApp.this.funcList = null;
            }
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final Throwable throwable = getThrowable();
            if (throwable != null && (deviceList == null || funcList == null)) {
                FatalToast.makeText(
                        TheApp.this,
                        "Settings Initialized\n(" + throwable.getClass().getSimpleName() + ")",
                        Toast.LENGTH_SHORT
                ).show();
                TheApp.this.delayedExitStart();
                SaveLoadUtility.deleteSettings();
            }
        }
    }

    /**
     * The constant names themselves are the preference keys through name(), so renaming one
     * changes which stored value is read.
     */
    private enum PrefsKey {showEULA, EULAVersion, EnableAnalytics}

    @Override
    public Context getContext() {
        return this;
    }
}

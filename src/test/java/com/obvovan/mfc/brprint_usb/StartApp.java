package com.obvovan.mfc.brprint_usb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;

import com.obvovan.mfc.brprint_usb.v2.ui.top.EulaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): {@code mvn -B -q test -Dtest=StartApp}. The host's part only:
 * Robolectric starts the manifest's application (TheApp) and launcher activity; this class plays
 * the phone (USB host feature, storage permission granted) and the user (scroll the EULA to its
 * end, OK), waits for the activity each screen starts, prints the one showing and writes
 * target/screens/*.png. Its name matches no surefire test pattern, so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        prepareHost();
        final Activity splash = launch();
        Activity showing = startNext(splash);
        if (showing instanceof EulaActivity) {
            screenshot(showing, "eula");
            final Intent eulaIntent = showing.getIntent();
            agree(showing);
            shadowOf(splash).receiveResult(eulaIntent, Activity.RESULT_CANCELED, null);
            showing = startNext(splash);
        }
        System.out.println("Showing: " + showing.getClass().getName());
        System.out.println("Screenshot: " + screenshot(showing, "top"));
    }

    /** The phone: it has a USB host, and the user has allowed storage access. */
    public static void prepareHost() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * TheApp once its LoadTask has ended. The host never blocks its main thread on that
     * (SplashActivity waits on a pool thread), so this runs the main looper meanwhile. If
     * TheApp.onCreate failed before it started LoadTask, the app only posts its exit: this then
     * fails after 30 seconds, where blocking in waitForReady() would hang the run.
     */
    public static TheApp ready() throws InterruptedException {
        final TheApp app = TheApp.getInstance();
        final long end = System.currentTimeMillis() + 30000;
        while (!app.isReady()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("TheApp's LoadTask never ran: TheApp.onCreate failed before it ("
                        + ShadowToast.getTextOfLatestToast() + ")");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return app;
    }

    /** Starts the manifest's launcher activity as the home screen would. */
    public static Activity launch() throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity start(final Intent intent) throws ClassNotFoundException {
        final Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper until the activity has started another one (the app's background tasks
     * post their results there), then starts that one. Fails after 30 seconds.
     */
    public static Activity startNext(final Activity from) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return start(next);
    }

    /** The user reads the EULA to its end (OK is enabled only then) and taps OK. */
    public static void agree(final Activity eula) {
        final ScrollView scroll = eula.findViewById(R.id.scrollViewLicense);
        // ScrollView clamps this to the last position, where the text's end shows.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        final View ok = eula.findViewById(R.id.eulaOkButton);
        if (!ok.isEnabled()) {
            throw new AssertionError("OK still disabled at the end of the EULA");
        }
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(final Activity activity, final String name) throws IOException {
        final View root = activity.getWindow().getDecorView().getRootView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = new File(System.getProperty("basedir", "."), "target/screens");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        final File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

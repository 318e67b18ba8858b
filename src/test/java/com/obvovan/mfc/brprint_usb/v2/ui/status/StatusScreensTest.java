package com.obvovan.mfc.brprint_usb.v2.ui.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.status.utils.InkLevelGraphView;
import com.obvovan.mfc.brprint_usb.v2.ui.top.AboutActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.PrivacyPolicyActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.TopActivity;
import com.obvovan.sdk.common.device.CountrySpec;
import com.obvovan.sdk.network.NetworkConnector;
import com.obvovan.server.notice.VersionNoticeServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.device.StandinDevice;

/** Status screen, print settings, info screens and the firmware notice, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatusScreensTest {
    private StandinDevice device;
    private VersionNoticeServer notice;
    private SSLSocketFactory defaultFactory;
    /**
     * Left on the home screen with the device selected and the change-device dialog gone, the
     * state each test starts from.
     */
    private TopActivity top;
    @Rule
    public final TestName name = new TestName();

    /** From the start, the stand-in device is chosen the way the finder's result is applied. */
    @Before
    public void chooseStandinDevice() throws Exception {
        StartApp.prepareHost();
        // With the EULA agreed, launch leads to TopActivity instead of EulaActivity, as
        // StartTest's fresh install shows.
        TheApp.getInstance().setEulaAgreed(true);
        device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        notice = new VersionNoticeServer(0, new File("stubs/notice-models.txt"));
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Set before the property and the launch, so the app's first HTTPS call to the notice
        // server already uses the server's client socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(notice.clientSocketFactory());
        // The status test wants no newer version known: the firmware checks that the device change
        // starts (the home screen's and the settings tile's, each saving its result) find no server.
        System.setProperty("mfc.notice.url", "statusShowsModelStateAndInkLevels".equals(name.getMethodName())
                ? "https://127.0.0.1:9/" : notice.url());
        top = (TopActivity) StartApp.startNext(StartApp.launch());
        // The connector must validate before it is handed to the home screen as the selected
        // device.
        NetworkConnector connector = new NetworkConnector("127.0.0.1", CountrySpec.Others);
        assertTrue(connector.validate());
        top.onSelectedDevice(connector, null, "WiFiDevice");
        ((DialogFragment) await(top, "dialog_change_device")).dismiss();
    }

    @After
    public void stop() {
        // Global state is put back before the servers stop, so nothing keeps pointing at a stopped
        // server.
        System.clearProperty("mfc.notice.url");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        notice.stop();
        device.stop();
    }

    @Test
    public void statusShowsModelStateAndInkLevels() throws Exception {
        // The firmware notice would stand in the state's place: here no newer version is known.
        TheApp.getInstance().getFuncList().get(SettingFunc.UUID_SELF).onClickTopFuncButton(top);
        final Activity status = StartApp.startNext(top);
        // The action bar title is the model name the device reports.
        assertEquals("MFC-J5555DW", ((AppCompatActivity) status).getSupportActionBar().getTitle());
        // ids and levels pair by index: the C_k_box graph must reach 72, C_c_box 55, C_m_box 8 and
        // C_y_box 91. Each graph's private mInkLife field is read by reflection, polled because
        // the screen fills it from the device over time.
        final int[] ids = {R.id.C_k_box, R.id.C_c_box, R.id.C_m_box, R.id.C_y_box};
        final int[] levels = {72, 55, 8, 91};
        for (int i = 0; i < 4; i++) {
            final InkLevelGraphView graph = status.findViewById(ids[i]);
            final int level = levels[i];
            until(() -> level == (int) ReflectionHelpers.getField(graph, "mInkLife"));
        }
        final TextView state = status.findViewById(R.id.status_textview);
        until(() -> status.getString(R.string.status_online).equals(state.getText().toString()));
        StartApp.screenshot(status, "status");

        // After the device switches to cover_open, the screen's next poll must show the error
        // state and a non-empty error text in its status bar.
        device.setStatus("cover_open");
        until(() -> status.getString(R.string.status_error).equals(state.getText().toString()));
        assertFalse(((TextView) status.findViewById(R.id.statusbar_error_info_textview)).getText().toString().isEmpty());

        // the firmware box opens the firmware screen, which for current firmware shows only its message
        PrintFlow.pause();
        status.findViewById(R.id.status_firmver_box).performClick();
        final Activity firmware = StartApp.startNext(status);
        assertTrue(firmware.findViewById(R.id.firm_update_latest_ver).isShown());
        assertFalse(firmware.findViewById(R.id.firmware_update_view).isShown());
        assertFalse(firmware.findViewById(R.id.firmware_update_faq).isShown());
    }

    /** The print preview's settings entry: a changed paper size is kept in the ticket the next preview uses. */
    @Test
    public void changedPrintSettingIsKeptInTicket() throws Exception {
        File doc = File.createTempFile("note", ".txt");
        java.nio.file.Files.write(doc.toPath(), "A line\n".getBytes("UTF-8"));
        File root = android.os.Environment.getExternalStorageDirectory();
        assertTrue(root.isDirectory() || root.mkdirs());
        Activity preview = PrintFlow.openDocument(doc);
        Activity settings = openSettings(preview);
        ListPreference size = paperSize(settings);
        // Picks entry 0 unless the current value equals entry 0, then entry 1; with entries A4,
        // Letter and value A4, chosen is Letter. This compares a label with a value, so it assumes
        // the two are equal.
        final String chosen = size.getEntries()[size.getEntries()[0].equals(size.getValue()) ? 1 : 0].toString();
        // Calls the change listener directly as a user's pick would, and stores the value only if
        // the listener accepts it.
        if (size.getOnPreferenceChangeListener().onPreferenceChange(size, chosen)) {
            size.setValue(chosen);
        }
        settings.onBackPressed();
        // receiveResult hands the settings' result code and intent to the preview's
        // onActivityResult, because Robolectric does not deliver it itself.
        shadowOf(preview).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // the preview renders anew under the changed ticket (its progress dialog comes and goes)
        until(() -> preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        preview.onBackPressed(); // leaving unprinted asks first
        final DialogFragment confirm = (DialogFragment) await((FragmentActivity) preview, PrintPreviewActivity.FMTAG_CONFIRM_FILE_NOT_PRINTED);
        until(() -> confirm.getDialog() != null && confirm.getDialog().isShowing());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(preview::isFinishing);

        // A fresh preview of the same file must show the chosen size, proving the change was kept
        // beyond the first preview.
        assertEquals(chosen, paperSize(openSettings(PrintFlow.openDocument(doc))).getSummary().toString());
    }

    /** The home screen's info button; each row of the info screen: its screens open; other apps open their store page. */
    @Test
    public void eachInfoScreenOpens() throws Exception {
        PrintFlow.pause();
        top.findViewById(R.id.info_notice_button).performClick();
        final Activity info = StartApp.startNext(top);
        // only the firmware row shows a switch
        for (int id : new int[]{R.id.info_list, R.id.info_firmware_list, R.id.info_others_list}) {
            ListView list = info.findViewById(id);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // For every row, the switch is visible exactly when the row is in the firmware
                // list.
                assertEquals(id == R.id.info_firmware_list, row.findViewById(R.id.info_item_switch).getVisibility() == View.VISIBLE);
            }
        }
        final List<String> opened = new ArrayList<>();
        for (int id : new int[]{2131231255, 2131231083, 2131231249}) {
            ListView list = info.findViewById(id);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Thread.sleep(250); // a user's pace: the screens ignore starts within 200 ms
                // A null view is enough here, since the click is dispatched by position.
                list.performItemClick(null, i, i);
                Intent next = shadowOf(info).getNextStartedActivity();
                // An intent without a component targets another app; only its data host is
                // recorded and nothing is started.
                if (next.getComponent() == null) {
                    opened.add(next.getData().getHost());
                    continue;
                }
                Activity screen = StartApp.start(next);
                // A screen that finishes at once would mean it refused to open.
                assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
                // The About screen must show the version label followed by 1.0, and the privacy
                // screen must name the analytics privacy page.
                if (screen instanceof AboutActivity) {
                    assertEquals(screen.getString(R.string.ma_version) + " 1.0",
                            ((TextView) screen.findViewById(R.id.app_version_number_textview)).getText().toString());
                } else if (screen instanceof PrivacyPolicyActivity) {
                    assertTrue(((TextView) screen.findViewById(R.id.analyticsTextView)).getText().toString()
                            .contains("http://www.google.com/analytics/learn/privacy.html"));
                }
                opened.add(screen.getClass().getSimpleName());
            }
        }
        // Sorting makes the check independent of list and row order; the expected list holds five
        // screens and two store hosts.
        java.util.Collections.sort(opened);
        assertEquals("[AboutActivity, AccountManagementActivity, InfoEulaActivity, LicenseActivity, "
                + "PrivacyPolicyActivity, play.google.com, play.google.com]", opened.toString());
    }

    @Test
    public void firmwareCheckReportsNewerVersion() throws Exception {
        // In this test the notice URL is the server's, so the home screen's firmware check shows
        // its dialog and saves the newer MAIN version it reported.
        android.support.v4.app.Fragment notice = (android.support.v4.app.Fragment) await(top, "firm_update_dialog");
        assertEquals("M1905051201", SaveLoadUtility.loadFirmVerUpdateInfo().getNewVersionInfo().getFirmVersions().get("MAIN"));

        // the notice's update button: the firmware update screen, whose link opens the device's update page
        PrintFlow.pause();
        // The notice's OK button opens the firmware update screen, which for a newer version shows
        // the link and the FAQ but not the latest-version message.
        notice.getView().findViewById(R.id.btn_ok).performClick();
        final Activity update = StartApp.startNext(top);
        final TextView link = update.findViewById(R.id.firmware_update_view);
        assertTrue(link.isShown() && link.getText().length() > 0);
        final TextView faq = update.findViewById(R.id.firmware_update_faq);
        assertTrue(faq.isShown() && faq.getText().length() > 0);
        assertFalse(update.findViewById(R.id.firm_update_latest_ver).isShown());
        PrintFlow.pause();
        link.performClick();
        // The link starts a view intent; its URL is fetched for real and must answer 200 with the
        // update page's heading.
        final java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(
                shadowOf(update).getNextStartedActivity().getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("<h1>Firmware update</h1>"));
    }

    /** Waits for the preview's pages and opens its settings entry. */
    private static Activity openSettings(Activity preview) throws Exception {
        until(() -> preview.findViewById(R.id.vp_preview_print_button) != null
                && preview.findViewById(R.id.vp_preview_print_button).isEnabled());
        PrintFlow.pause();
        assertTrue(shadowOf(preview).clickMenuItem(1));
        return StartApp.startNext(preview);
    }

    private static ListPreference paperSize(Activity settings) {
        // The same two-level lookup as in the skip-tray test: fragmentlist, then its child
        // fragment prefattr, then the paper size key.
        android.support.v4.preference.PreferenceFragment attr = (android.support.v4.preference.PreferenceFragment)
                ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.fragmentlist)
                        .getChildFragmentManager().findFragmentById(R.id.prefattr);
        return (ListPreference) attr.getPreferenceScreen().findPreference(settings.getString(R.string.print_paper_size_key));
    }

    private static Object await(FragmentActivity a, String tag) throws Exception {
        until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // A second lookup returns the fragment the wait found.
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the main looper (and its clock, for the screens' polling) until the condition holds; 60 s at most. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, since idleFor advances only the looper's clock.
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the looper clock 100 ms and runs tasks now due, so screens' delayed
            // polling fires; about 600 passes fit in the 60 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The 20 ms real sleep lets background threads, such as network calls, make progress
            // between passes.
            Thread.sleep(20);
        }
    }
}

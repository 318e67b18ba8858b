/*
 * Tests the firmware check in two steps. MibCheckThread reads model, spec and firmware lines from
 * a device on loopback and passes a FirmVersionInfo to its callback. CheckThread sends such info
 * to a local notice server over HTTPS and reports whether newer firmware exists. Both threads
 * report through a main-looper Handler, so run starts the thread, joins it and then idles the main
 * looper to deliver the callbacks into result. A last test parses an indented notice answer
 * directly.
 */
package com.obvovan.mfc.firmupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.obvovan.server.notice.VersionNoticeServer;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareCheckTest {
    /**
     * Slot 0 gets the success value; slot 1 gets the failure or the second success value. Both
     * callbacks and the asserts use it.
     */
    private final Object[] result = new Object[2];

    @Test
    public void firmwareLinesFromDeviceParsed() throws Exception {
        // Ephemeral ports keep the device from clashing with ports already in use.
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"),
                StandinDevice.Ports.ephemeral()).applyClientSettings();
        try {
            run(new MibCheckThread(new Handler(Looper.getMainLooper()), new MibCheckCallbackIfc() {
                @Override
                public void onMibCheckResultSuccess(FirmVersionInfo info) {
                    result[0] = info;
                }

                @Override
                public void onMibCheckResultFailure(MibCheckException e) {
                    result[1] = e;
                }
            }, "127.0.0.1"));
        } finally {
            // Stopped even when the check throws.
            device.stop();
        }
        // After a failure callback, slot 0 stays null, and getModel then throws.
        FirmVersionInfo info = (FirmVersionInfo) result[0];
        assertEquals("MFC-J5555DW", info.getModel());
        assertEquals("0001", info.getSpec());
        Hashtable<String, String> expected = new Hashtable<>();
        expected.put("MAIN", "M1905051200");
        expected.put("SUB1", "1.05");
        expected.put("SUB2", "A");
        assertEquals(expected, info.getFirmVersions());
    }

    @Test
    public void noticeAnswerParsed() throws Exception {
        FirmVersionInfo info = new FirmVersionInfo();
        // MAIN is paired with 1.09, while "K" comes before FIRMID "SUB1" and is still paired with
        // SUB1.
        info.loadFromMIB(Arrays.asList("MODEL=\"PX-200\"", "SPEC=\"0400\"",
                "FIRMID=\"MAIN\"", "FIRMVER=\"1.09\"", "FIRMVER=\"K\"", "FIRMID=\"SUB1\""));
        // a version before its id is paired with it as well
        assertEquals("K", info.getFirmVersions().get("SUB1"));
        VersionNoticeServer server = new VersionNoticeServer(0, new File("stubs/notice-models.txt"));
        // Saved so the finally block can restore the process-wide default for the tests that
        // follow.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            // HTTPS connections in this test use the notice server's client socket factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
            // Set only for this check and cleared in finally.
            System.setProperty("mfc.notice.url", server.url());
            run(new CheckThread(new Handler(Looper.getMainLooper()), new CheckCallbackIfc() {
                @Override
                public void onCheckResultSuccess(boolean hasUpdate, NewVersionInfo newVersionInfo) {
                    result[0] = hasUpdate;
                    result[1] = newVersionInfo;
                }

                @Override
                public void onCheckResultFailure(CheckException e) {
                    // A failure overwrites slot 0, so the Boolean.TRUE assert below fails.
                    result[0] = e;
                }
            }, info));
        } finally {
            System.clearProperty("mfc.notice.url");
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop();
        }
        assertEquals(Boolean.TRUE, result[0]);
        // PX-200 has newer firmware for MAIN only
        Hashtable<String, String> expected = new Hashtable<>();
        expected.put("MAIN", "1.10");
        assertEquals(expected, ((NewVersionInfo) result[1]).getFirmVersions());
    }

    @Test
    public void indentedNoticeAnswerParsed() throws Exception {
        // The line breaks and indentation between the elements must not stop Id and NewVersion
        // from being read.
        ResponseHandler handler = CheckThread.parseResponse("<NoticeResponse><Model>\n"
                + "  <Firm>\n    <Id>MAIN</Id>\n    <NewVersion>1.10</NewVersion>\n  </Firm>\n"
                + "</Model></NoticeResponse>");
        Hashtable<String, String> expected = new Hashtable<>();
        expected.put("MAIN", "1.10");
        assertEquals(expected, handler.getNewVersionInfo().getFirmVersions());
    }

    private static void run(Thread thread) throws InterruptedException {
        thread.start();
        // The join gives up after 30 s; if the thread hangs, the callbacks never fill result and
        // the asserts fail.
        thread.join(30000);
        // Callbacks posted to the main Handler run only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

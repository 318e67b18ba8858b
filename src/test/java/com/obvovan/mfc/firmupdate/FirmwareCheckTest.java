package com.obvovan.mfc.firmupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.obvovan.mfc.mfcpcontrol.SnmpTestAgent;
import com.obvovan.server.notice.VersionNoticeServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareCheckTest {
    private final Object[] result = new Object[2];

    @Test
    public void firmwareLinesFromDeviceParsed() throws Exception {
        Map<String, Variable> mib = new HashMap<>();
        String[] lines = {"MODEL=\"PX-100\"", "SPEC=\"0400\"", "FIRMID=\"MAIN\"", "FIRMVER=\"1.05\"",
                "FIRMVER=\"K\"", "FIRMID=\"SUB1\"", "\f"};
        for (int i = 0; i < lines.length; i++) {
            mib.put("1.3.6.1.4.1.2435.2.4.3.99.3.1.6.1.2." + (i + 1), new OctetString(lines[i]));
        }
        try (SnmpTestAgent agent = new SnmpTestAgent(mib)) {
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
        }
        FirmVersionInfo info = (FirmVersionInfo) result[0];
        assertEquals("PX-100", info.getModel());
        assertEquals("0400", info.getSpec());
        Hashtable<String, String> expected = new Hashtable<>();
        expected.put("MAIN", "1.05");
        expected.put("SUB1", "K");
        assertEquals(expected, info.getFirmVersions());
    }

    @Test
    public void noticeAnswerParsed() throws Exception {
        FirmVersionInfo info = new FirmVersionInfo();
        info.loadFromMIB(Arrays.asList("MODEL=\"PX-200\"", "SPEC=\"0400\"",
                "FIRMID=\"MAIN\"", "FIRMVER=\"1.09\"", "FIRMID=\"SUB1\"", "FIRMVER=\"K\""));
        VersionNoticeServer server = new VersionNoticeServer(0, new File("stubs/notice-models.txt"));
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
            System.setProperty("mfc.notice.url", server.url());
            run(new CheckThread(new Handler(Looper.getMainLooper()), new CheckCallbackIfc() {
                @Override
                public void onCheckResultSuccess(boolean hasUpdate, NewVersionInfo newVersionInfo) {
                    result[0] = hasUpdate;
                    result[1] = newVersionInfo;
                }

                @Override
                public void onCheckResultFailure(CheckException e) {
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

    private static void run(Thread thread) throws InterruptedException {
        thread.start();
        thread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.obvovan.mfc.brprint_usb.v2.ui.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.StartApp;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.dev.func.EWSFunc;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.TopFuncButton;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintFlow;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.StandinDevice;

/** The home screen's web-page tile of a device without the web API. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWebPageTest {

    @Test
    public void deviceWithoutWebApiShowsTheWebPageTileThatOpensItsPage() throws Exception {
        StandinDevice device = PrintFlow.chooseStandinDevice("phoenix.supported", "false");
        try {
            TheApp.getInstance().saveSettings();
            TopActivity top = (TopActivity) StartApp.startNext(StartApp.launch());

            // One-element arrays let the polling lambdas store what they found, since a lambda
            // cannot assign a local variable.
            TopFuncButton[] tile = new TopFuncButton[1];
            // Polled because the tile appears only once the home screen has built its pages for
            // the device.
            PrintFlow.waitFor(() -> (tile[0] = ewsTile(top.findViewById(R.id.pager))) != null);
            PrintFlow.pause();
            tile[0].findViewById(R.id.button).performClick();
            Intent[] opened = new Intent[1];
            // The intent is taken from the application's shadow because the tile's click may start
            // it through a context other than the activity.
            PrintFlow.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

            assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
            assertEquals("http://127.0.0.1:" + device.httpPort() + "/", opened[0].getDataString());
            try (InputStream page = new URL(opened[0].getDataString()).openStream()) {
                assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>MFC-J5555DW</h1>"));
            }
        } finally {
            device.stop();
        }
    }

    /**
     * Depth-first search that returns the first shown TopFuncButton holding an EWSFunc, checking a
     * view before its children and children in order, and null when none matches. isShown skips
     * tiles on hidden pages; the loop condition tests ViewGroup on each pass, so the casts cannot
     * fail.
     */
    private static TopFuncButton ewsTile(View v) {
        if (v instanceof TopFuncButton && ((TopFuncButton) v).getFunc() instanceof EWSFunc && v.isShown()) {
            return (TopFuncButton) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TopFuncButton b = ewsTile(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}

/*
 * Checks that FaxEntryAdapter lists a received-fax feed fetched from a StandinDevice over HTTPS,
 * sorted by date both ways. The test logs in through PhoenixControl, fetches the feed inside one
 * session, then moves the feed's first entry to the end. That way the adapter's own sort, not the
 * feed's order, decides which entry comes first. It then checks the row count, the first caller
 * ID, the unread count, the caller text in a built row view, and the first caller under the
 * oldest-first sort.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.fax.rx;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.serio.SerioControl;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FaxEntryAdapterTest {

    /** The stand-in device's received-fax feed, listed newest first, oldest first on the second date tab. */
    @Test
    public void listsReceivedFaxFeed() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral());
        try {
            // The node name joins the loopback address with whatever HTTPS port the started device
            // reports.
            SerioControl.Config config = new SerioControl.Config().setNodeName("127.0.0.1:" + device.httpsPort()).setUA("ua");
            config.username = "Public";
            config.password = "0000";
            PhoenixControl pc = new PhoenixControl(config);
            // The feed is fetched inside a session that is opened here and closed right after the
            // fetch.
            pc.createSession();
            FaxFeed feed = pc.executeGetFaxFeed();
            pc.deleteSession();
            // older fax first, so the order below is the adapter's
            feed.getFaxEntryList().add(feed.getFaxEntryList().remove(0));

            FaxEntryAdapter adapter = new FaxEntryAdapter(RuntimeEnvironment.getApplication(), feed, FaxEntryAdapter.SORT_DATE);
            assertEquals(2, adapter.getCount());
            assertEquals("0312345678", adapter.getItem(0).getCallerId());
            assertEquals(1, FaxEntryListUtil.countUnread(adapter.getEntryList()));
            FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
            // getView is given no view to reuse, so it builds a fresh row, whose caller field must
            // show the same ID as the item.
            TextView caller = (TextView) adapter.getView(0, null, parent).findViewById(R.id.faxentry_caller);
            assertEquals("0312345678", caller.getText().toString());

            adapter = new FaxEntryAdapter(RuntimeEnvironment.getApplication(), feed, FaxEntryAdapter.SORT_DATE_OLDEST);
            assertEquals("0698765432", adapter.getItem(0).getCallerId());
        } finally {
            // Stopping in finally releases the device even when an assertion above fails.
            device.stop();
        }
    }
}

/*
 * Drives PhoenixControl against a device's HTTPS web API: capabilities under locks, the fax feed
 * with an image download and a read-flag update, speed-dial vCards, and digest authentication.
 * Each test gets a freshly started device. control builds a client for that device's HTTPS port
 * with the user Public and the given password. createSession comes before the feed, image, update
 * and phone-book calls, and deleteSession comes last, while getMfpCapabilities is also called
 * without a session.
 */
package com.obvovan.mfc.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvovan.mfc.phoenix.capabilities.Capabilities;
import com.obvovan.mfc.phoenix.capabilities.GeneralPhoneBookCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.serio.SerioControl;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.obvovan.mfc.phoenix.vcards.Responses;
import com.obvovan.mfc.phoenix.vcards.Vcard;
import com.obvovan.mfc.phoenix.vcards.Vcards;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoenixControlTest {
    private StandinDevice device;

    @Before
    public void startDevice() throws Exception {
        device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral());
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    /** The device web API over HTTPS with the user WifiDevice gives. */
    private PhoenixControl control(String password) {
        // The HTTPS port is assigned when the device starts, so it is read from the device each
        // time a client is built.
        SerioControl.Config config = new SerioControl.Config()
                .setNodeName("127.0.0.1:" + device.httpsPort()).setUA("ua");
        config.username = "Public";
        config.password = password;
        return new PhoenixControl(config);
    }

    @Test
    public void capabilitiesCopyConstrainedDown() throws Exception {
        // The function lock makes fax report SecureFunctionLock, the locked address book makes
        // speed dial Forbidden, and with group.1 set to null no group phone book is returned.
        device.set("sfl", "true");
        device.set("address.book.locked", "true");
        device.set("group.1", null);
        Capabilities caps = control("0000").getMfpCapabilities();
        assertEquals(Constrained.SecureFunctionLock, caps.getFax().getConstrained());
        assertEquals(Constrained.Forbidden, caps.getPhoneBook(PhoneBookType.Speed).getConstrained());
        assertEquals(null, caps.getPhoneBook(PhoneBookType.Group));
    }

    @Test
    public void faxFeedReadAndOneEntryMarkedRead() throws Exception {
        PhoenixControl pc = control("0000");
        // A session must be open before the feed is read; it is closed at the end of the test.
        pc.createSession();
        FaxFeed feed = pc.executeGetFaxFeed();
        assertEquals(2, feed.getFaxEntryList().size());
        FaxEntry entry = feed.getFaxEntryList().get(0);
        assertEquals("0312345678", entry.getCallerId());
        assertEquals(FaxIsRead.Unread, entry.getRead());

        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        pc.executeGetFaxImage(tiff, entry);
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with the
        // two TIFF byte-order headers.
        String magic = new String(tiff.toByteArray(), 0, 4, StandardCharsets.ISO_8859_1);
        assertTrue(magic, magic.equals("II*\0") || magic.equals("MM\0*"));

        FaxFeed update = new FaxFeed();
        // Only the changed entry is sent, so exactly one response is expected, and the device is
        // then asked whether it stored the read flag.
        update.setFaxEntryList(Collections.singletonList(entry.setRead(FaxIsRead.Read)));
        Responses responses = pc.executeUpdateFaxFeed(update);
        assertTrue(responses.isSuccess());
        assertEquals(1, responses.getResponse().size());
        assertEquals(Boolean.TRUE, device.isFaxRead(1));
        pc.deleteSession();
    }

    @Test
    public void speedDialsFromVcards() throws Exception {
        PhoenixControl pc = control("0000");
        GeneralPhoneBookCaps book = (GeneralPhoneBookCaps) pc.getMfpCapabilities().getPhoneBook(PhoneBookType.Speed);
        assertEquals("P", book.getPhoneNumberCaps(null).getPauseSymbol(null));

        pc.createSession();
        Vcards vcards = pc.executeGetPhoneBook(PhoneBookType.Speed);
        assertEquals(2, vcards.getVcard().size());
        // Index 1 is the second vCard; the number checked is its second telephone entry.
        Vcard branch = vcards.getVcard().get(1);
        assertEquals("Branch", branch.getName(null));
        assertEquals("0698765400", branch.getTel().get(1).getNumber(null));
        // The first vCard carries a sort string separate from its name.
        assertEquals("head office", vcards.getVcard().get(0).getSortString(null));
        pc.deleteSession();
    }

    @Test
    public void digestChallengeAnswered() throws Exception {
        PhoenixControl pc = control("0000");
        // A session id above zero marks success with the right password.
        assertTrue(pc.createSession() > 0);
        pc.deleteSession();
        try {
            // createSession reports the refused digest as an IOException, so fail is reached only
            // if a session opens.
            control("1234").createSession();
            fail("a wrong password opened a session");
        } catch (IOException expected) {
            // the device refuses the digest
        }
    }
}

package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxPhoneNumbersActivity;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;
import com.obvovan.mfc.phoenix.PhoenixControl;
import com.obvovan.mfc.phoenix.capabilities.GeneralPhoneBookCaps;
import com.obvovan.mfc.phoenix.serio.SerioControl;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.obvovan.mfc.phoenix.vcards.Vcards;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.device.StandinDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoneBookReaderTest {

    /** The device's speed dials, read as vCards over the web API, become one entry per card. */
    @Test
    public void speedDialVcardsBecomePhoneBookEntries() throws Exception {
        StandinDevice device = StandinDevice.start(new File("stubs/standin/device/data"), StandinDevice.Ports.ephemeral());
        try {
            device.set("dial.speed.3", "Night line|0311P2233");
            SerioControl.Config config = new SerioControl.Config().setNodeName("127.0.0.1:" + device.httpsPort()).setUA("ua");
            config.username = "Public";
            config.password = "0000";
            PhoenixControl pc = new PhoenixControl(config);
            String pause = ((GeneralPhoneBookCaps) pc.getMfpCapabilities().getPhoneBook(PhoneBookType.Speed))
                    .getPhoneNumberCaps(null).getPauseSymbol(null);
            pc.createSession();
            Vcards vcards = pc.executeGetPhoneBook(PhoneBookType.Speed);
            pc.deleteSession();

            List<FaxTxPhoneBookInfo> list = new PhoneBookReader(FaxTxPhoneNumbersActivity.PhoneBookDispMode.InDevice,
                    OidFactory.BrDialPrefix.Off).getPhoneBookInfoList(vcards, pause);
            assertEquals(3, list.size());
            FaxTxPhoneBookInfo branch = list.get(1);
            assertEquals("Branch", branch.getName());
            assertEquals(2, branch.getNumsList().size());
            assertEquals("0698765400", branch.getNumsList().get(1).getNum());
            assertTrue(branch.getNumsList().get(1).isAbleToSendToDevice());
            assertEquals("head office", list.get(0).getPhoneticName());
            // the device's pause symbol becomes the app's ","
            assertEquals("0311,2233", list.get(2).getNumsList().get(0).getNum());
        } finally {
            device.stop();
        }
    }

    /** With the dial prefix on, a "!" number is sent without the "!", but only if it holds a digit. */
    @Test
    public void prefixedNumberWithoutDigitIsNotSent() {
        FaxTxPhoneBookInfo info = new FaxTxPhoneBookInfo(FaxTxPhoneNumbersActivity.PhoneBookDispMode.InDevice,
                OidFactory.BrDialPrefix.On, "Office", new ArrayList<>(Arrays.asList("!(-)", "!0311")), "", "p");
        assertFalse(info.getNumsList().get(0).isAbleToSendToDevice());
        assertEquals("0311", info.getNumsList().get(1).getNum());
        assertTrue(info.getNumsList().get(1).isAbleToSendToDevice());
    }
}

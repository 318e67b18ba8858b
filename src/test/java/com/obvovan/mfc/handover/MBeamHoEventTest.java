/*
 * Checks how MBeamHoEvent turns the vendor capability bitmap of a handover-select message into
 * errors for a requested listen mode. It also checks how HandOverController reports an easy-setup
 * handover the device does not support. The event helper builds records with
 * NdefMopriaTest.handoverSelect and parses them twice, once as the vendor record and once as the
 * Hs record, then wraps both with the mode.
 */
package com.obvovan.mfc.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.nfc.NdefRecord;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode;
import com.obvovan.mfc.mbeam.exception.MBeamMachineDisableException;
import com.obvovan.mfc.mbeam.exception.MBeamNotCapableException;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.mfc.mbeam.nfc.NdefMopria;
import com.obvovan.mfc.mbeam.nfc.NdefMopriaTest;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MBeamHoEventTest {

    /**
     * Both parsers read the same record array, so the vendor bitmap and the carrier data always
     * describe the same device.
     */
    static MBeamHoEvent event(int capabilityBitmap, NfcListenMode mode) throws Exception {
        NdefRecord[] records = NdefMopriaTest.handoverSelect(capabilityBitmap);
        return new MBeamHoEvent(NdefBrother.parse(records), NdefMopria.parse(records), mode);
    }

    @Test
    public void refusalsRaiseTheirExceptions() throws Exception {
        try {
            // 0x80000001 sets bit 31 (print) and bit 0 (disabled by power), so checkNotError
            // throws the disable exception with Power as its only reason.
            event(0x80000001, NfcListenMode.PrintReady).checkNotError();
            fail();
        } catch (MBeamMachineDisableException e) {
            assertEquals(EnumSet.of(NdefBrother.DisableBy.Power), e.getDisableBy());
        }
        try {
            // 0x40000000 lacks the print bit, so the print-ready check reports not capable, while
            // the same bitmap passes in scan-ready mode below.
            event(0x40000000, NfcListenMode.PrintReady).checkNotError();
            fail();
        } catch (MBeamNotCapableException expected) {
        }
        event(0x40000000, NfcListenMode.ScanReady).checkNotError();
    }

    @Test
    public void easySetupWithoutCapabilityFailsAsApFailed() throws Exception {
        // 0x80000000 sets only the print bit, so easy setup is not offered and handover fails with
        // ApFailed.
        HandOverController controller = new HandOverController()
                .setHoEvent(event(0x80000000, NfcListenMode.EasySetupReady))
                .setHoConfig(new HoConfig().setMode(HoConfig.HoMode.EasySetup))
                .setWifiP2pControl(new WifiP2PForegroundControl(RuntimeEnvironment.getApplication()));
        try {
            controller.handover();
            fail();
        } catch (FailedEasySetupIOException e) {
            assertEquals(MBeamHoEvent.EasySetupError.ApFailed, e.getError());
        }
    }
}

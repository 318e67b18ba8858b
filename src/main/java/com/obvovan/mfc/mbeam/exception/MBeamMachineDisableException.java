package com.obvovan.mfc.mbeam.exception;

import com.obvovan.mfc.handover.MBeamHoEvent;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;

import java.util.Set;

/**
 * The device has its NFC function disabled (by power state or by its settings).
 */
public class MBeamMachineDisableException extends MBeamException {

    public MBeamMachineDisableException(MBeamHoEvent hoEvent) {
        super(hoEvent);
    }

    /**
     * The reasons the device gave for being disabled.
     */
    public Set<NdefBrother.DisableBy> getDisableBy() {
        return getHoEvent().getNdefBrother().getDisableBy();
    }
}

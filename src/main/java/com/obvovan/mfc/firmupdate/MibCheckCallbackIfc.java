package com.obvovan.mfc.firmupdate;

/**
 * Receives the outcome of MibCheckThread, posted through its Handler: the firmware info read from
 * the device, or the failure cause.
 */
public interface MibCheckCallbackIfc {
    void onMibCheckResultSuccess(FirmVersionInfo firmVersionInfo);
    void onMibCheckResultFailure(MibCheckException e);
}

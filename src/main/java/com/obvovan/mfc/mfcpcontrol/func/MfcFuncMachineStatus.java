package com.obvovan.mfc.mfcpcontrol.func;

/**
 * Machine status of the device; holds the ROM (firmware) version shown on the status screen.
 */
public class MfcFuncMachineStatus extends MfcFunc<MfcFuncMachineStatus> {
    protected String romVer = "";

    public String getRomVer() {
        return romVer;
    }
}

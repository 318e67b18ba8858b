/*
 * Holds fax-memory reception figures read from the device through an OidFactory. executeGetCaps
 * fills the maximum count, near-full count, new-fax count and brPhoenixEnable value, and
 * executeCmdGetFaxStorageStatus fills the current count and the full state. Each read goes through
 * getValueOrDefault with the matching field of the passed result object as its default. Both
 * methods return this, and the getters expose the fields afterward.
 */
package com.obvovan.mfc.mfcpcontrol.func;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;

import java.io.IOException;

public class MfcFuncFaxRxMemory extends MfcFunc<MfcFuncFaxRxMemory> {
    /**
     * The counts start at -1 and keep that value until a read assigns them, so a fresh object
     * passed as result hands -1 back as the default.
     */
    protected Integer faxStorageMaxCount = -1;
    protected Integer faxStorageCount = -1;
    protected Integer faxStorageNearFullCount = -1;
    /**
     * Starts null, unlike the -1 counts, so a fresh result used as the default yields null here.
     */
    protected Integer newFaxMemoryReceiveCount;
    protected OidFactory.BrFaxStorageMemory faxStorageMemoryFull = OidFactory.BrFaxStorageMemory.INVALID;

    protected OidFactory.BrEnable phoenixEnable = OidFactory.BrEnable.Disable;

    /**
     * Passing this instance as result makes any read that falls back keep the value already held.
     */
    public MfcFuncFaxRxMemory executeGetCaps(MfcFuncFaxRxMemory result, OidFactory oidFactory) throws IOException {
        phoenixEnable = oidFactory.brPhoenixEnable().getValueOrDefault(result.phoenixEnable);
        faxStorageMaxCount = oidFactory.brFaxMemoryReceiveMaxCount().getValueOrDefault(result.faxStorageMaxCount);
        faxStorageNearFullCount = oidFactory.brFaxMemoryReceiveNearFullCount().getValueOrDefault(result.faxStorageNearFullCount);
        newFaxMemoryReceiveCount = oidFactory.brNewFaxMemoryReceiveCount().getValueOrDefault(result.newFaxMemoryReceiveCount);

        return this;
    }

    public MfcFuncFaxRxMemory executeCmdGetFaxStorageStatus(MfcFuncFaxRxMemory result, OidFactory oidFactory) throws MibControlException {
        // faxStorageCount stays -1 until this method runs, since executeGetCaps never sets it.
        faxStorageCount = oidFactory.brFaxMemoryReceiveCount().getValueOrDefault(result.faxStorageCount);
        faxStorageMemoryFull = oidFactory.brFaxMemoryReceiveMemoryFull().getValueOrDefault(result.faxStorageMemoryFull);

        return this;
    }

    public Integer getNewFaxMemoryReceiveCount() {
        return newFaxMemoryReceiveCount;
    }

    public Integer getFaxStorageMaxCount() {
        return faxStorageMaxCount;
    }

    public Integer getFaxStorageCount() {
        return faxStorageCount;
    }

    public Integer getFaxStorageNearFullCount() {
        return faxStorageNearFullCount;
    }

    public OidFactory.BrEnable getPhoenixEnable() {
        return phoenixEnable;
    }

    public OidFactory.BrFaxStorageMemory getFaxStorageMemoryFull() {
        return faxStorageMemoryFull;
    }
}

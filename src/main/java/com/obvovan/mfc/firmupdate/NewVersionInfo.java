package com.obvovan.mfc.firmupdate;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Newer firmware versions the version-notice server offers, by firmware id.
 */
public class NewVersionInfo implements Serializable {
    Hashtable<String, String> mFirmVersions;

    public NewVersionInfo() {
        mFirmVersions = new Hashtable<String, String>();
    }

    /**
     * A later version for the same id replaces the earlier one.
     */
    public void addVersion(String firmId, String version) {
        mFirmVersions.put(firmId, version);
    }

    public Hashtable<String, String> getFirmVersions() {
        // Returns a shallow copy, so callers cannot change the stored table.
        return (Hashtable<String, String>) mFirmVersions.clone();
    }
}

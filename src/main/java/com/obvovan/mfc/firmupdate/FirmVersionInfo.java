/*
 * Holds a device's model, type, serial, spec and a map from firmware IDs to versions, filled by
 * loadFromMIB from KEY="value" lines. validate requires a model, a spec and at least one version.
 * equalsVersion compares only the version maps, and outputString renders every field as text for
 * debugging.
 */
package com.obvovan.mfc.firmupdate;

import android.util.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import lombok.NonNull;

public class FirmVersionInfo implements Serializable {
    String mModel;
    String mCtype;
    String mSerial;
    String mSpec;
    /**
     * Maps each firmware ID to its version string.
     */
    Hashtable<String,String> mFirmVersions;

    public FirmVersionInfo() {
        mModel = "";
        mCtype = "";
        mSerial = "";
        mSpec = "";
        mFirmVersions = new Hashtable<String, String>();
    }

    public String getModel() {
        return mModel;
    }
    public String getSpec() {
        return mSpec;
    }

    public Hashtable<String,String> getFirmVersions() {
        // Returns a clone, so changes to the returned table leave this object's map as it is.
        return (Hashtable<String, String>) mFirmVersions.clone();
    }

    /**
     * Lines that parseLine rejects are skipped, unknown keys are ignored, and a repeated MODEL,
     * CTYPE, SERIAL or SPEC overwrites the earlier value. FIRMID and FIRMVER pair up in either
     * order: whichever comes second stores the pair and clears both, so FIRMID="A" followed by
     * FIRMVER="1" stores A→1. A second FIRMID or FIRMVER arriving before its partner throws
     * ParseError.
     */
    public void loadFromMIB(@NonNull List<String> resList) throws Exception {
        if(resList == null) throw new NullPointerException("resList");

        String firmId = "";
        String ver = "";

        for(String res : resList) {
            Pair<String, String> p = null;
            try { p = parseLine(res); } catch (Exception ex) { continue; }

            if(p.first.equals("MODEL")) {
                mModel = p.second;
            } else if(p.first.equals("CTYPE")) {
                mCtype = p.second;
            } else if(p.first.equals("SERIAL")) {
                mSerial = p.second;
            } else if(p.first.equals("SPEC")) {
                mSpec = p.second;
            } else if(p.first.equals("FIRMID")) {
                if(!firmId.equals("")) throw new Exception("ParseError");
                firmId = p.second;
                if(!ver.equals("")) {
                    mFirmVersions.put(firmId, ver);
                    firmId = "";
                    ver = "";
                }
            } else if(p.first.equals("FIRMVER")) {
                if(!ver.equals("")) throw new Exception("ParseError");
                ver = p.second;
                if(!firmId.equals("")) {
                    mFirmVersions.put(firmId, ver);
                    firmId = "";
                    ver = "";
                }
            }
        }
    }

    /**
     * Splits at the first '=' and needs at least one character on each side. The trimmed value
     * must be at least three characters and wrapped in double quotes, so ` MODEL = "X1" ` gives
     * ("MODEL", "X1") and `MODEL=""` is rejected.
     */
    private static Pair<String,String> parseLine(@NonNull String res) throws Exception {
        if(res == null) throw new NullPointerException("res");

        int pos = res.indexOf("=");
        if(pos < 1 || pos >= res.length() - 1) throw new Exception("ParseError");
        String id = res.substring(0, pos).trim();
        String value = res.substring(pos + 1, res.length()).trim();
        if(value.length() < 3) throw new Exception("ParseError");
        if(!value.startsWith("\"") || !value.endsWith("\"")) throw new Exception("ParseError");
        value = value.substring(1, value.length() - 1);

        return new Pair<String, String>(id, value);
    }

    @SuppressFBWarnings(value = "SBSC_USE_STRINGBUFFER_CONCATENATION", justification="because this method is called for debug")
    public String outputString() {
        String ret = "";

        ret += "MODEL=" + mModel + "\n";
        ret += "CTYPE=" + mCtype + "\n";
        ret += "SERIAL=" + mSerial + "\n";
        ret += "SPEC=" + mSpec + "\n";
        // Hashtable key order is unspecified, so the firmware lines may appear in any order.
        Enumeration<String> en = mFirmVersions.keys();
        while(en.hasMoreElements()) {
            String firmId = en.nextElement();
            ret += "FIRMID=" + firmId + ", FIRMVER=" + mFirmVersions.get(firmId) + "\n";
        }

        return ret;
    }

    /**
     * Throws a plain Exception with no message if the model or spec is empty or no version was
     * stored.
     */
    public void validate() throws Exception {
        if(mModel.equals("")) throw new Exception();
        if(mSpec.equals("")) throw new Exception();
        if(mFirmVersions.isEmpty()) throw new Exception();
    }

    /**
     * Equal sizes plus every key of info having an equal version here means the two maps match.
     * Model, type, serial and spec are not compared.
     */
    public boolean equalsVersion(@NonNull FirmVersionInfo info) {
        if(info == null) throw new NullPointerException("info");

        if(mFirmVersions.size() != info.mFirmVersions.size()) {
            return false;
        }

        Hashtable<String,String> versions = info.mFirmVersions;
        Enumeration<String> en = versions.keys();
        while(en.hasMoreElements()) {
            String firmId = en.nextElement();
            String ver1 = mFirmVersions.get(firmId);
            String ver2 = versions.get(firmId);
            if(ver1 == null || ver2 == null) return false;
            if(!ver1.equals(ver2)) return false;
        }

        return true;
    }
}

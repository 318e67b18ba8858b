/*
 * Runs one SNMP write on a background thread: the constructor builds a MibExecuteClient for an
 * address, OID and value, and run opens it, sends the value, closes it and discards any exception.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.mib;

public class MibAdjustThread extends Thread {

    private boolean mIsRunning = false;
    private MibExecuteClient mClient;

    public MibAdjustThread(String ipAddress, String mibOid, int mibValue) {

        mClient = new MibExecuteClient(ipAddress, mibOid, mibValue);
    }

    @Override
    public void run() {

        mIsRunning = true;

        try {
            try {
                mClient.open();
                mClient.adjustMib();
            } finally {
                mClient.close();
            }

        } catch ( Exception exp ){

        }

        mIsRunning = false;
    }

}

package com.obvovan.mfc.firmupdate;

import android.os.Handler;

/**
 * Reads the device's firmware lines over SNMP off the calling thread and always posts exactly one
 * callback to the Handler: the parsed and validated FirmVersionInfo, or the failure.
 */
public class MibCheckThread extends Thread {

    private Handler mHandler;
    private MibCheckCallbackIfc mCallback;
    private MibCheckClient mClient;

    public MibCheckThread(Handler handler, MibCheckCallbackIfc callback, String ipAddress) {
        mHandler = handler;
        mCallback = callback;
        mClient = new MibCheckClient(ipAddress);
    }

    @Override
    public void run() {
        try {
            mClient.open();
            mClient.check();
            mClient.close();

            final FirmVersionInfo info = new FirmVersionInfo();
            info.loadFromMIB(mClient.getResponseList());
            info.validate();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onMibCheckResultSuccess(info);
                }
            });

        } catch (final MibCheckException exp) {
            closeQuietly();
            // Open and IO failures keep their own ID.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onMibCheckResultFailure(exp);
                }
            });

        } catch (Exception exp) {
            closeQuietly();
            // Lines that do not parse or miss model, spec or a firmware pair.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onMibCheckResultFailure(new MibCheckException(
                            MibCheckException.ID.EXP_DATA_IS_INVALID));
                }
            });
        }
    }

    private void closeQuietly() {
        try {
            mClient.close();
        } catch (MibCheckException e) {
            // already failing
        }
    }
}

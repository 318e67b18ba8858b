/*
 * Reads one OID on a background thread and hands the outcome to the caller's Handler. run opens a
 * MibExecuteClient, queries it, closes it, and then posts either the first response or a failure
 * to the callback. Because the callback is posted, it runs on the Handler's thread rather than on
 * this thread.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.mib;

import android.os.Handler;

import com.obvovan.mfc.firmupdate.MibCheckException;

public class MibQueryThread extends Thread {

    private boolean mIsRunning = false;

    private Handler mHandler;
    private MibExecuteCallbackIfc mCallback;
    private MibExecuteClient mClient;

    public MibQueryThread( Handler handler, MibExecuteCallbackIfc callback, String ipAddress, String mibOid ) {

        mHandler = handler;
        mCallback = callback;
        mClient = new MibExecuteClient(ipAddress, mibOid);
    }

    public MibQueryThread( Handler handler, MibExecuteCallbackIfc callback, String ipAddress, String mibOid, int timeout, int getSnmpCount ) {

        mHandler = handler;
        mCallback = callback;
        mClient = new MibExecuteClient(ipAddress, mibOid);
        mClient.setSnmpTimeout(timeout);
        mClient.setGetSnmpRetryCount(getSnmpCount);
        // 10 is Thread.MAX_PRIORITY; only this constructor raises the priority.
        setPriority(10);
    }

    @Override
    public void run() {

        mIsRunning = true;

        try {
            mClient.open();
            // The inner finally closes the client even when query throws; if close also throws,
            // its MibCheckException replaces the one from query.
            try {
                mClient.query();
            } finally {
                mClient.close();
            }

            // 先頭の応答を取得
            final String info = mClient.getResponseList().get(0);

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    mCallback.onMibQueryResultSuccess( info );
                }
            });

        } catch ( final MibCheckException exp ){

            // exp is final so the posted Runnable can capture it; failures from open, query or
            // close keep their own ID.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onMibQueryResultFailure( exp );
                }
            });

        } catch ( Exception exp ){

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any other exception, such as the empty-list case, reaches the callback as
                    // EXP_DATA_IS_INVALID instead of its own type.
                    mCallback.onMibQueryResultFailure(new MibCheckException(
                            MibCheckException.ID.EXP_DATA_IS_INVALID));
                }
            });
        }

        mIsRunning = false;
    }

}

/*
 * Runs firmware version checks for a device in two stages on background threads: a MibCheckThread
 * reads the device's current firmware version, and then, unless only that read was requested, a
 * CheckThread compares it against the server. Both entry points store their callback and Handler
 * in instance fields before starting, and the anonymous callbacks read those fields when results
 * arrive, so a later call on the same object changes who receives earlier results. Results reach
 * the caller through CheckFirmVersionCallbackIfc for the full check or MibCheckCallbackIfc for the
 * device-only read.
 */
package com.obvovan.mfc.brprint_usb.generic;

import android.os.Handler;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.firmupdate.CheckCallbackIfc;
import com.obvovan.mfc.firmupdate.CheckException;
import com.obvovan.mfc.firmupdate.CheckThread;
import com.obvovan.mfc.firmupdate.FirmVersionInfo;
import com.obvovan.mfc.firmupdate.MibCheckCallbackIfc;
import com.obvovan.mfc.firmupdate.MibCheckException;
import com.obvovan.mfc.firmupdate.MibCheckThread;
import com.obvovan.mfc.firmupdate.NewVersionInfo;

public class FirmVersionUpdateUtil {
    /**
     * Read at result time, not captured at start, so replacing it redirects pending server
     * results.
     */
    private CheckFirmVersionCallbackIfc mCheckCallbackIfc;
    private MibCheckCallbackIfc mMibCheckCallbackIfc;
    /**
     * Shared by both check stages and by both entry points; the most recent call's handler is
     * used.
     */
    private Handler             mCheckHandler;

    /**
     * Full check: device read, then server comparison, with the outcome delivered to callback
     * together with the firmware info read from the device.
     */
    public void checkFirmVerUpdateInfoFromServer(DeviceBase deviceBase, Handler handler, CheckFirmVersionCallbackIfc callback) {
        mCheckCallbackIfc = callback;
        mCheckHandler     = handler;
        checkFirmVersion(deviceBase, false);
    }

    /**
     * Device-only check: the server is never contacted and the read result goes straight to
     * callback.
     */
    public void checkFirmVerInfoFromMIB(DeviceBase deviceBase, Handler handler, MibCheckCallbackIfc callback) {
        mMibCheckCallbackIfc = callback;
        mCheckHandler        = handler;
        checkFirmVersion(deviceBase, true);
    }

    /**
     * Silently does nothing, with no callback, when the device or its connector is null.
     */
    private void checkFirmVersion(DeviceBase deviceBase, final boolean isCheckFromMIBOnly) {
        if (deviceBase == null || deviceBase.getConnector() == null) {
            return;
        }

        // The connector identifier is cast to String and passed to MibCheckThread as the name of
        // the device to query.
        String deviceName = (String) Preconditions.checkNotNull(deviceBase.getConnector()).getConnectorIdentifier();

        new MibCheckThread(mCheckHandler, new MibCheckCallbackIfc() {
            @Override
            public void onMibCheckResultSuccess(FirmVersionInfo firmVersionInfo) {
                // In device-only mode the result ends here; otherwise it feeds the server stage.
                if (isCheckFromMIBOnly) {
                    if (null != mMibCheckCallbackIfc){
                        mMibCheckCallbackIfc.onMibCheckResultSuccess(firmVersionInfo);
                    }
                } else {
                    checkFirmVersionFromServer(firmVersionInfo);
                }
            }

            @Override
            public void onMibCheckResultFailure(MibCheckException e) {
                // A failed device read is reported through mMibCheckCallbackIfc in both modes,
                // since the server stage is never reached.
                if (null != mMibCheckCallbackIfc) {
                    mMibCheckCallbackIfc.onMibCheckResultFailure(e);
                }
            }
        }, deviceName).start();
    }

    /**
     * firmVersionInfo is both sent to CheckThread and handed back in the success callback, so the
     * caller gets the device's version alongside the server's answer.
     */
    private void checkFirmVersionFromServer(final FirmVersionInfo firmVersionInfo){
        new CheckThread(mCheckHandler, new CheckCallbackIfc() {
            @Override
            public void onCheckResultSuccess(boolean hasUpdate, NewVersionInfo newVersionInfo) {
                if (null != mCheckCallbackIfc) {
                    mCheckCallbackIfc.onCheckResultSuccess(hasUpdate, newVersionInfo, firmVersionInfo);
                }
            }

            @Override
            public void onCheckResultFailure(CheckException e) {
                if (mCheckCallbackIfc != null) {
                    mCheckCallbackIfc.onCheckResultFailure(e);
                }
            }
        }, firmVersionInfo).start();
    }

    public interface CheckFirmVersionCallbackIfc {
        void onCheckResultSuccess(boolean hasUpdate, NewVersionInfo newVersionInfo, FirmVersionInfo firmVersionInfo);
        void onCheckResultFailure(CheckException e);
    }

    /**
     * Integer division truncates to whole days (1000*3600*24 = 86,400,000 ms, within int range),
     * so a gap of 7 days 23 hours gives 7 and returns false, while 8 full days returns true; a
     * negative gap also returns false.
     */
    public static boolean hasTimeThroughOneWeek(long currentTime, long lastCheckTime){
        long days = (currentTime - lastCheckTime) / (1000*3600*24);
        return  days > 7;
    }

}

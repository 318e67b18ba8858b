/*
 * Declares a scan function's device, its directory value, and two job tickets selected by whether
 * the caller is a plugin.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.gcp.descriptor.CJT;

public interface ScanFuncInterface {
    public DeviceBase getDevice();

    public TheDir getTheDir();

    /*=========================================================================
     * cloud job ticket
     * =========================================================================
     */
    public CJT.CloudJobTicket getCloudJobTicket(boolean isPlugin);

    public void setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket, boolean isPlugin);

}

/*
 * Defines the printer operations a device exposes: submitting a job with parameters and a progress
 * listener, which returns a ResponseFeed; cancelling; and reading the printer's description
 * section, which can fail with IOException.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import com.obvovan.mfc.brprint_usb.v2.dev.print.ResponseFeed;
import com.obvovan.mfc.brprint_usb.v2.dev.print.SubmitParams;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;

import java.io.IOException;

public interface GenericPrinterAdapter {
    ResponseFeed submit(SubmitParams params, GenericTaskProgressListener listener)
            throws InterruptedException, InvalidJobParametersException;
    void cancel();
    CDD.PrinterDescriptionSection getPrinterDescriptionSection() throws IOException;
}

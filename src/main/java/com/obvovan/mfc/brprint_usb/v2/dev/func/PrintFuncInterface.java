/*
 * Declares what the print screens need from a print function: job tickets keyed by MIME type, the
 * printer's description and setting filter, the preview item list, and the device and its name. It
 * also holds a soft link to the preview activity, which is asked whether printing happened.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.brprint_usb.v2.ui.print.PrintPreviewActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.setting.VisibilityFilterInterface;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.IOException;
import java.lang.ref.SoftReference;

public interface PrintFuncInterface {
    public TheDir getTheDir();

    /**
     * PrintFunc treats the argument as a MIME type and rewrites the stored ticket for it, setting
     * AUTO orientation except for spreadsheets.
     */
    public void setCloudJobTicketType(String type);

    public void setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket, String type);

    public CJT.CloudJobTicket getCloudJobTicket(String type);

    public CDD.PrinterDescriptionSection getPrinterDescriptionSection()
            throws IOException;

    public VisibilityFilterInterface getPrintSettingVisiblity();

    public ImagePrintPreviewItemList getImagePrintPreviewItemList();

    public void setImagePrintPreviewItemList(ImagePrintPreviewItemList imagePrintPreviewItemList);

    /**
     * Declared as CharSequence; PrintFunc narrows the return type to String.
     */
    public CharSequence getFriendlyName();

    public DeviceBase getDevice();

    public void setReferenceActivity(SoftReference<PrintPreviewActivity> referenceActivity);
    public SoftReference<PrintPreviewActivity> getReferenceActivity();

    public boolean isPrinted();

}

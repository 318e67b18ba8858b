/*
 * Holds the two base URIs of the PDF conversion service; PdfClientAdapter picks the China one when
 * the default locale's country is China.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import android.net.Uri;

class DefLocal {

    /**
     * host name of PdfService.
     */
    protected static final Uri NODE_URI = Uri.parse("https://convert.example/FileConvert");                                 // Production

    protected static final Uri NODE_URI_CHINA = Uri.parse("https://convert-cn.example/FileConvert");                           // Production
}

/*
 * Two fixed cloud processor endpoint URIs, one marked worldwide and one for China, each parsed
 * once.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import android.net.Uri;

public class Def {

    // for WW
    protected static final Uri NODE_URI_WW = Uri.parse("https://processor-ww.example/CloudProcessor");

    // for China
    protected static final Uri NODE_URI_CN = Uri.parse("https://processor-cn.example/CloudProcessor");

}

/*
 * Wraps the capability JSON from the conversion service and reads its pageCount and maxSize
 * fields, falling back to the caller's default when a field is absent; contentType is never read.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;

import org.json.JSONObject;

public class PdfCapability implements CapabilityInterface {

    private JSONObject json;

    public PdfCapability(JSONObject json) {
        this.json = json;
    }

    public int getPageCount(int defVal, String contentType) {
        return json.optInt("pageCount", defVal);
    }

    @Override
    public long getMaxSize(long defVal, String contentType) {
        return json.optLong("maxSize", defVal);
    }
}

/*
 * Carries a PDF conversion failure together with the server's JSON reply and an optional
 * capability, and reads the error code and remaining time out of that reply. Both readers return
 * -1 when there is no reply, when the key is missing or null, or when its value cannot be read as
 * an int. isErrorNotYet is true only for error code 9. The setters return this so they can be
 * chained right after construction.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.pdf;

import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfClientException extends CloudClientException {
    private PdfCapability capability;
    /**
     * Returns this so the capability can be attached in the same expression that builds or throws
     * the exception.
     */
    public PdfClientException setCapability(PdfCapability capability) {
        this.capability = capability;
        return this;
    }

    public PdfCapability getCapability() {
        return capability;
    }

    public PdfClientException() {
    }

    public PdfClientException(CloudClientException detailMessage) {
        super(detailMessage);
    }

    public PdfClientException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public PdfClientException setServerResult(JSONObject serverResult) {
        super.setServerResult(serverResult);
        return this;
    }

    @Override
    public int getErrorCode() {
        JSONObject result = super.getServerResult();
        if (result == null) {
            return -1;
        }
        // isNull is true both for an absent key and for a JSON null, so either case gives -1
        // before getInt is tried.
        if (result.isNull("errorCode")) {
            return -1;
        }
        try {
            return result.getInt("errorCode");
        } catch (JSONException e) {
        }
        return -1;
    }

    @Override
    public boolean isErrorNotYet() {
        // With no reply or no usable code, getErrorCode gives -1, so this is false.
        return getErrorCode() == 9;
    }
    @Override
    public int getLeftTime() {
        JSONObject result = super.getServerResult();
        if (result == null) {
            return -1;
        }
        if (result.isNull("leftTime")) {
            return -1;
        }
        try {
            return result.getInt("leftTime");
        } catch (JSONException e) {
        }
        return -1;
    }
}

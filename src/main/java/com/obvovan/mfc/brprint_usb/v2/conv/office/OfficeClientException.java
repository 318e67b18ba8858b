/*
 * Carries an office conversion failure: the server's JSON reply, plus the capability and upload
 * MIME recorded when it was raised; the setters return this so they can be chained inside a throw.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;

import org.json.JSONObject;

public class OfficeClientException extends CloudClientException {

	private OfficeCapability capability = null;
	private String uploadMime = null;

	public OfficeClientException() {
		super();
	}

	public OfficeClientException(CloudClientException ex) {
		super(ex);
	}

	public OfficeClientException(String msg) {
		super(msg);
	}

	public OfficeClientException setCapability(OfficeCapability v) {
		capability = v;
		return this;
	}

	public OfficeCapability getCapability() {
		return capability;
	}

	public OfficeClientException setUploadMime(String v) {
		uploadMime = v;
		return this;
	}

	public String getUploadMime() {
		return uploadMime;
	}

	@Override
	public OfficeClientException setServerResult(JSONObject obj) {
		super.setServerResult(obj);
		return this;
	}

	@Override
	public int getErrorCode() {
		JSONObject obj = super.getServerResult();
		int v1, v2;

		if (obj == null) {
			return -1;
		}
		v1 = obj.optInt("errorCode", -1);
		v2 = obj.optInt("errorDetail", -1);

		return v1 * 1000 + v2;
	}

	@Override
	public boolean isErrorNotYet() {
		// 1000 is errorCode 1 with errorDetail 0.
		return getErrorCode() == 1000;
	}

	/**
	 * get left time from the server result.
	 * 
	 * @return left time, or -1 if unknown
	 */
	@Override
	public int getLeftTime() {
		JSONObject obj = super.getServerResult();

		if (obj == null) {
			return -1;
		}
		// Returns -1 when there is no stored result or no leftTime field.
		return obj.optInt("leftTime", -1);
	}

}

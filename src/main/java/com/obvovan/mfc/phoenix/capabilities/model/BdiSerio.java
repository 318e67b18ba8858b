/*
 * Groups the copy and scan-and-send capability models found under bdi:Serio; MfpCapabilities
 * exposes the group through getBdiSerio. Equality and hashing cover both parts on top of XmlBase.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.SerioCapabilities;
import com.google.api.client.util.Key;

public class BdiSerio extends XmlBase implements SerioCapabilities {
	@Key("bdi:Copy")
	private BdiCopy bdiCopy;
	@Key("bdi:ScanAndSend")
	private BdiScanAndSend bdiScanAndSend;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BdiSerio))
			return false;
		if (!super.equals(obj))
			return false;

		BdiSerio other = (BdiSerio)obj;

		// A null part compares equal only to a null part, which matches the zero it adds to
		// hashCode.
		if(bdiCopy != null ? bdiCopy.equals(other.bdiCopy) == false : other.bdiCopy != null) {
			return false;
		} else if (bdiScanAndSend != null ? !bdiScanAndSend.equals(other.bdiScanAndSend) : other.bdiScanAndSend != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (bdiCopy != null ? bdiCopy.hashCode() : 0);
		result = 31 * result + (bdiScanAndSend != null ? bdiScanAndSend.hashCode() : 0);
		return result;
	}
}

/*
 * Models the scan-and-send capability as a scan list, an image send list and a constrained
 * attribute exposed through SerioScanAndSendCaps. BdiSerio holds one instance under
 * bdi:ScanAndSend.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.SerioScanAndSendCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.google.api.client.util.Key;

public class BdiScanAndSend extends XmlBase implements SerioScanAndSendCaps {
	@Key("bdi:Scan")
	private PsfLists bdiScan;
	@Key("bdi:ImageSend")
	private PsfLists bdiImageSend;

	@Key("@bdi:constrained")
	private String constrained;

	@Override
	public Constrained getConstrained() {
		return Constrained.nameValueOf(constrained);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BdiScanAndSend))
			return false;
		if (!super.equals(obj))
			return false;

		BdiScanAndSend other = (BdiScanAndSend)obj;

		if (bdiScan != null ? !bdiScan.equals(other.bdiScan) : other.bdiScan != null)
			return false;
		if (bdiImageSend != null ? !bdiImageSend.equals(other.bdiImageSend) : other.bdiImageSend != null)
			return false;
		// Compares the converted Constrained values that hashCode also uses, so equal objects
		// share a hash.
		if (getConstrained() != null ? !getConstrained().equals(other.getConstrained()) : other.getConstrained() != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// With both lists null and a null Constrained value, the result is 29791 times the
		// inherited hash.
		result = 31 * result + (bdiScan != null ? bdiScan.hashCode() : 0);
		result = 31 * result + (bdiImageSend != null ? bdiImageSend.hashCode() : 0);
		result = 31 * result + (getConstrained() != null ? getConstrained().hashCode() : 0);
		return result;
	}
}

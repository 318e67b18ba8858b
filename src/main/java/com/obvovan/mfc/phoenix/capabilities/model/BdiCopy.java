/*
 * Models the copy capability as a scan list, a print list and a constrained attribute.
 * getConstrained exposes that attribute as a Constrained value for the SerioCopyCaps contract, and
 * BdiSerio holds one instance under bdi:Copy.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.SerioCopyCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.google.api.client.util.Key;

public class BdiCopy extends XmlBase implements SerioCopyCaps {
	@Key("bdi:Scan")
	private PsfLists bdiScan;
	@Key("bdi:Print")
	private PsfLists bdiPrint;

	@Key("@bdi:constrained")
	private String constrained;

	@Override
	public Constrained getConstrained() {
		// The raw string is the only stored state, so the conversion runs again on each call.
		return Constrained.nameValueOf(constrained);
	}
	/**
	 * Compares the converted Constrained values rather than the raw strings; hashCode folds in the
	 * same values, which keeps the two consistent.
	 */
	@Override
	public boolean equals(final Object obj) {
		if(this == obj) {
			return true;
		}
		if((obj instanceof BdiCopy) == false) {
			return false;
		}
		if(super.equals(obj) == false) {
			return false;
		}

		final BdiCopy other = (BdiCopy)obj;
		if(this.bdiScan != null ? this.bdiScan.equals(other.bdiScan) == false : other.bdiScan != null) {
			return false;
		} else if(this.bdiPrint != null ? this.bdiPrint.equals(other.bdiPrint) == false : other.bdiPrint != null) {
			return false;
		} else if(this.getConstrained() != null ? this.getConstrained().equals(other.getConstrained()) == false : other.getConstrained() != null) {
			return false;
		}
		return true;
	}
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = (31 * result) + (this.bdiScan != null ? this.bdiScan.hashCode() : 0);
		result = (31 * result) + (this.bdiPrint != null ? this.bdiPrint.hashCode() : 0);
		result = (31 * result) + (this.getConstrained() != null ? this.getConstrained().hashCode() : 0);
		return result;
	}
}

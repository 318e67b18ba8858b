/*
 * Models the fax capability as a list of psf:Property entries and a constrained attribute, exposed
 * through FaxCaps. MfpCapabilities.getFax returns the instance held by the general section.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.FaxCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.google.api.client.util.Key;

import java.util.List;

public class BdiFax extends XmlBase implements FaxCaps {
	/**
	 * Package-private, unlike the other fields, so classes in this package can read it without the
	 * getter.
	 */
	@Key("psf:Property")
	List<PsfProperty> psfPropertyList;

	@Key("@bdi:constrained")
	private String constrained;

	public List<PsfProperty> getPsfPropertyList() {
		return psfPropertyList;
	}

	@Override
	public Constrained getConstrained() {
		return Constrained.nameValueOf(constrained);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BdiFax))
			return false;
		if (!super.equals(obj))
			return false;

		BdiFax other = (BdiFax)obj;

		if (getPsfPropertyList() != null ? !getPsfPropertyList().equals(other.getPsfPropertyList()) : other.getPsfPropertyList() != null)
			return false;
		// Equality uses the converted Constrained value, matching what hashCode folds in.
		if (getConstrained() != null ? !getConstrained().equals(other.getConstrained()) : other.getConstrained() != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (getPsfPropertyList() != null ? getPsfPropertyList().hashCode() : 0);
		result = 31 * result + (getConstrained() != null ? getConstrained().hashCode() : 0);
		return result;
	}
}

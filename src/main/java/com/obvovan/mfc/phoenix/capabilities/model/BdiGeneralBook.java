/*
 * A general (non-group) phone book that adds a type attribute to the shared phone book fields and
 * supplies phone number capabilities from its parameter definitions. MfpCapabilities selects one
 * through findFirstOfByType. That method runs a GeneralBookChecker over the list through
 * Utility.findAll and keeps the first match.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.capabilities.GeneralPhoneBookCaps;
import com.obvovan.mfc.phoenix.capabilities.PhoneNumberCaps;
import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import java.util.List;

public class BdiGeneralBook extends BdiPhoneBook implements GeneralPhoneBookCaps, Utility.NameBdiTypeInterface<String> {
	@Key("@bdi:type")
	private String bdiType;

	@Override
	public String getType() {
		// A missing type attribute reads as an empty string, never null.
		return bdiType != null ? bdiType : "";
	}

	@Override
	public PhoneNumberCaps getPhoneNumberCaps(final PhoneNumberCaps notFoundCaps) {
		// The first PhoneNumber parameter definition itself serves as the PhoneNumberCaps. When
		// there is none, the caller's fallback comes back unchanged, even if it is null.
		final PsfParameterDef phoneNumberParamDef = PsfParameterDef.findFirstOf(super.psfParameterDefList, PsfParameterDefName.PhoneNumber);
		return phoneNumberParamDef != null ? phoneNumberParamDef : notFoundCaps;
	}


	/**
	 * Returns null rather than an empty list when the list or the name is null; a null bdiTypeName
	 * goes to the checker as it is.
	 */
	static List<BdiGeneralBook> findAll(final List<BdiGeneralBook> bdiGeneralBookList, final String name, final String bdiTypeName) {
		if(bdiGeneralBookList == null || name == null) {
			return null;
		}

		final GeneralBookChecker checker = new GeneralBookChecker(name, bdiTypeName);
		return Utility.findAll(bdiGeneralBookList, checker);
	}

	static BdiGeneralBook findFirstOfByType(final List<BdiGeneralBook> bdiGeneralBookList, final String name, final String bdiTypeName) {
		if(name == null || bdiGeneralBookList == null) {
			return null;
		}
		final List<BdiGeneralBook> list = findAll(bdiGeneralBookList, name, bdiTypeName);
		return (list==null || list.isEmpty())==false ? list.get(0):null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof BdiGeneralBook))
			return false;
		// BdiPhoneBook declares no equals, so this call reaches XmlBase's equals, and name,
		// parameter definitions and constrained count only as far as that method compares them.
		if (!super.equals(obj))
			return false;

		BdiGeneralBook other = (BdiGeneralBook)obj;

		if (bdiType != null ? !bdiType.equals(other.bdiType) : other.bdiType != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (bdiType != null ? bdiType.hashCode() : 0);
		return result;
	}
}

/*
 * Shared base for general and group phone books, holding a name attribute, parameter definitions
 * and a constrained attribute read from XML. Its static helpers filter a list with a
 * StringNameChecker built from the requested name, using Utility.findAll.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.PhoneBookCaps;
import com.obvovan.mfc.phoenix.capabilities.types.Constrained;
import com.obvovan.mfc.phoenix.generic.StringNameChecker;
import com.obvovan.mfc.phoenix.generic.Utility;
import com.google.api.client.util.Key;

import java.util.List;

public abstract class BdiPhoneBook extends XmlBase implements PhoneBookCaps, StringNameChecker.StringNameInterface {
	@Key("@bdi:name")
	protected String name;
	@Key("psf:ParameterDef")
	protected List<PsfParameterDef> psfParameterDefList;

	@Override
	public Constrained getConstrained() {
		return Constrained.nameValueOf(constrained);
	}
	@Key("@bdi:constrained")
	protected String constrained;

	/**
	 * A null list or name yields null instead of an empty list.
	 */
	public static <T extends BdiPhoneBook> List<T> findAll(final List<T> list, final String name) {
		if(list == null || name == null) {
			return null;
		}

		final StringNameChecker checker = new StringNameChecker<BdiPhoneBook>(name);
		return Utility.findAll(list, checker);
	}
	/**
	 * Builds the full match list and takes its first element, so a null or empty result gives
	 * null.
	 */
	public static <T extends BdiPhoneBook> T findFirstOf(final List<T> list, final String name) {
		if(name == null || list == null) {
			return null;
		}
		final List<T> psfPropertyList = findAll(list, name);
		return (psfPropertyList==null || psfPropertyList.isEmpty())==false ? psfPropertyList.get(0):null;
	}

	@Override
	public String getNameString() {
		return name;
	}
}

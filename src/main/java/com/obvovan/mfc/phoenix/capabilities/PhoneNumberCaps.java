/*
 * Scale capabilities for phone numbers, plus a pause symbol lookup that takes a not-found default.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface PhoneNumberCaps extends ScaleCaps {

	public String getPauseSymbol(final String notFound);
}

/*
 * Phone book capabilities that can also return phone number capabilities, given a caller-supplied
 * fallback.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface GeneralPhoneBookCaps extends PhoneBookCaps {
    public PhoneNumberCaps getPhoneNumberCaps(final PhoneNumberCaps notFoundCaps);
}

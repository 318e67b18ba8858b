/*
 * Exposes a device's phone book capabilities by book type, and its fax capabilities.
 */
package com.obvovan.mfc.phoenix.capabilities;

import com.obvovan.mfc.phoenix.vcards.PhoneBookType;

public interface Capabilities extends CapsBase {
    public PhoneBookCaps getPhoneBook(final PhoneBookType type);

    public FaxCaps getFax();
}

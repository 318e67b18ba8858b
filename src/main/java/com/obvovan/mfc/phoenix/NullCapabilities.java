/*
 * Capabilities implementation that reports nothing: fax and every phone book type return null.
 */
package com.obvovan.mfc.phoenix;

import com.obvovan.mfc.phoenix.capabilities.Capabilities;
import com.obvovan.mfc.phoenix.capabilities.FaxCaps;
import com.obvovan.mfc.phoenix.capabilities.PhoneBookCaps;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;

public class NullCapabilities implements Capabilities {

    @Override
    public FaxCaps getFax() {
        return null;
    }

    @Override
    public PhoneBookCaps getPhoneBook(PhoneBookType type) {
        return null;
    }

}

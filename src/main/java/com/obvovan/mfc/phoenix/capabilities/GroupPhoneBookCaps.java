package com.obvovan.mfc.phoenix.capabilities;

/**
 * Caps of a group phone book; declares nothing beyond PhoneBookCaps.
 */
public interface GroupPhoneBookCaps extends PhoneBookCaps {
}

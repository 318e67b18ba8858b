/*
 * Phone book capability marker on ConstrainedCaps, implemented by BdiPhoneBook and its subclasses.
 */
package com.obvovan.mfc.phoenix.capabilities;

public interface PhoneBookCaps extends ConstrainedCaps {
}

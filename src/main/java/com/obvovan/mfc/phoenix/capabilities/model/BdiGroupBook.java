/*
 * Group phone book whose fields and name lookup all come from BdiPhoneBook.
 */
package com.obvovan.mfc.phoenix.capabilities.model;

import com.obvovan.mfc.phoenix.capabilities.GroupPhoneBookCaps;

public class BdiGroupBook extends BdiPhoneBook implements GroupPhoneBookCaps {
}

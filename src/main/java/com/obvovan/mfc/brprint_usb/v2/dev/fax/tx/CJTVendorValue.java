package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import java.util.ArrayList;

/**
 * Value of the print ticket's vendor item "com.obvovan.mfc.brprint.vendorid.SendFax", stored as
 * Gson JSON: the fax numbers to send to.
 */
public class CJTVendorValue {

    private ArrayList<String> phoneNumbers = new ArrayList<>();

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }
}

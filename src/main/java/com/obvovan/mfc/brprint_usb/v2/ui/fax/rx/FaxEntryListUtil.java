package com.obvovan.mfc.brprint_usb.v2.ui.fax.rx;

import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.obvovan.mfc.phoenix.fax.FaxEntry;

import java.util.List;

/**
 * Counts over the received-fax list.
 */
public final class FaxEntryListUtil {

    private FaxEntryListUtil() {
    }

    /** Entries marked unread; -1 when there is no list. */
    public static int countUnread(final List<FaxEntry> entries) {
        if (entries == null) {
            return -1;
        }
        int count = 0;
        for (FaxEntry entry : entries) {
            if (entry != null && FaxIsRead.Unread.equals(entry.getRead())) {
                count++;
            }
        }
        return count;
    }
}

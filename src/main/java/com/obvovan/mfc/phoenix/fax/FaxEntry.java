/*
 * Binds one fax entry from XML and keeps its id, caller id, update time, image id, page count,
 * receive mode and read flag as raw fields. The read flag is stored as a string and converted
 * through FaxIsRead on each get and set. getUpdatedTime parses the update time into a DateTime on
 * every call, and tries a second time after appending the local standard offset. equals and
 * hashCode use getters for several fields, so they compare parsed times rather than the raw update
 * string.
 */
package com.obvovan.mfc.phoenix.fax;

import com.obvovan.mfc.phoenix.XmlBase;
import com.obvovan.mfc.phoenix.capabilities.types.FaxIsRead;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.TimeZone;

public class FaxEntry extends XmlBase {

    @Key("id")
    private String id;

    @Key("title")
    private String callerId;

    @Key("updated")
    private String updatedTime;

    @Key("bf:imageId")
    private String imageId;

    /**
     * -1 remains unless the field is set, which keeps a missing page count apart from a real zero.
     */
    @Key("bf:totalPages")
    private int totalPages = -1;

    @Key("bf:MemoryReceiveMode")
    private String receiveMode;

    @Key("bf:isRead")
    private String isReadString;

    public FaxEntry() {
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FaxEntry)) return false;
        if (!super.equals(o)) return false;

        FaxEntry faxEntry = (FaxEntry) o;

        // The primitive page count is compared with != first. The other fields use null-safe
        // equality, and getUpdatedTime parses both sides again on each call.
        if (getTotalPages() != faxEntry.getTotalPages()) return false;
        if (getId() != null ?
                !getId().equals(faxEntry.getId()) :
                faxEntry.getId() != null) return false;
        if (getCallerId() != null ?
                !getCallerId().equals(faxEntry.getCallerId()) :
                faxEntry.getCallerId() != null) return false;
        if (getUpdatedTime() != null ?
                !getUpdatedTime().equals(faxEntry.getUpdatedTime()) :
                faxEntry.getUpdatedTime() != null) return false;
        if (getImageId() != null ?
                !getImageId().equals(faxEntry.getImageId()) :
                faxEntry.getImageId() != null) return false;
        if (receiveMode != null ?
                !receiveMode.equals(faxEntry.receiveMode) :
                faxEntry.receiveMode != null) return false;
        if (isReadString != null ?
                !isReadString.equals(faxEntry.isReadString) :
                faxEntry.isReadString != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        result = 31 * result + (getCallerId() != null ? getCallerId().hashCode() : 0);
        result = 31 * result + (getUpdatedTime() != null ? getUpdatedTime().hashCode() : 0);
        result = 31 * result + (getImageId() != null ? getImageId().hashCode() : 0);
        result = 31 * result + getTotalPages();
        result = 31 * result + (receiveMode != null ? receiveMode.hashCode() : 0);
        result = 31 * result + (isReadString != null ? isReadString.hashCode() : 0);
        return result;
    }

    public FaxIsRead getRead() {
        return FaxIsRead.nameValueOf(isReadString);
    }

    /**
     * Returns this so calls can be chained. A null argument throws NullPointerException from
     * toString, and UNKNOWN stores "bf:unknown".
     */
    public FaxEntry setRead(FaxIsRead p_isRead) {
        isReadString = p_isRead.toString();
        return this;
    }

    public String getId() {
        return id;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    @SuppressWarnings("deprecation")
    public DateTime getUpdatedTime() {
        if (updatedTime != null) {
            try {
                // assume XML date/time string qualifies as RFC3339
                return DateTime.parseRfc3339(updatedTime);
            } catch (NumberFormatException ignored) {
                // fall through and retry with an explicit offset
            }
            try {
                // the device may omit the offset; append the raw offset of the default time zone (no DST)
                TimeZone l_defaultTimeZone = TimeZone.getDefault();
                // The zone's standard offset in minutes. For example, -18000000 ms gives -300,
                // and the suffix becomes "-05:00".
                int l_offsetMinutes = l_defaultTimeZone.getRawOffset() / (1000 * 60);

                // The sign and the magnitude are formatted separately, so -210 minutes becomes
                // "-03:30" and the sign does not appear in both fields. For +330 minutes the
                // suffix is "+05:30".
                String l_updatedTimeRfc3339 = updatedTime
                        + String.format("%s%02d:%02d", l_offsetMinutes < 0 ? "-" : "+",
                        Math.abs(l_offsetMinutes) / 60, Math.abs(l_offsetMinutes) % 60);
                return DateTime.parseRfc3339(l_updatedTimeRfc3339);
            } catch (NumberFormatException ignored) {
                // string has an unsupported format
            }
        }
        // Reached when the string is null or both parse attempts throw, so callers get null
        // instead of an exception.
        return null;
    }

    public String getImageId() {
        return imageId;
    }

    public int getTotalPages() {
        return totalPages;
    }
}

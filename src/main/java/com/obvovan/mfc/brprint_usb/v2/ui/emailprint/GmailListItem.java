/*
 * Turns a Gmail API Message into a flat record for display. The constructor first reads label ids
 * for the sent and starred flags. It then scans the payload headers for date, addresses and
 * subject, and unless only headers are wanted it walks the body parts for plain and HTML text.
 * Every string field starts empty rather than null, so getters, equals and hashCode call methods
 * on them without checks. No method changes a field after construction.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.emailprint;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GmailListItem {
    private String mMailId = "";
    /**
     * Milliseconds since the epoch; stays 0 when no Date header is present.
     */
    private long mDate = 0L;
    /**
     * Changes only to "Transmit", when the SENT label is present; otherwise every item reads as
     * received.
     */
    private String mType = "Receive";
    private String mFrom = "";
    private String mTo = "";
    private String mCc = "";
    private String mBcc = "";
    private String mSubject = "";
    private String mText = "";
    private String mHtml = "";
    private boolean mIsShowStar = false;

    public GmailListItem(Message message, boolean isOnlyHeader) {
        mMailId =  message.getId() != null ? message.getId() : "";

        List<String> labelIds = message.getLabelIds();
        if (labelIds != null) {
            for (String label : labelIds) {
                // Every label is checked, so a message carrying both SENT and STARRED gets both
                // flags.
                if ("SENT".equals(label)) {
                    mType = "Transmit";
                } else if ("STARRED".equals(label)) {
                    mIsShowStar = true;
                }

            }
        }

        // The payload and its header list must be non-null here; a message without them cannot be
        // converted.
        List<MessagePartHeader> headers = message.getPayload().getHeaders();
        for (MessagePartHeader header : headers) {
            String name = header.getName();
            String value = header.getValue() != null ? header.getValue() : "";

            if ("Date".equals(name)) {
                // The helper's parse is tried first; when it returns null, the Date(String)
                // constructor is the fallback, and that constructor throws
                // IllegalArgumentException on text it cannot read, which aborts construction.
                Date date = BrStorageServiceGeneric.stringtoDate(value);

                if (date == null) {
                    date = new Date(value);
                }
                mDate = date.getTime();
            } else if ("From".equals(name)) {
                mFrom = value;
            } else if ("To".equals(name)) {
                mTo = value;
            } else if ("Cc".equals(name)) {
                mCc = value;
            } else if ("Bcc".equals(name)) {
                mBcc = value;
            } else if ("Subject".equals(name)) {
                mSubject = value;
            } else if (mFrom.length() > 0
                    && mTo.length() > 0
                    && mCc.length() > 0
                    && mBcc.length() > 0
                    && mSubject.length() > 0
                    && mDate != 0L) {
                // Reached only on a header with an unrecognised name once all six values are
                // already filled, so a message without Cc or Bcc always scans every header.
                break;
            }
        }

        // Header-only items keep mText and mHtml empty, so those two fields never separate such
        // items in equals.
        if (isOnlyHeader) {
            return;
        }

        // A single-part message has no parts list, so the payload itself is wrapped as a
        // one-element list and parsed the same way.
        List<MessagePart> messageParts = message.getPayload().getParts();
        if (null == messageParts) {
            MessagePart mp = message.getPayload();
            messageParts = new ArrayList<MessagePart>();
            messageParts.add(mp);
        }
        getMailFromParts(messageParts);
    }

    private void getMailFromParts(List<MessagePart> messageParts) {
        getMailFromParts(messageParts, 5);
    }

    /**
     * Depth-limited walk that starts at 5 from the wrapper above, with each nested
     * multipart/alternative costing one. At 0 the failure is reported through TheApp.failThrowable
     * and that level stops. The last text/plain and text/html parts seen win, and the stored text
     * is the body data exactly as getData returns it, without decoding.
     */
    private void getMailFromParts(List<MessagePart> messageParts, int recursionLimit) {
        for (MessagePart part : messageParts) {
            String type = part.getMimeType() != null ? part.getMimeType() : "";
            // getBody() is used directly, so every part needs a body object even when it carries
            // no data.
            String data = part.getBody().getData() != null ? part.getBody().getData() : "";

            // guard against too deeply nested parts
            if (recursionLimit <= 0) {
                TheApp.failThrowable("GmailListItem", new RuntimeException("The messageParts of gmail is wrong, recursion has beyond the safe count." ));
                break;
            }

            // if multipart
            if ("multipart/alternative".equals(type)) {
                List<MessagePart> subMessageParts = part.getParts();
                if (null != subMessageParts) {
                    getMailFromParts(subMessageParts, recursionLimit-1);
                }
            }

            if ("text/plain".equals(type)) {
                mText = data;
            } else if ("text/html".equals(type)) {
                mHtml = data;
            } else if (mText.length() > 0
                    && mHtml.length() > 0) {
                // Leaves this level only when a part of some other type is met after both texts
                // are already set.
                break;
            }
        }
    }

    /**
     * Compares the date, addresses, subject and both bodies; mail id, type and star flag are left
     * out, so two copies of one message that differ only in starring are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof GmailListItem)) {
            return false;
        }

        if (mDate == ((GmailListItem) o).getDate()
                && mFrom.equals(((GmailListItem) o).getFrom())
                && mTo.equals(((GmailListItem) o).getTo())
                && mCc.equals(((GmailListItem) o).getCc())
                && mBcc.equals(((GmailListItem) o).getBcc())
                && mSubject.equals(((GmailListItem) o).getSubject())
                && mText.equals(((GmailListItem) o).getText())
                && mHtml.equals(((GmailListItem) o).getHtml())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of exactly the fields equals compares, so equal items always get equal
        // hashes; int overflow just wraps.
        int value = String.valueOf(mDate).hashCode()
                + mFrom.hashCode()
                + mTo.hashCode()
                + mCc.hashCode()
                + mBcc.hashCode()
                + mSubject.hashCode()
                + mText.hashCode()
                + mHtml.hashCode()
                ;

        return value;
    }

    public final String getMailId() {
        return mMailId;
    }

    public final String getFrom() {
        return mFrom;
    }

    /**
     * Boxes the primitive date, so the result is never null.
     */
    public final Long getDate() {
        return mDate;
    }

    public final String getType() {
        return mType;
    }

    public final String getTo() {
        return mTo;
    }

    public final String getCc() {
        return mCc;
    }

    public final String getBcc() {
        return mBcc;
    }

    public final String getSubject() {
        return mSubject;
    }

    public final String getText() {
        return mText;
    }

    public final String getHtml() {
        return mHtml;
    }

    public final boolean getIsShowStar() {
        return mIsShowStar;
    }
}

/*
 * Parses raw NDEF message bytes from a ByteBuffer into NdefRecord objects, reading each record's
 * header, lengths, type, id and payload in order and joining chunked records into one payload.
 * Header flags are checked against the MB, ME, CF, IL and TNF rules before any field is read.
 * Sizes pass ensureSanePayloadSize before allocation, and each finished record passes validateTnf.
 * The loop runs until an ME flag, or stops after one record when ignoreMbMe is set; running out of
 * bytes becomes a FormatException.
 */
package com.obvovan.mfc.mbeam.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class NdefRecordUtility {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[] {};

    public static NdefRecord[] parse(ByteBuffer buffer, boolean ignoreMbMe) throws FormatException {
        List<NdefRecord> records = new ArrayList<NdefRecord>();
        try {
            ArrayList<byte[]> chunks = new ArrayList<byte[]>();
            byte[] type = null;
            byte[] id = null;
            boolean inChunk = false;
            short chunkTnf = -1;
            boolean me = false;
            while (!me) {
                final byte flag = buffer.get();
                // header flags: MB, ME, CF, SR, IL
                final boolean mb = (flag & 0xff & 0x80) != 0;
                me = (flag & 0xff & 0x40) != 0;
                final boolean cf = (flag & 0xff & 0x20) != 0;
                final boolean sr = (flag & 0xff & 0x10) != 0;
                final boolean il = (flag & 0xff & 0x08) != 0;
                final short tnf = (short) (flag & 0x07);
                // With ignoreMbMe false, the first record must carry MB and no later one may. A
                // chunk continuation may carry neither IL nor a real TNF, and a chunk flagged CF
                // cannot also end the message.
                if (!mb && records.size() == 0 && !inChunk && !ignoreMbMe) {
                    throw new FormatException("expected MB flag");
                } else if (mb && records.size() != 0 && !ignoreMbMe) {
                    throw new FormatException("unexpected MB flag");
                } else if (inChunk && il) {
                    throw new FormatException("unexpected IL flag in non-leading chunk");
                } else if (cf && me) {
                    throw new FormatException("unexpected ME flag in non-trailing chunk");
                } else if (inChunk && tnf != NdefRecord.TNF_UNCHANGED) {
                    throw new FormatException(
                            "expected TNF_UNCHANGED in non-leading chunk");
                } else if (!inChunk && tnf == NdefRecord.TNF_UNCHANGED) {
                    throw new FormatException(
                            "unexpected TNF_UNCHANGED in first chunk or unchunked record");
                }
                int typeLength = buffer.get() & 0xff;
                long payloadLength;
                if (sr) payloadLength = buffer.get() & 0xff;
                else payloadLength = buffer.getInt() & 0xffffffffL;
                int idLength = 0;
                if (il) idLength = buffer.get() & 0xff;
                if (inChunk && typeLength != 0) {
                    throw new FormatException(
                            "expected zero-length type in non-leading chunk");
                }
                // Only the leading chunk or an unchunked record carries type and id. Continuations
                // must have zero type length and no IL, so no bytes are left unread here.
                if (!inChunk) {
                    type = typeLength > 0 ? new byte[typeLength] : EMPTY_BYTE_ARRAY;
                    id = idLength > 0 ? new byte[idLength] : EMPTY_BYTE_ARRAY;
                    buffer.get(type);
                    buffer.get(id);
                }
                ensureSanePayloadSize(payloadLength);
                byte[] payload = payloadLength > 0 ? new byte[(int)payloadLength] : EMPTY_BYTE_ARRAY;
                buffer.get(payload);
                // The chunk list is cleared at the start of each chunked record, because it is not
                // emptied after the previous record was joined.
                if (cf && !inChunk) {
                    chunks.clear();
                    chunkTnf = tnf;
                }
                if (cf || inChunk) chunks.add(payload);
                // On the final chunk, all stored payloads including this one are concatenated, and
                // the total is size-checked again. For example, chunks of 3, 4 and 2 bytes give a
                // 9-byte payload.
                if (!cf && inChunk) {
                    long totalLength = 0;
                    for (byte[] chunk : chunks) totalLength += chunk.length;
                    ensureSanePayloadSize(totalLength);
                    payload = new byte[(int)totalLength];
                    int offset = 0;
                    for (byte[] chunk : chunks) {
                        System.arraycopy(chunk, 0, payload, offset, chunk.length);
                        offset += chunk.length;
                    }
                }
                if (cf) {
                    inChunk = true;
                } else {
                    // A reassembled record takes the TNF of its leading chunk, since continuations
                    // carry TNF_UNCHANGED.
                    String error = validateTnf(inChunk ? chunkTnf : tnf, type, id, payload);
                    if (error != null) {
                        throw new FormatException(error);
                    }
                    records.add(new NdefRecord(inChunk ? chunkTnf : tnf, type, id, payload));
                    // With ignoreMbMe set, the method returns after the first complete record even
                    // when ME is clear.
                    if (ignoreMbMe) break;
                    inChunk = false;
                }
            }
        } catch (BufferUnderflowException e) {
            throw new FormatException("expected more data " + e.getMessage());
        }
        return records.toArray(new NdefRecord[records.size()]);
    }

    private static void ensureSanePayloadSize(final long size) throws FormatException {
        // 0xA00000 is 10485760 bytes. Checking before the int cast also keeps lengths above
        // Integer.MAX_VALUE from wrapping negative.
        final long MAX_SIZE = 0xA00000L;

        if (size > MAX_SIZE) {
            throw new FormatException("payload above max limit: " + size + " > " + MAX_SIZE);
        }
    }

    /**
     * Returns an error message, or null when the type, id and payload fit the TNF. Empty records
     * must be wholly empty, and unknown or reserved records must have no type.
     */
    static String validateTnf(short tnf, byte[] type, byte[] id, byte[] payload) {
        switch (tnf) {
            case NdefRecord.TNF_EMPTY:
                if (type.length != 0 || id.length != 0 || payload.length != 0) {
                    return "unexpected data in TNF_EMPTY record";
                }
                return null;

            case NdefRecord.TNF_WELL_KNOWN:
            case NdefRecord.TNF_MIME_MEDIA:
            case NdefRecord.TNF_ABSOLUTE_URI:
            case NdefRecord.TNF_EXTERNAL_TYPE:
                return null;

            case NdefRecord.TNF_UNCHANGED:
                return "unexpected TNF_UNCHANGED in first chunk or logical record";

            case NdefRecord.TNF_UNKNOWN:
            case NdefRecord.TNF_RESERVED:
                if (type.length != 0) {
                    return "unexpected type field in TNF_UNKNOWN or TNF_RESERVEd record";
                }
                return null;

            // Reached only for values outside 0 to 7, which parse never passes because it masks
            // the TNF to three bits.
            default:
                return String.format("unexpected tnf value: 0x%02x", tnf);
        }
    }
}

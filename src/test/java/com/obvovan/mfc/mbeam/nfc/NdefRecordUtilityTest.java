package com.obvovan.mfc.mbeam.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NdefRecordUtilityTest {

    @Test
    public void parsesShortAndChunkedRecords() throws Exception {
        byte[] message = {
                // MB, SR, TNF well-known, type "U", payload 2 bytes
                (byte) 0x91, 1, 2, 'U', 0x01, 'a',
                // CF, SR, TNF media, type "t/x", first chunk "ab"
                (byte) 0x32, 3, 2, 't', '/', 'x', 'a', 'b',
                // ME, SR, TNF unchanged, last chunk "c"
                (byte) 0x56, 0, 1, 'c',
        };
        NdefRecord[] records = NdefRecordUtility.parse(ByteBuffer.wrap(message), false);

        assertEquals(2, records.length);
        assertArrayEquals(new byte[] {'U'}, records[0].getType());
        assertArrayEquals(new byte[] {0x01, 'a'}, records[0].getPayload());
        assertEquals(NdefRecord.TNF_MIME_MEDIA, records[1].getTnf());
        assertArrayEquals("abc".getBytes(), records[1].getPayload());
    }

    @Test
    public void refusesMissingMessageBeginAndShortData() {
        byte[][] bad = {
                {(byte) 0x51, 1, 0, 'U'},          // no MB flag on the first record
                {(byte) 0xD1, 1, 5, 'U', 1, 2},    // payload shorter than its length
        };
        for (byte[] bytes : bad) {
            try {
                NdefRecordUtility.parse(ByteBuffer.wrap(bytes), false);
                fail("accepted " + java.util.Arrays.toString(bytes));
            } catch (FormatException expected) {
                // refused as the NFC code expects
            }
        }
    }
}

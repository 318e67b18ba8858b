/*
 * Checks that BrIMValueAdapter decodes a maintenance byte stream into a BrIMValueList of typed
 * values, and that it refuses a record whose declared length runs past the data. Records are read
 * up to an end marker; each one is an id byte, a flag byte, and a value prefixed by its length.
 * subList filters by value class, and its boolean decides whether entries flagged not to display
 * are left out.
 */
package com.obvovan.mfc.mfcpcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueAdapter;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValueList;
import com.obvovan.mfc.mfcpcontrol.mib.brim.BrIMValues;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.mfc.mfcpcontrol.mib.brim.LifeStatus;

import org.junit.Test;

public class BrIMValueListTest {

    @Test
    public void parsesMaintenanceRecords() throws Exception {
        byte[] data = {
                0x00, 1, 4, 0, 0, 0x30, 0x39,               // page counter 12345
                (byte) 0x81, 1, 4, 0, 0, 0, 75,             // toner life black 75 %
                0x32, 1, 4, 0, 0, 0, 1,                     // toner cyan: low
                (byte) 0x99, 1, 2, (byte) 0xAA, (byte) 0xBB, // unknown id, skipped by its length
                (byte) 0xB1, 0, 4, 0, 0, 0x01, 0x2C,        // ISO page count cyan 300, not to display
                (byte) 0xFF, 0x12,                          // end; the rest is ignored
        };
        BrIMValueList list = BrIMValueAdapter.getBrIMValueList(data);

        assertEquals(5, list.size());
        // The last two value bytes read big-endian, 0x30 and 0x39, give 48 × 256 + 57 = 12345.
        assertEquals(12345, list.subList(BrIMValues.PageCounter.class, true).get(0).getCount());
        BrIMValues.TonerInkLife life = list.subList(BrIMValues.TonerInkLife.class, true).get(0);
        assertEquals(75, life.getPercent());
        assertEquals(CMYK.Black, life.getType());
        BrIMValues.TonerInk ink = list.subList(BrIMValues.TonerInk.class, true).get(0);
        assertEquals(LifeStatus.Low_Near, ink.getValue());
        assertEquals(CMYK.Cyan, ink.getType());
        // With true, the ISO count flagged not to display is left out; with false it appears,
        // since 0x01 0x2C is 256 + 44 = 300.
        assertEquals(0, list.subList(BrIMValues.ISOLifePageCount.class, true).size());
        assertEquals(300, list.subList(BrIMValues.ISOLifePageCount.class, false).get(0).getCount());
    }

    @Test
    public void recordLongerThanDataIsAnError() {
        try {
            // The record declares four value bytes but only two follow, so parsing must throw
            // rather than read past the end.
            BrIMValueAdapter.getBrIMValueList(new byte[] {(byte) 0x81, 1, 4, 0, 0});
            fail();
        } catch (MibControlException expected) {
        }
    }
}

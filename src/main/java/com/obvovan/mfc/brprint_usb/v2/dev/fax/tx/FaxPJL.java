/*
 * Writes a fax job file in three stages. First comes a header with the language switch, date,
 * resolution and a dial/send pair for each number. Then comes one PUTDATA record per input file
 * holding its raw bytes, and finally a closing sequence. Each piece is assembled in one shared 2
 * MiB buffer and flushed to pathfc through FaxModJNI.DumpData: the first call passes flag 0 and
 * later calls pass 1, and ofs goes back to 0 after each flush. Success returns the total bytes
 * written; negative codes name the failing step.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import com.obvovan.mfc.g3tiff.FaxModJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class FaxPJL {

    static private FaxModJNI fmJNI;

    static {
        fmJNI = new FaxModJNI();
    }

    /**
     * Returns -1 for no dial numbers, -2 for no files, -3 when a DumpData call fails, -4 when a
     * file is missing and -5 when reading it fails. A failure after the header is written leaves
     * the partial file at pathfc.
     */
    public static int createPcFaxBin(String pathfc,
                                     ArrayList<String> fName, ArrayList<String> dialNum, String resolution) {

        int buf_size = 2 * 1024 * 1024;
        int offset = 0;
        byte[] buf = new byte[buf_size];
        int ofs = offset;
        int result_size = 0;

        if(dialNum.size() == 0) {
            return -1;
        }
        if(fName.size() == 0) {
            return -2;
        }

        ofs = 0;

        // make univ_enter_lang
        ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
        ofs += stringToByteArray(buf, ofs, "%-12345X@PJL");
        ofs += byteToByteArray(buf, ofs, (byte) 0x0a);
        ofs += stringToByteArray(buf, ofs, "@PJL ENTER LANGUAGE=FCL");
        ofs += byteToByteArray(buf, ofs, (byte) 0x0a);
        // make univ_set_date
        ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
        ofs += stringToByteArray(buf, ofs, gettime());
        ofs += byteToByteArray(buf, ofs, (byte) 0x09);
        ofs += stringToByteArray(buf, ofs, "2]");
        ofs += byteToByteArray(buf, ofs, (byte) 0x0a);
        // make univ_resolution
        ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
        ofs += stringToByteArray(buf, ofs, "RESOLUTION[" + resolution + "]");
        ofs += byteToByteArray(buf, ofs, (byte) 0x0a);
        // Empty numbers are skipped, but a list of only empty numbers still passes the size check
        // and yields a header with no DIALNUM entry.
        for (int i = 0; i < dialNum.size(); i++) {
            String num = dialNum.get(i);
            if (num.length() == 0) {
                continue;
            }
            // make univ_dialnum
            ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
            ofs += stringToByteArray(buf, ofs, "DIALNUM[" + num + "]");
            ofs += byteToByteArray(buf, ofs, (byte) 0x0a);
            // make univ_send
            ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
            ofs += stringToByteArray(buf, ofs, "SENDFAX[]");
            ofs += byteToByteArray(buf, ofs, (byte) 0x0a);
        }

        // write buffer
        if (fmJNI.DumpData(pathfc, buf, ofs, 0) < 0) {
            return -3;
        }

        // result_size grows by each flushed chunk. A 60-byte header, records of 1,020 and 2,040
        // bytes and a 10-byte trailer give 3,130.
        result_size = ofs;
        ofs = offset;

        for (int i = 0; i < fName.size(); i++) {
            String name = fName.get(i);
            File file;
            byte[] filebuf;
            try {
                file = new File(name);
                // The length is read here and again for the PUTDATA count below. Each whole
                // record, file bytes included, must fit in the 2 MiB buffer or System.arraycopy
                // throws.
                filebuf = new byte[(int) file.length()];
                final FileInputStream fis = new FileInputStream(file);
                try {
                    fis.read(filebuf);
                    fis.close();
                } finally {
                    if (Collections.singletonList(fis).get(0) != null) {
                        fis.close();
                    }
                }
            } catch (final FileNotFoundException e) {
                return -4;
            } catch (final IOException e) {
                return -5;
            }
            ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
            ofs += stringToByteArray(buf, ofs, "PUTDATA[");
            // The record has the form PUTDATA[length,bytes], so the receiver knows how many raw
            // bytes follow the comma.
            ofs += stringToByteArray(buf, ofs, String.valueOf(file.length()));
            ofs += stringToByteArray(buf, ofs, ",");
            System.arraycopy(filebuf, 0, buf, ofs, filebuf.length);
            ofs += filebuf.length;
            ofs += stringToByteArray(buf, ofs, "]");
            ofs += byteToByteArray(buf, ofs, (byte) 0x0a);

            result_size += ofs;
            if (fmJNI.DumpData(pathfc, buf, ofs, 1) < 0) {
                return -3;
            }

            ofs = offset;
        }

        // make univ_exit_lang
        ofs += byteToByteArray(buf, ofs, (byte) 0x1b);
        ofs += stringToByteArray(buf, ofs, "%-12345X");
        ofs += byteToByteArray(buf, ofs, (byte) 0x0a);

        // write buffer
        if (fmJNI.DumpData(pathfc, buf, ofs, 1) < 0) {
            return -3;
        }

        result_size += ofs;

        return result_size;
    }


    /**
     * Copies the UTF-8 bytes of str into buf at ofs and returns the count, which callers add to
     * their offset. Every Java platform must support UTF-8, so the catch is not reached in
     * practice.
     */
    private static int stringToByteArray(byte[] buf, int ofs, String str) {
        byte[] b = new byte[0];
        try {
            b = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < b.length; i++) {
            buf[ofs + i] = b[i];
        }
        return b.length;
    }

    /**
     * One-byte counterpart of stringToByteArray; always returns 1.
     */
    private static int byteToByteArray(byte[] buf, int ofs, byte value) {
        buf[ofs] = value;
        return 1;
    }


    /**
     * Builds DATE[year/month/day(hour:minute:second) with two-digit fields. Calendar.MONTH counts
     * from 0, so adding 1 gives 1 to 12. The bracket is left open because createPcFaxBin appends a
     * tab and "2]" after it.
     */
    private static String gettime() {
        String ret = "DATE[";

        Calendar calendar = Calendar.getInstance();
        ret += calendar.get(Calendar.YEAR);
        ret += "/";
        ret += String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        ret += "/";
        ret += String.format("%02d", calendar.get(Calendar.DATE));
        ret += "(";
        ret += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        ret += ":";
        ret += String.format("%02d", calendar.get(Calendar.MINUTE));
        ret += ":";
        ret += String.format("%02d", calendar.get(Calendar.SECOND));
        ret += ")";

        return ret;
    }


}

/*
 * Static lookup tables for office document conversion, filled in static initializers when the
 * class loads. MIME types of the binary and OpenXML Word, Excel and PowerPoint formats map to a
 * short file kind and to the JSON key names that hold that kind's size and page limits. Two more
 * tables translate in both directions between MediaSize ordinals and Excel page sizes, for the
 * seven sizes both sides share. Lookups are exact string matches, so a MIME type with parameters
 * or in different case finds nothing.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.office;

import android.annotation.SuppressLint;

import com.obvovan.sdk.common.device.MediaSize;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

class DefLocal {
    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * Each of the three kinds has two keys, the binary format and the OpenXML format, and any
     * other MIME type returns null.
     */
    public static final Map<String, String> MIME2FILE_KIND = new HashMap<String, String>();
    static {
        MIME2FILE_KIND.put("application/msword", "word");
        MIME2FILE_KIND.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "word");

        MIME2FILE_KIND.put("application/vnd.ms-excel", "excel");
        MIME2FILE_KIND.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "excel");

        MIME2FILE_KIND.put("application/vnd.ms-powerpoint", "powerpoint");
        MIME2FILE_KIND.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "powerpoint");
    }

    // Common JSON Key.
    public static final Map<String, String> MIME2JSON_MAXSIZE = new HashMap<String, String>();
    static {
        MIME2JSON_MAXSIZE.put("application/msword", "wordMaxSize");
        MIME2JSON_MAXSIZE.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "wordMaxSize");
        MIME2JSON_MAXSIZE.put("application/vnd.ms-excel", "excelMaxSize");
        MIME2JSON_MAXSIZE.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "excelMaxSize");
        MIME2JSON_MAXSIZE.put("application/vnd.ms-powerpoint", "powerpointMaxSize");
        MIME2JSON_MAXSIZE.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "powerpointMaxSize");
    }
    /**
     * Matches MIME2JSON_MAXSIZE key for key, but gives the name of the page limit field instead of
     * the size limit field.
     */
    public static final Map<String, String> MIME2JSON_MAXPAGE = new HashMap<String, String>();
    static {
        MIME2JSON_MAXPAGE.put("application/msword", "wordMaxPage");
        MIME2JSON_MAXPAGE.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "wordMaxPage");
        MIME2JSON_MAXPAGE.put("application/vnd.ms-excel", "excelMaxPage");
        MIME2JSON_MAXPAGE.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "excelMaxPage");
        MIME2JSON_MAXPAGE.put("application/vnd.ms-powerpoint", "powerpointMaxPage");
        MIME2JSON_MAXPAGE.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "powerpointMaxPage");
    }

    /**
     * Keys are MediaSize ordinals rather than the enum itself, so callers must pass ordinal()
     * values, and an ordinal outside the seven entries returns null. The annotation silences
     * Android lint's advice to use a sparse array for integer keys.
     */
    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, ExcelPrintSettingPageSize> BRPAPERSIZE2EXCELSIZE = new HashMap<Integer, ExcelPrintSettingPageSize>();
    static {
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.Letter.ordinal(), ExcelPrintSettingPageSize.xlPaperLetter);
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.A4.ordinal(), ExcelPrintSettingPageSize.xlPaperA4);
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.Legal.ordinal(), ExcelPrintSettingPageSize.xlPaperLegal);
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.A3.ordinal(), ExcelPrintSettingPageSize.xlPaperA3);
        // Ledger maps to Excel's tabloid size, not to xlPaperLedger, and the reverse table pairs
        // them back the same way.
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.Ledger.ordinal(), ExcelPrintSettingPageSize.xlPaperTabloid);
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.B4.ordinal(), ExcelPrintSettingPageSize.xlPaperB4);
        BRPAPERSIZE2EXCELSIZE.put(MediaSize.B5.ordinal(), ExcelPrintSettingPageSize.xlPaperB5);
    }
    /**
     * The inverse of BRPAPERSIZE2EXCELSIZE, except that get() never returns null: a null or
     * unmapped key, such as xlPaperA5, yields the MediaSize.Undefined ordinal. Only get() is
     * overridden, so containsKey() still reports just the seven real entries.
     */
    public static final Map<ExcelPrintSettingPageSize, Integer> EXCELSIZE2BRPAPERSIZE = new HashMap<ExcelPrintSettingPageSize, Integer>() {
        @Override
        public Integer get(Object key) {
            if (key != null) {
                // Checking containsKey first is what gives absent keys the fallback, because
                // super.get() alone would return null for them.
                if (super.containsKey(key)) {
                    return super.get(key);
                }
            }
            return MediaSize.Undefined.ordinal();
        }
    };
    static {
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperLetter, MediaSize.Letter.ordinal());
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperA4, MediaSize.A4.ordinal());
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperLegal, MediaSize.Legal.ordinal());
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperA3, MediaSize.A3.ordinal());
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperTabloid, MediaSize.Ledger.ordinal());
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperB4, MediaSize.B4.ordinal());
        EXCELSIZE2BRPAPERSIZE.put(ExcelPrintSettingPageSize.xlPaperB5, MediaSize.B5.ordinal());

    }

}

/*
 * Maps file extensions to MIME types and icon drawables for a fixed set of text, PDF, office and
 * JPEG types. The MIME constants are resolved through the platform MimeTypeMap when the class
 * loads. The static block then fills maps in both directions: MIME to extension and icon, and
 * extension to MIME and icon. getExtByFilename returns the lowercase, dot-prefixed extension,
 * which is the key form that getIconByExt expects.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.webkit.MimeTypeMap;

import com.obvovan.mfc.brprint_usb.R;

import java.util.HashMap;
import java.util.Locale;

public class MimeType {
    private static final HashMap<String, String> MIME_EXT = new HashMap<String, String>();
    private static final HashMap<String, Integer> MIME_ICON = new HashMap<String, Integer>();
    private static final HashMap<String, String> EXT_MIME = new HashMap<String, String>();
    private static final HashMap<String, Integer> EXT_ICON = new HashMap<String, Integer>();

    /**
     * These initializers run before the static block because they come first in the source. A type
     * the platform does not know yields null, which HashMap accepts as a key.
     */
    public final static String MIME_TXT = getMimeByExt(".txt");
    public final static String MIME_PDF = getMimeByExt(".pdf");
    public final static String MIME_DOC = getMimeByExt(".doc");
    public final static String MIME_DOCX = getMimeByExt(".docx");
    public final static String MIME_PPT = getMimeByExt(".ppt");
    public final static String MIME_PPTX = getMimeByExt(".pptx");
    public final static String MIME_XLS = getMimeByExt(".xls");
    public final static String MIME_XLSX = getMimeByExt(".xlsx");
    public final static String MIME_JPEG = getMimeByExt(".jpg");

    static {
        MIME_EXT.put(MIME_TXT, ".txt");
        MIME_EXT.put(MIME_PDF, ".pdf");
        MIME_EXT.put(MIME_DOC, ".doc");
        MIME_EXT.put(MIME_DOCX, ".docx");
        MIME_EXT.put(MIME_PPT, ".ppt");
        MIME_EXT.put(MIME_PPTX, ".pptx");
        MIME_EXT.put(MIME_XLS, ".xls");
        MIME_EXT.put(MIME_XLSX, ".xlsx");
        MIME_EXT.put(MIME_JPEG, ".jpg");
        EXT_MIME.put(".txt", MIME_TXT);
        EXT_MIME.put(".pdf", MIME_PDF);
        EXT_MIME.put(".doc", MIME_DOC);
        EXT_MIME.put(".docx", MIME_DOCX);
        EXT_MIME.put(".ppt", MIME_PPT);
        EXT_MIME.put(".pptx", MIME_PPTX);
        EXT_MIME.put(".xls", MIME_XLS);
        EXT_MIME.put(".xlsx", MIME_XLSX);
        EXT_MIME.put(".jpg", MIME_JPEG);

        // Newer and older office formats share one icon. For example, ".docx" and ".doc" both map
        // to the doc drawable.
        MIME_ICON.put(MIME_TXT, R.drawable.devicelib_ic_txt);
        MIME_ICON.put(MIME_PDF, R.drawable.devicelib_ic_pdf);
        MIME_ICON.put(MIME_DOC, R.drawable.devicelib_ic_doc);
        MIME_ICON.put(MIME_DOCX, R.drawable.devicelib_ic_doc);
        MIME_ICON.put(MIME_PPT, R.drawable.devicelib_ic_ppt);
        MIME_ICON.put(MIME_PPTX, R.drawable.devicelib_ic_ppt);
        MIME_ICON.put(MIME_XLS, R.drawable.devicelib_ic_xls);
        MIME_ICON.put(MIME_XLSX, R.drawable.devicelib_ic_xls);
        MIME_ICON.put(MIME_JPEG, R.drawable.devicelib_ic_jpg);
        EXT_ICON.put(".txt", R.drawable.devicelib_ic_txt);
        EXT_ICON.put(".pdf", R.drawable.devicelib_ic_pdf);
        EXT_ICON.put(".doc", R.drawable.devicelib_ic_doc);
        EXT_ICON.put(".docx", R.drawable.devicelib_ic_doc);
        EXT_ICON.put(".ppt", R.drawable.devicelib_ic_ppt);
        EXT_ICON.put(".pptx", R.drawable.devicelib_ic_ppt);
        EXT_ICON.put(".xls", R.drawable.devicelib_ic_xls);
        EXT_ICON.put(".xlsx", R.drawable.devicelib_ic_xls);
        EXT_ICON.put(".jpg", R.drawable.devicelib_ic_jpg);
    }

    public static String getMimeByExt(final String ext) {
        // Expects a leading dot and strips it before the lookup. For example, ".pdf" becomes
        // "pdf", which gives "application/pdf". An empty string returns null.
        return ext.length() > 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1))
                : null;
    }

    public static String getExtByFilename(final String fileName) {
        if (fileName == null || fileName.equals("")) {
            return "";
        }

        // Lowercasing makes lookups case-insensitive. lastIndexOf takes the final suffix, so
        // "a.tar.PDF" gives ".pdf", "readme" gives "" and "file." gives ".".
        String strFileName = fileName.toLowerCase(Locale.getDefault());
        int i = strFileName.lastIndexOf(".");
        if (i < 0) {
            return "";
        } else {
            return strFileName.substring(i);
        }
    }

    public static int getIconByExt(final String ext) {
        Integer nDrawableId = EXT_ICON.get(ext);

        // An unknown or unlisted extension returns 0, which is not a valid resource id, so callers
        // must check for it before using it as an icon.
        return (nDrawableId == null ? 0 : nDrawableId);
    }
}

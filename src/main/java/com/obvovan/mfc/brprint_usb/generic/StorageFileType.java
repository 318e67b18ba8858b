package com.obvovan.mfc.brprint_usb.generic;

import com.obvovan.mfc.brprint_usb.v2.ui.filer.MimeType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension (with its leading dot) to MIME type and back, for the file kinds the app opens; the
 * MIME types come from MimeType. Where two extensions share a type, MIME2EXT gives the first.
 */
public class StorageFileType {

    public static final Map<String, String> EXT2MIME = new HashMap<String, String>();
    public static final Map<String, String> MIME2EXT = new HashMap<String, String>();
    public static final List<String> EXCELMIMES =
            Collections.unmodifiableList(Arrays.asList(MimeType.MIME_XLS, MimeType.MIME_XLSX));

    static {
        for (String ext : new String[]{".pdf", ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".txt",
                ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"}) {
            final String mime = MimeType.getMimeByExt(ext);
            if (mime != null) {
                EXT2MIME.put(ext, mime);
                if (!MIME2EXT.containsKey(mime)) MIME2EXT.put(mime, ext);
            }
        }
    }

    protected StorageFileType() {
    }

    /**
     * The lower-case extension from the last dot, e.g. ".pdf"; null when the name has no dot.
     */
    public static String getExtByFilename(final String fileName) {
        final String ext = MimeType.getExtByFilename(fileName);
        return ext.isEmpty() ? null : ext;
    }
}

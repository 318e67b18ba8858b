package com.obvovan.mfc.brprint_usb.v2.ui.filer;

import android.content.ContentUris;
import android.net.Uri;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One MediaStore image of the photo picker: its id under the volume's content URI, date taken,
 * size and file path.
 */
public class ImageInfo {

    private final Uri baseUri;
    private final long id;
    private final long date;
    private final int size;
    private final String path;
    private final String thumb;

    public ImageInfo(Uri baseUri, long id, long date, int size, String path, String thumb) {
        this.baseUri = baseUri;
        this.id = id;
        this.date = date;
        this.size = size;
        this.path = path;
        this.thumb = thumb;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public int getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public String getThumb() {
        return thumb;
    }

    /**
     * The image's content URI: the volume URI with the id appended.
     */
    public Uri getFullUri() {
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * Newest first by date taken; equal dates by larger id first.
     */
    public static class DateComparator implements Comparator<ImageInfo>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(ImageInfo a, ImageInfo b) {
            int c = Long.compare(b.date, a.date);
            return c != 0 ? c : Long.compare(b.id, a.id);
        }
    }
}

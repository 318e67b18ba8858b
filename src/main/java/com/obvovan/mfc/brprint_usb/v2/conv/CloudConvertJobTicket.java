/*
 * Mutable, serializable settings for one cloud conversion: resolution, a page range and the server
 * file id. CloudConverter reads the file id and skips the upload when it is already set, and it
 * writes back any id it obtains, so a ticket reused for a retry carries that id. Equality and
 * hashing cover all five fields.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.Serializable;

public class CloudConvertJobTicket implements Serializable {
    private static final String TAG = CloudConvertJobTicket.class.getSimpleName();

    private int xdpi = 300;
    private int ydpi = 300;
    private int fromPage = -1; // 変換開始ページ
    private int toPage = -1; // 変換終了ページ

    private String fileId = null;


    /**
     * Lets a subclass that adds fields refuse equality with a plain ticket; equals calls it on the
     * other object so that the relation stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CloudConvertJobTicket;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CloudConvertJobTicket)) return false;
        CloudConvertJobTicket other = (CloudConvertJobTicket) o;
        if (!other.canEqual(this)) return false;
        if (this.getXdpi() != other.getXdpi()) return false;
        if (this.getYdpi() != other.getYdpi()) return false;
        if (this.getFromPage() != other.getFromPage()) return false;
        if (this.getToPage() != other.getToPage()) return false;
        final Object this$fileId = this.getFileId();
        final Object other$fileId = other.getFileId();
        if (this$fileId == null ? other$fileId != null : !this$fileId.equals(other$fileId)) return false;
        return true;
    }

    /**
     * Folds each field in with multiplier 59 and uses 43 for a null file id; with the default DPI
     * the first steps give 1*59+300=359, then 359*59+300=21481.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getXdpi();
        result = result * PRIME + this.getYdpi();
        result = result * PRIME + this.getFromPage();
        result = result * PRIME + this.getToPage();
        final Object $fileId = this.getFileId();
        result = result * PRIME + ($fileId == null ? 43 : $fileId.hashCode());
        return result;
    }

    public int getXdpi() {
        return xdpi;
    }

    public CloudConvertJobTicket setXdpi(int xdpi) {
        this.xdpi = xdpi;
        return this;
    }

    public int getYdpi() {
        return ydpi;
    }

    public CloudConvertJobTicket setYdpi(int ydpi) {
        this.ydpi = ydpi;
        return this;
    }

    public int getFromPage() {
        return fromPage;
    }

    public int getToPage() {
        return toPage;
    }

    public String getFileId() {
        return fileId;
    }

    public CloudConvertJobTicket setFileId(String fileId) {
        this.fileId = fileId;
        return this;
    }

    public CloudConvertJobTicket setCloudJobTicket(CJT.CloudJobTicket cjt) {
        // 未実装
        return this;
    }
}

/*
 * Carries the list of JPEG files to print inside an HttpContent; the print adapters read
 * jpegFileList directly. The content type comes from a public field, and retries are not
 * supported.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.print;

import com.google.api.client.http.HttpContent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePdfContent implements HttpContent {

    /** jpeg file list. */
    public List<File> jpegFileList = new ArrayList<>();
    /**
     * Null unless assigned; getType returns it as it is.
     */
    public String type;

    public ImagePdfContent() {
    }
    
    /**
     * Rejects null with NullPointerException, stores the given list reference itself and returns
     * this for chaining.
     */
    public ImagePdfContent setJpegFileList(List<File> jpegFileList) {
        if (null == jpegFileList) {
            throw new NullPointerException("jpegFileList");
        }
        this.jpegFileList = jpegFileList;
        
        return this;
    }
    
    @Override
    public long getLength() throws IOException {
        // Always reports a length of zero, whatever files are in the list.
        return 0;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean retrySupported() {
        return false;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {

    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.scan;

import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.socket.scan.ScanImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the pages of a scan job: writes each into the output folder and tells of it
 * (onImageReadToFile), and of the end of the job (onAllOfPagesCompleted). The app overrides the
 * callbacks it needs.
 */
public class ScanJobController implements Callback {
    private final File outputDir;

    public ScanJobController(File outputDir) {
        this.outputDir = outputDir;
    }

    public File getOutputDir() {
        return outputDir;
    }

    @Override
    public void onUpdateProcessProgress(int percentage) {
    }

    @Override
    public void onNotifyProcessAlive() {
    }

    /** A page has been written to path; page counts from 0. */
    public void onImageReadToFile(String path, int page) {
    }

    public void onAllOfPagesCompleted() {
    }

    /** The corners of the document found on a page. */
    public void onCornerReadToFile(ScanImage.ImageCornerInfo info, int page) {
    }

    /**
     * Writes length bytes of page data from in to a new file of the output folder, then calls
     * onImageReadToFile. Returns the file.
     */
    File writePage(InputStream in, int length, int page) throws IOException {
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            throw new IOException("cannot create " + outputDir);
        }
        File file = new File(outputDir, "scanjob_" + System.nanoTime() + "_" + page + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int left = length;
            while (left > 0) {
                int n = in.read(buf, 0, Math.min(buf.length, left));
                if (n < 0) {
                    throw new IOException("page " + page + " cut short");
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
        onImageReadToFile(file.getPath(), page);
        return file;
    }
}

/*
 * Carries the inputs of one scan: a cloud job ticket whose scan section becomes the scan
 * parameters, and an output format that says where and under what name each page file is written.
 * Setters return this, so calls can be chained. Both fields start null, and
 * WifiScannerAdapter.scan passes each through Preconditions.checkNotNull before use.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.scan;

import android.annotation.SuppressLint;

import com.obvovan.mfc.gcp.descriptor.CJT;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

public class SubmitParams {
    private CJT.CloudJobTicket cloudJobTicket;

    public CJT.CloudJobTicket getCloudJobTicket() {
        return cloudJobTicket;
    }

    public SubmitParams setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket) {
        this.cloudJobTicket = cloudJobTicket;
        return this;
    }

    public FileOutputFormat getFileOutputFormat() {
        return fileOutputFormat;
    }

    public SubmitParams setFileOutputFormat(FileOutputFormat fileOutputFormat) {
        this.fileOutputFormat = fileOutputFormat;
        return this;
    }

    private FileOutputFormat fileOutputFormat;


    /**
     * WifiScannerAdapter names each page by formatting fileNameFormat with startNumber + page and
     * placing the result in outputDir. For example, startNumber 1 and page 2 with the default
     * pattern give scanfile003.jpg.
     */
    @SuppressFBWarnings(
            value = "DMI_HARDCODED_ABSOLUTE_FILENAME",
            justification = "For L38, dummy default path.(ZZPX0890)")
    public static class FileOutputFormat {
        @SuppressLint("SdCardPath")
        private File outputDir = new File("/sdcard");
        /**
         * The pattern gets one int argument, so a specifier that cannot take an int, such as %f,
         * makes String.format throw when a page is named.
         */
        private String fileNameFormat = "scanfile%03d.jpg";
        private int startNumber = 0;

        public File getOutputDir() {
            return outputDir;
        }

        /**
         * Null is rejected here, so the directory used to build page paths is never null.
         */
        public FileOutputFormat setOutputDir(File outputDir) {
            if (outputDir == null) {
                throw new NullPointerException("outputDir");
            }
            this.outputDir = outputDir;
            return this;
        }

        public String getFileNameFormat() {
            return fileNameFormat;
        }

        public FileOutputFormat setFileNameFormat(String fileNameFormat) {
            if (fileNameFormat == null) {
                throw new NullPointerException("fileNameFormat");
            }
            this.fileNameFormat = fileNameFormat;
            return this;
        }

        public int getStartNumber() {
            return startNumber;
        }

        /**
         * There is no range check, and %03d keeps the sign inside the width, so start -1 with page
         * 0 gives scanfile-01.jpg.
         */
        public FileOutputFormat setStartNumber(int startNumber) {
            this.startNumber = startNumber;
            return this;
        }
    }
}

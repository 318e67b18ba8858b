/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.pdflocal;

import java.io.IOException;

/** Why a PDF could not be converted. */
public class PdfLocalConverterException extends IOException {
    private static final long serialVersionUID = 1L;

    public enum PdfLocalExceptionError {
        /** The file could not be opened or read as a PDF. */
        UNOPEN_ERROR,
        /** The file is not a PDF. */
        NOTPDFFILE_ERROR,
        /** This system cannot render PDFs. */
        UNSUPPORTSDK_ERROR,
        /** The PDF forbids printing or needs a password. */
        UNPRINTPDF_ERROR
    }

    public final PdfLocalExceptionError pdfExceptionError;

    public PdfLocalConverterException(PdfLocalExceptionError error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.pdfExceptionError = error;
    }
}

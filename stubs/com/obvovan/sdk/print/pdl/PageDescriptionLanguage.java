/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.print.pdl;

import com.obvovan.sdk.common.OutOfMemoryException;
import com.obvovan.sdk.common.device.printer.Printer;
import com.obvovan.sdk.common.device.printer.PrinterPDL;
import com.obvovan.sdk.print.PrintParameters;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A print stream in a printer's language: first created from the page images
 * (createPageDescriptionLanguage), then read out in blocks like a stream (read returns 0 at the
 * end; the buffer must hold at least 4096 bytes plus a page's leading code).
 */
public abstract class PageDescriptionLanguage {
    private final Printer printer;
    private final PDLCreateCallback callback;
    private volatile boolean canceled;

    protected PageDescriptionLanguage(Printer printer, PDLCreateCallback callback) {
        this.printer = printer;
        this.callback = callback;
    }

    /** The language the printer reads: PostScript for a PostScript printer, PCL otherwise. */
    public static PageDescriptionLanguage create(Printer printer, PDLCreateCallback callback) {
        if (printer != null && printer.printerPDL == PrinterPDL.PostScript) {
            return new PDLPostScript(printer, callback);
        }
        return new PDLPcl(printer, callback);
    }

    /** Renders the pages, one per file, using cacheDir for the page data. */
    public void createPageDescriptionLanguage(PrintParameters params, List<File> files, File cacheDir)
            throws IOException, OutOfMemoryException {
        if (files == null || files.isEmpty()) {
            throw new IOException("no page");
        }
        try {
            createPageDescriptionLanguageImpl(printer, params, files, cacheDir);
        } catch (OutOfMemoryError e) {
            throw new OutOfMemoryException(e.getMessage());
        }
        reset();
    }

    protected abstract void createPageDescriptionLanguageImpl(Printer printer, PrintParameters params,
                                                              List<File> files, File cacheDir)
            throws IOException, OutOfMemoryException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public abstract int length();

    public abstract void reset();

    /** Stops the creation at its next step and makes read end the job at its next block. */
    public void cancel() {
        canceled = true;
    }

    protected boolean isCanceled() {
        return canceled;
    }

    protected boolean isCreationCancelled() {
        return canceled;
    }

    protected void notifyCreationProgress(int percentage) {
        if (callback != null) {
            callback.onCreationProgress(percentage);
        }
    }
}

package com.obvovan.mfc.brprint_usb.v2.dev.vp;

import android.content.Context;

import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A virtual printer fed one image at a time, between startPrinter and endPrinter: each added item
 * is one source (its index 0). A page is printed as soon as N-in-1 items are waiting, and
 * endPrinter prints the rest. The first item of a page receives the printable bitmap; then every
 * item of the page is passed to the observers.
 */
public class PipedVirtualPrinter extends VirtualPrinter {

    /**
     * Settings of a piped printer; two are equal when ticket, output folder and N-in-1 are.
     */
    @ToString(callSuper = true)
    @EqualsAndHashCode(callSuper = true)
    public static class Params extends VpOption {
        private static final long serialVersionUID = 1L;

        public Params(CJT.CloudJobTicket cloudJobTicket) {
            super(cloudJobTicket);
        }
    }

    private final List<VirtualPrinterAdapter> pipe = new ArrayList<>();
    private boolean started = false;

    public PipedVirtualPrinter(Context context, VpOption params) {
        super(context, params);
    }

    /**
     * Makes the output folder and checks the ticket's page size. Items left from an earlier run
     * are dropped.
     */
    public synchronized void startPrinter() throws VirtualPrinterException, FileNotFoundException {
        checkOutDir();
        getPageSizePx();
        pipe.clear();
        started = true;
    }

    /**
     * @throws FileNotFoundException the item has no source, or the page file can't be written
     */
    public synchronized void addImage(VirtualPrinterAdapter item)
            throws FileNotFoundException, VirtualPrinterException, OutOfMemoryError {
        if (!started) {
            throw new VirtualPrinterException("addImage() before startPrinter()");
        }
        if (!item.hasPrintableSource(this, 0)) {
            throw new FileNotFoundException("no printable source " + item);
        }
        pipe.add(item);
        if (pipe.size() >= getNin1()) {
            flush();
        }
    }

    /**
     * Prints the items still waiting. Calling it without startPrinter does nothing.
     */
    public synchronized void endPrinter() throws VirtualPrinterException, FileNotFoundException, OutOfMemoryError {
        if (!started) {
            return;
        }
        started = false;
        if (!pipe.isEmpty()) {
            flush();
        }
    }

    private void flush() throws VirtualPrinterException, FileNotFoundException, OutOfMemoryError {
        final List<VirtualPrinterAdapter> items = new ArrayList<>(pipe);
        pipe.clear();
        final List<Source> sources = new ArrayList<>();
        for (VirtualPrinterAdapter item : items) {
            sources.add(new Source(item, 0));
        }
        printPage(sources);
        for (VirtualPrinterAdapter item : items) {
            setChanged();
            notifyObservers(item);
        }
    }
}

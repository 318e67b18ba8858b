/*
 * Turns printable sources supplied by a VirtualPrinterAdapter into page images. VpOption fixes the
 * ticket, the output folder and the sources per page. print walks an adapter's indices from 0 and
 * hands groups of up to N-in-1 sources to printPage; subclasses such as PipedVirtualPrinter call
 * printPage directly after checkOutDir and getPageSizePx. For each page, printPage computes the
 * pixel size and lays out one cell per source. drawSource then asks the adapter for the source
 * size and for a bitmap bounded to the cell. Finally the page is written as a JPEG and its Uri is
 * reported to the adapter of the page's first source.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.vp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Renders sources into printable page bitmaps under a job ticket: one JPEG per page, of the
 * ticket's media size at the ticket's dpi, white, with the sources placed N-in-1 inside the
 * ticket's margins. A source is scaled to fit its cell (FILL_PAGE: to cover it, cropped) and,
 * with AUTO page orientation, turned by 90 degrees when its shape and the cell's differ.
 */
public class VirtualPrinter extends Observable {

    private static final String TAG = "" + VirtualPrinter.class.getSimpleName();

    /**
     * Used when the ticket has no dpi item.
     */
    public static final int DEFAULT_DPI = 300;

    /**
     * The quality passed to Bitmap.compress for every page JPEG.
     */
    private static final int JPEG_QUALITY = 100;

    /**
     * Settings of a virtual printer: the ticket, the output folder and the sources per page.
     */
    @ToString
    @EqualsAndHashCode
    public static class VpOption implements Serializable {
        private static final long serialVersionUID = 1L;

        @Getter private CJT.CloudJobTicket cloudJobTicket;
        /**
         * Null until set; checkOutDir rejects a null folder, so it must be set before printing.
         */
        @Getter private File outDir = null;
        /**
         * One source per page unless set; setNin1 keeps it at 1 or more, so print's inner loop and
         * layoutCells always get at least one slot.
         */
        @Getter private int nin1 = 1;

        public VpOption(CJT.CloudJobTicket cloudJobTicket) {
            setCloudJobTicket(cloudJobTicket);
        }

        public VpOption setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket) {
            // Rejected here, in both the constructor and the setter, so the getters below can read
            // the ticket without a null check.
            if (cloudJobTicket == null) throw new NullPointerException("cloudJobTicket");
            this.cloudJobTicket = cloudJobTicket;
            return this;
        }

        public VpOption setOutDir(File outDir) {
            this.outDir = outDir;
            return this;
        }

        public VpOption setNin1(int nin1) {
            if (nin1 < 1) throw new IllegalArgumentException("nin1=" + nin1);
            this.nin1 = nin1;
            return this;
        }
    }

    /**
     * One source of a page: the adapter and the source index in it.
     */
    protected static final class Source {
        final VirtualPrinterAdapter adapter;
        final int index;

        Source(VirtualPrinterAdapter adapter, int index) {
            this.adapter = adapter;
            this.index = index;
        }
    }

    private final Context context;
    private final VpOption option;
    /**
     * Base-36 creation time; together with fileSeq it names pages when the adapter supplies no
     * Uri: vp<stamp>.000.jpg, then vp<stamp>.001.jpg, and so on.
     */
    private final String fileStamp = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Advanced only when a default file name is used, so adapter-named pages leave no gaps in the
     * sequence.
     */
    private int fileSeq = 0;

    public VirtualPrinter(Context context, VpOption option) {
        this.context = Preconditions.checkNotNull(context, "context");
        this.option = Preconditions.checkNotNull(option, "option");
    }

    public Context getContext() {
        return context;
    }

    public VpOption getOption() {
        return option;
    }

    public File getOutDir() {
        return option.getOutDir();
    }

    public int getNin1() {
        return option.getNin1();
    }

    public CJT.CloudJobTicket getCloudJobTicket() {
        return option.getCloudJobTicket();
    }

    public CJT.PrintTicketSection getPrintTicket() {
        return option.getCloudJobTicket().getPrint();
    }

    /**
     * The ticket's dpi, DEFAULT_DPI for a missing value.
     */
    public Point getDpi() {
        CJT.DpiTicketItem dpi = getPrintTicket().getDpi();
        // Each axis falls back on its own: a horizontal 600 with a vertical 0 gives (600, 300).
        return new Point(dpi.getHorizontalDpi() > 0 ? dpi.getHorizontalDpi() : DEFAULT_DPI,
                dpi.getVerticalDpi() > 0 ? dpi.getVerticalDpi() : DEFAULT_DPI);
    }

    /**
     * The page size in pixels: the ticket's media size at its dpi. A4 at 300 dpi is 2480 x 3508.
     */
    public Point getPageSizePx() throws VirtualPrinterException {
        CJT.MediaSizeTicketItem ms = getPrintTicket().getMediaSize();
        // A zero or negative side is an error here; PipedVirtualPrinter.startPrinter calls this
        // method to fail before any image is taken.
        if (ms.getWidthMicrons() <= 0 || ms.getHeightMicrons() <= 0) {
            throw new VirtualPrinterException("no media size in ticket " + ms);
        }
        Point dpi = getDpi();
        return new Point(micron2px(ms.getWidthMicrons(), dpi.x), micron2px(ms.getHeightMicrons(), dpi.y));
    }

    /**
     * Prints every source of the adapter, from index 0 while it has one, N-in-1 per page.
     *
     * @return the number of pages made
     */
    public int print(VirtualPrinterAdapter adapter) throws VirtualPrinterException, FileNotFoundException, OutOfMemoryError {
        // The folder is made or checked before the adapter is asked for anything.
        checkOutDir();
        int pages = 0;
        int index = 0;
        final int nin1 = getNin1();
        // hasPrintableSource is asked again for each index. With 5 sources and N-in-1 of 2, the
        // pages are [0,1], [2,3] and [4], and 3 is returned; the last page may hold fewer sources.
        while (adapter.hasPrintableSource(this, index)) {
            List<Source> sources = new ArrayList<>();
            while (sources.size() < nin1 && adapter.hasPrintableSource(this, index)) {
                sources.add(new Source(adapter, index++));
            }
            printPage(sources);
            pages++;
        }
        return pages;
    }

    /**
     * Makes the output folder if missing.
     */
    protected void checkOutDir() throws FileNotFoundException {
        File dir = getOutDir();
        if (dir == null) {
            throw new FileNotFoundException("outDir=null");
        }
        // mkdirs also returns false when the folder appeared in the meantime, so the folder is
        // checked once more before failing.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new FileNotFoundException("can't make outDir " + dir);
        }
    }

    /**
     * Renders one page of the given sources, writes it and reports it to the first source's
     * adapter.
     */
    protected Uri printPage(List<Source> sources) throws VirtualPrinterException, FileNotFoundException, OutOfMemoryError {
        // The list must be non-empty: print always adds at least one source, and
        // PipedVirtualPrinter flushes only a non-empty pipe.
        final Source first = sources.get(0);
        final Point pageSize = getPageSizePx();
        // ARGB_8888 takes 4 bytes per pixel: A4 at 300 dpi is 2480 × 3508 × 4 = about 34.8 MB,
        // which is why OutOfMemoryError is declared.
        final Bitmap page = Bitmap.createBitmap(pageSize.x, pageSize.y, Bitmap.Config.ARGB_8888);
        try {
            page.eraseColor(Color.WHITE);
            final Canvas canvas = new Canvas(page);
            // layoutCells returns exactly one cell per source, so index i of both lists matches.
            final List<RectF> cells = layoutCells(getPrintableArea(pageSize), sources.size());
            for (int i = 0; i < sources.size(); i++) {
                drawSource(canvas, sources.get(i), cells.get(i));
            }

            // The adapter of the first source may name the destination; a null makes the page a
            // file in the output folder.
            Uri uri = first.adapter.getPrintableBitmapUri(this, first.index, sources.size());
            if (uri == null) {
                uri = Uri.fromFile(new File(getOutDir(),
                        String.format(Locale.US, "vp%s.%03d.jpg", fileStamp, fileSeq++)));
            }
            writeJpeg(page, uri);
            // The adapter hears of the page only after the JPEG has been written, with the first
            // index and the number of sources on the page.
            first.adapter.onPrintableBitmapCreated(this, uri, first.index, sources.size());
            return uri;
        } finally {
            page.recycle();
        }
    }

    /**
     * The page minus the ticket's margins, in pixels.
     */
    private RectF getPrintableArea(Point pageSize) {
        CJT.MarginsTicketItem m = getPrintTicket().getMargins();
        Point dpi = getDpi();
        RectF area = new RectF(micron2px(m.getLeftMicrons(), dpi.x), micron2px(m.getTopMicrons(), dpi.y),
                pageSize.x - micron2px(m.getRightMicrons(), dpi.x), pageSize.y - micron2px(m.getBottomMicrons(), dpi.y));
        // When the margins leave less than one pixel in either direction, the whole page is used
        // instead.
        if (area.width() < 1 || area.height() < 1) {
            area.set(0, 0, pageSize.x, pageSize.y);
        }
        return area;
    }

    /**
     * 1: the whole area; 2: halves across the long side; more: a grid filled row by row.
     */
    static List<RectF> layoutCells(RectF area, int count) {
        List<RectF> cells = new ArrayList<>();
        int cols;
        int rows;
        if (count <= 1) {
            cols = 1;
            rows = 1;
        } else if (count == 2) {
            // A square area counts as portrait, so two sources go one above the other; in a wider
            // area they go side by side.
            boolean portrait = area.height() >= area.width();
            cols = portrait ? 1 : 2;
            rows = portrait ? 2 : 1;
        } else {
            // The column count is the rounded-up square root: 3 sources give 2 × 2 with the fourth
            // cell empty, 5 give 3 × 2, and 9 give 3 × 3.
            cols = (int) Math.ceil(Math.sqrt(count));
            rows = (int) Math.ceil(count / (double) cols);
        }
        float cw = area.width() / cols;
        float ch = area.height() / rows;
        for (int i = 0; i < count; i++) {
            int c = i % cols;
            int r = i / cols;
            // Cell i sits in column i % cols and row i / cols, so the grid fills left to right,
            // then top to bottom.
            cells.add(new RectF(area.left + c * cw, area.top + r * ch, area.left + (c + 1) * cw, area.top + (r + 1) * ch));
        }
        return cells;
    }

    private void drawSource(Canvas canvas, Source source, RectF cell) throws VirtualPrinterException, OutOfMemoryError {
        final CJT.PrintTicketSection ticket = getPrintTicket();
        final boolean fill = ticket.getFitToPage().getType() == CDD.FitToPage.Type.FILL_PAGE;
        final Point srcSize = source.adapter.getPrintableSourceBitmapSize(this, source.index);
        if (srcSize == null || srcSize.x < 1 || srcSize.y < 1) {
            throw new VirtualPrinterException("wrong source size " + srcSize + " index=" + source.index);
        }

        final boolean autoRotate = ticket.getPageOrientation().getType() == CDD.PageOrientation.Type.AUTO;
        // The source is turned when exactly one of source and cell is wider than tall. A 4000 ×
        // 3000 source in a 1240 × 1754 cell is turned; squares count as not wide.
        final int rotate = (autoRotate && (srcSize.x > srcSize.y) != (cell.width() > cell.height())) ? 90 : 0;
        final float rw = rotate == 0 ? srcSize.x : srcSize.y;
        final float rh = rotate == 0 ? srcSize.y : srcSize.x;
        final float scale = scale(cell, rw, rh, fill);
        final int drawW = Math.max(1, Math.round(rw * scale));
        final int drawH = Math.max(1, Math.round(rh * scale));
        // The size is computed in turned space and then handed back in the source's own
        // orientation. In the fit example above, rw 3000 and rh 4000 give a scale of min(0.413,
        // 0.439) = 0.413, so the draw size is 1240 × 1653 and maxSize is (1653, 1240).
        final Point maxSize = rotate == 0 ? new Point(drawW, drawH) : new Point(drawH, drawW);

        final Bitmap src = source.adapter.getPrintableSourceBitmap(this, source.index, ticket.getFitToPage(), maxSize, rotate);
        if (src == null) {
            throw new VirtualPrinterException("no source bitmap index=" + source.index);
        }
        try {
            // The scale is taken again from the bitmap actually returned, since it need not match
            // maxSize; the result is then centred in the cell.
            final float s = scale(cell, src.getWidth(), src.getHeight(), fill);
            final float w = src.getWidth() * s;
            final float h = src.getHeight() * s;
            final RectF dst = new RectF(cell.centerX() - w / 2, cell.centerY() - h / 2, cell.centerX() + w / 2, cell.centerY() + h / 2);
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.save();
            // The clip keeps a FILL_PAGE overflow inside its own cell instead of drawing over
            // neighbouring cells.
            canvas.clipRect(cell);
            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), dst, paint);
            canvas.restore();
        } finally {
            // The adapter that handed out the bitmap gets it back, even when drawing fails.
            source.adapter.recyclePrintableSource(this, src);
        }
    }

    private static float scale(RectF cell, float w, float h, boolean fill) {
        float sx = cell.width() / w;
        float sy = cell.height() / h;
        // For a 1000 × 500 cell and a 500 × 500 source, sx is 2 and sy is 1. Fill takes 2 (1000 ×
        // 1000, cropped by the clip); fit takes 1 (500 × 500).
        return fill ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    private void writeJpeg(Bitmap page, Uri uri) throws FileNotFoundException, VirtualPrinterException {
        OutputStream out;
        // A file Uri is written directly to its path; any other scheme goes through the
        // ContentResolver.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            out = new FileOutputStream(new File(uri.getPath()));
        } else {
            out = context.getContentResolver().openOutputStream(uri);
            if (out == null) {
                throw new FileNotFoundException("can't open " + uri);
            }
        }
        try {
            // A failed compress is an error, but a failed close is only logged.
            if (!page.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new VirtualPrinterException("can't compress page to " + uri);
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "close " + uri, e);
            }
        }
    }

    /**
     * 25400 microns to the inch, rounded: 210000 microns at 300 dpi give 2480 px.
     */
    static int micron2px(int microns, int dpi) {
        // The division is done in double: 100 microns at 300 dpi is 1.18 and rounds to 1 px, where
        // integer division would give 0.
        return (int) Math.round(microns / 25400.0 * dpi);
    }
}

/*
 * Carries the settings for turning text into page images: the charset used to decode it, an
 * optional mail header, the image compression format and quality, and the layout parameters handed
 * to TextPrinter. The setters for resolution, paper size, margins and pages per sheet all write
 * into one TextPrinter.Params instance. setCloudJobTicket fills that instance from a print
 * ticket's media size, margins and dpi. Charset is not serializable, so custom serialization
 * writes the charset name and restores the charset from it.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import android.graphics.Bitmap;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class TextJobTicket extends CloudConvertJobTicket implements Serializable {
    static final long serialVersionUID = -1L;

    @Getter
    private transient Charset charset = Preconditions.checkNotNull(Charset.forName("UTF-8"));

    @Getter
    private TextPrinterBase.EmailHeaderParams emailHeader = null;

    @Getter(AccessLevel.PACKAGE)
    private TextPrinter.Params textPrinterParams = new TextPrinter.Params();

    @Getter
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

    /**
     * Passed straight to Bitmap.compress, where 0 to 100 sets lossy quality; PNG output ignores
     * it.
     */
    @Getter
    private int compressQuality = 100;

    /**
     * Chooses between keeping margins as offsets on the full sheet and shrinking the page to the
     * printable area. It has no setter, so it stays false unless the public field is assigned
     * directly.
     */
    @Getter
    public boolean outputWithMargin = false;

    public TextJobTicket setCharset(Charset charset) {
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        this.charset = charset;
        return this;
    }

    {
        // This instance initializer must stay below the textPrinterParams field, because
        // initializers run in source order and the field would otherwise still be null. It seeds
        // Params with the inherited default dpi.
        setToParams();
    }

    public TextJobTicket setEmailHeader(TextPrinterBase.EmailHeaderParams emailHeader) {
        this.emailHeader = emailHeader;
        return this;
    }

    public TextJobTicket setCompressFormat(Bitmap.CompressFormat compressFormat) {
        if (compressFormat == null) {
            throw new NullPointerException("compressFormat");
        }
        this.compressFormat = compressFormat;
        return this;
    }

    public TextJobTicket setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
        return this;
    }

    @Override
    public TextJobTicket setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket) {
        super.setCloudJobTicket(cloudJobTicket);

        // Without a print section only the base ticket is stored, and the layout, including nin1,
        // keeps its current values.
        if (!cloudJobTicket.hasPrint()) {
            return this;
        }
        CJT.PrintTicketSection printJobTicket = Preconditions.checkNotNull(cloudJobTicket.getPrint());

        // Each item is null when it is absent, so a missing entry leaves the matching settings
        // untouched.
        CJT.MediaSizeTicketItem mediaSize = printJobTicket.hasMediaSize() ? printJobTicket.getMediaSize() : null;
        CJT.MarginsTicketItem margins = printJobTicket.hasMargins() ? printJobTicket.getMargins() : null;
        CJT.DpiTicketItem dpi = printJobTicket.hasDpi() ? printJobTicket.getDpi() : null;

        // The do-while(false) runs exactly once and only groups the layout steps.
        do {
            // With margins kept, the page is the full media size and the margins are offsets
            // inside it.
            if (this.outputWithMargin) {
                if (mediaSize != null ) {
                    if (margins == null) {
                        setPaperSize(new SizeMicrons(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons()));
                        setMargins(new RectMicrons(0, 0, 0, 0));
                    } else {
                        setPaperSize(new SizeMicrons(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons()));
                        setMargins(new RectMicrons(margins.getLeftMicrons(), margins.getTopMicrons(), margins.getRightMicrons(), margins.getBottomMicrons()));
                    }
                }
            } else {
                if (mediaSize != null) {
                    if (margins == null) {
                        setPaperSize(new SizeMicrons(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons()));
                        setMargins(new RectMicrons(0, 0, 0, 0));
                    } else {
                        // Otherwise the page shrinks to the printable area and the margins become
                        // zero: a width of 210,000 with left and right margins of 10,000 each
                        // gives 190,000.
                        int w = mediaSize.getWidthMicrons() - margins.getLeftMicrons() - margins.getRightMicrons();
                        int h = mediaSize.getHeightMicrons() - margins.getTopMicrons() - margins.getBottomMicrons();
                        setPaperSize(new SizeMicrons(w, h));
                        setMargins(new RectMicrons(0, 0, 0, 0));
                    }
                }
            }
            if (dpi != null) {
                // Going through the overriding setters makes each value also rebuild the Dpi held
                // in Params.
                setXdpi(dpi.getHorizontalDpi());
                setYdpi(dpi.getVerticalDpi());
            }
        } while(false);
        // Pages per sheet is applied whenever a print section exists, even when media size and dpi
        // are missing.
        setNin1(GcpDescHelper.getNin1(printJobTicket, 1));
        return this;
    }

    public TextJobTicket setNin1( int nin1) {
        textPrinterParams.setNin1(nin1);
        return this;
    }

    public TextJobTicket setPaperSize(SizeMicrons paperSize) {
        textPrinterParams.setPaperSize(paperSize);
        return this;
    }

    public TextJobTicket setMargins(RectMicrons margins) {
        this.textPrinterParams.setMargins(margins);
        return this;
    }

    @Override
    public TextJobTicket setXdpi( int xdpi) {
        super.setXdpi(xdpi);
        setToParams();
        return this;
    }

    @Override
    public TextJobTicket setYdpi( int ydpi) {
        super.setYdpi(ydpi);
        setToParams();
        return this;
    }

    private void setToParams() {
        // Builds a new Dpi from both current base values each time, so setting x and then y leaves
        // Params with both.
        textPrinterParams.setDpi(new Dpi().setWidthDpi(super.getXdpi()).setHeightDpi(super.getYdpi()));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Writes the charset name after the default fields, and readObject reads it back in the
        // same order.
        out.writeUTF(this.charset.name());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String charsetname = in.readUTF();
        // Charset.forName throws if the reading side does not support the stored name.
        this.charset = Charset.forName(charsetname);
    }

}

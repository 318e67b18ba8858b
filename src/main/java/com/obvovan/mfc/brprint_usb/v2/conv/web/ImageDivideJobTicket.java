/*
 * Carries the settings for one image-divide job: an optional subject or email header for the first
 * page, the bitmap format and quality used to compress each page, and an ImageDividePrinter.Params
 * holding paper size, margins and dpi. setCloudJobTicket maps a cloud print ticket's media size,
 * margins and dpi onto those params. The overridden dpi setters copy the base ticket's dpi into
 * the params on every change, so the two never drift apart. equals and hashCode cover the base
 * ticket fields plus every field declared here.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.web;

import android.graphics.Bitmap;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.text.Dpi;
import com.obvovan.mfc.brprint_usb.v2.conv.text.RectMicrons;
import com.obvovan.mfc.brprint_usb.v2.conv.text.SizeMicrons;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextPrinterBase;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;

public class ImageDivideJobTicket extends CloudConvertJobTicket {

    private static final String TAG = ImageDivideJobTicket.class.getSimpleName();

    private String subject = null;
    private TextPrinterBase.EmailHeaderParams emailHeader = null;
    /**
     * Defaults to lossless PNG at quality 100; the setter rejects null, so the client adapter
     * always has a format to compress with.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /**
     * Passed straight to Bitmap.compress, which expects 0 to 100 and ignores quality for PNG.
     */
    private int compressQuality = 100;
    /**
     * Chooses how setCloudJobTicket treats ticket margins; it is a public field with no setter and
     * must be set before setCloudJobTicket to have any effect.
     */
    public boolean outputWithMargin = false;
    /**
     * Params handed to each ImageDividePrinter built from this ticket; paper size, margins and dpi
     * are written into it by this class.
     */
    private ImageDividePrinter.Params imageDividePrinterParams = new ImageDividePrinter.Params();

    public ImageDivideJobTicket() {
        // Copies the base ticket's starting dpi into the params so they hold a dpi even if no dpi
        // setter is ever called.
        setToParams();
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public TextPrinterBase.EmailHeaderParams getEmailHeader() {
        return emailHeader;
    }

    public void setEmailHeader(TextPrinterBase.EmailHeaderParams emailHeader) {
        this.emailHeader = emailHeader;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        if (compressFormat == null) {
            throw new NullPointerException("compressFormat");
        }
        this.compressFormat = compressFormat;
    }

    public int getCompressQuality() {
        return compressQuality;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    public boolean isOutputWithMargin() {
        return outputWithMargin;
    }

    public ImageDividePrinter.Params getImageDividePrinterParams() {
        return imageDividePrinterParams;
    }

    @Override
    public String toString() {
        return "ImageDivideJobTicket(subject=" + subject
                + ", emailHeader=" + emailHeader
                + ", compressFormat=" + compressFormat
                + ", compressQuality=" + compressQuality
                + ", outputWithMargin=" + outputWithMargin
                + ", imageDividePrinterParams=" + imageDividePrinterParams + ")";
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof ImageDivideJobTicket;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ImageDivideJobTicket)) {
            return false;
        }
        final ImageDivideJobTicket other = (ImageDivideJobTicket) o;
        // The other side's canEqual must also accept this instance, so a subclass that overrides
        // canEqual is never equal to a plain ticket.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final String thisSubject = getSubject();
        final String otherSubject = other.getSubject();
        if (thisSubject == null ? otherSubject != null : !thisSubject.equals(otherSubject)) {
            return false;
        }
        final TextPrinterBase.EmailHeaderParams thisEmailHeader = getEmailHeader();
        final TextPrinterBase.EmailHeaderParams otherEmailHeader = other.getEmailHeader();
        if (thisEmailHeader == null ? otherEmailHeader != null : !thisEmailHeader.equals(otherEmailHeader)) {
            return false;
        }
        final Bitmap.CompressFormat thisCompressFormat = getCompressFormat();
        final Bitmap.CompressFormat otherCompressFormat = other.getCompressFormat();
        if (thisCompressFormat == null ? otherCompressFormat != null : !thisCompressFormat.equals(otherCompressFormat)) {
            return false;
        }
        if (getCompressQuality() != other.getCompressQuality()) {
            return false;
        }
        if (isOutputWithMargin() != other.isOutputWithMargin()) {
            return false;
        }
        // Params are compared by their own equals, so paper size, margins and dpi all count toward
        // equality.
        final ImageDividePrinter.Params thisParams = getImageDividePrinterParams();
        final ImageDividePrinter.Params otherParams = other.getImageDividePrinterParams();
        if (thisParams == null ? otherParams != null : !thisParams.equals(otherParams)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each field folds in with multiplier 59; a null field adds 43 and the margin flag adds 79
        // or 97, matching exactly the fields tested in equals.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + super.hashCode();
        final String thisSubject = getSubject();
        result = result * PRIME + (thisSubject == null ? 43 : thisSubject.hashCode());
        final TextPrinterBase.EmailHeaderParams thisEmailHeader = getEmailHeader();
        result = result * PRIME + (thisEmailHeader == null ? 43 : thisEmailHeader.hashCode());
        final Bitmap.CompressFormat thisCompressFormat = getCompressFormat();
        result = result * PRIME + (thisCompressFormat == null ? 43 : thisCompressFormat.hashCode());
        result = result * PRIME + getCompressQuality();
        result = result * PRIME + (isOutputWithMargin() ? 79 : 97);
        final ImageDividePrinter.Params thisParams = getImageDividePrinterParams();
        result = result * PRIME + (thisParams == null ? 43 : thisParams.hashCode());
        return result;
    }

    @Override
    public ImageDivideJobTicket setCloudJobTicket(CJT.CloudJobTicket jobTicket) {
        // Base ticket fields are applied first; without a print section nothing below runs, and
        // paper size, margins and dpi keep their previous values.
        super.setCloudJobTicket(jobTicket);

        if (!jobTicket.hasPrint()) {
            return this; //ticket not override
        }

        final CJT.PrintTicketSection printTicket = Preconditions.checkNotNull(jobTicket.getPrint());
        final CJT.MediaSizeTicketItem mediaSize = printTicket.hasMediaSize() ? printTicket.getMediaSize() : null;
        final CJT.MarginsTicketItem margins = printTicket.hasMargins() ? printTicket.getMargins() : null;
        final CJT.DpiTicketItem clouddpi = printTicket.hasDpi() ? printTicket.getDpi() : null;
        // With margins requested, the page is the full media and the ticket margins go into the
        // params; without a margins item the margins are zero.
        if (outputWithMargin) {
            if (mediaSize != null) {
                if (margins == null) {
                    setPaperSize(new SizeMicrons(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons()));
                    setMargins(new RectMicrons(0, 0, 0, 0));
                } else {
                    setPaperSize(new SizeMicrons(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons()));
                    setMargins(new RectMicrons(
                            margins.getLeftMicrons(),
                            margins.getTopMicrons(),
                            margins.getRightMicrons(),
                            margins.getBottomMicrons()));
                }
            }

        } else {
            // configure paper size
            if (mediaSize != null) {
                // Without margin output, the printable area itself becomes the paper and the
                // margins are always zero.
                if (margins == null) {
                    setPaperSize(new SizeMicrons(mediaSize.getWidthMicrons(), mediaSize.getHeightMicrons()));
                    setMargins(new RectMicrons(0, 0, 0, 0));
                } else {
                    // Example: 210000 by 297000 micron media with 5000 micron margins on each side
                    // gives a 200000 by 287000 micron paper size.
                    int widthMicron = mediaSize.getWidthMicrons() - margins.getLeftMicrons() - margins.getRightMicrons();
                    int heightMicron = mediaSize.getHeightMicrons() - margins.getTopMicrons() - margins.getBottomMicrons();
                    setPaperSize(new SizeMicrons(widthMicron, heightMicron));
                    setMargins(new RectMicrons(0, 0, 0, 0));
                }
            }
        }

        // With no dpi item the previous dpi stays, even when N-in-1 is in use.
        if (clouddpi != null) {
            // force 300dpi when N-in-1 is used
            final int nin1 = GcpDescHelper.getNin1(jobTicket.getPrint(), 1);
            // Any N-in-1 value other than 1 forces 300 dpi in both directions, overriding the
            // ticket dpi; otherwise the ticket's horizontal and vertical dpi are used.
            if (nin1 != 1) {
                Log.i(TAG, "#setCloudJobTicket() force dpi(300");
                setXdpi(300);
                setYdpi(300);
            } else {
                setXdpi(clouddpi.getHorizontalDpi());
                setYdpi(clouddpi.getVerticalDpi());
            }
        }
        return this;
    }

    /**
     * Writes through to the printer params only and returns this for chaining.
     */
    public ImageDivideJobTicket setPaperSize(SizeMicrons paperSize) {
        imageDividePrinterParams.setPaperSize(paperSize);
        return this;
    }

    public ImageDivideJobTicket setMargins(RectMicrons margins) {
        imageDividePrinterParams.setMargins(margins);
        return this;
    }

    @Override
    public ImageDivideJobTicket setXdpi(int xdpi) {
        // The base dpi is set first so setToParams reads the new value.
        super.setXdpi(xdpi);
        setToParams();
        return this;
    }

    @Override
    public ImageDivideJobTicket setYdpi(int ydpi) {
        super.setYdpi(ydpi);
        setToParams();
        return this;
    }

    private void setToParams() {
        // Builds a fresh Dpi from the base ticket's current x and y dpi and replaces the params'
        // dpi with it.
        imageDividePrinterParams.setDpi(new Dpi()
                .setWidthDpi(super.getXdpi())
                .setHeightDpi(super.getYdpi()));
    }
}

package com.obvovan.mfc.g3tiff;

/**
 * One page of a fax TIFF as G3BitmapFactory.getFileInfo reports it: where its IFD starts and the
 * values of its tags. Resolutions are in dots per inch.
 */
public class FaxPageInfo {
    public int IFDOffset;
    public int ImageLength;
    public int ImageWidth;
    public int SamplesPerPixel;
    public int PageNumber;
    public int XResolution;
    public int YResolution;

    public int getPageNumber() {
        return PageNumber;
    }
}

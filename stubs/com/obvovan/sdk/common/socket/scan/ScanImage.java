/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.common.socket.scan;

/** Home of the corner information a scan may report for a page. */
public class ScanImage {

    /** The four corners of the document found on a page, in pixels of the page image. */
    public static class ImageCornerInfo {
        public int LeftTopX;
        public int LeftTopY;
        public int RightTopX;
        public int RightTopY;
        public int LeftBottomX;
        public int LeftBottomY;
        public int RightBottomX;
        public int RightBottomY;
    }
}

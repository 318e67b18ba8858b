/*
 * Wraps a native library that reads G3 fax TIFF files and is loaded once when the class
 * initialises. getFileInfo asks the native side for a JSON description of the file and turns each
 * element of its IFD array into a FaxPageInfo. decodeFile passes one page record's IFDOffset back
 * to native code together with the output path. Callers therefore call getFileInfo first and pick
 * a page from the returned list before decoding.
 */
package com.obvovan.mfc.g3tiff;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class G3BitmapFactory {

    private static final String TAG = "G3BitmapFactory";

    /**
     * Value of the JSON "result" field that marks a successful native analysis; any other value is
     * reported in the exception message.
     */
    private static final int JNI_SUCCESS = 0;

    static {
        // Runs once during class initialisation; if the library cannot be loaded, the class fails
        // to initialise and none of the native methods can be called.
        System.loadLibrary("g3tiff");
    }

    /**
     * Returns one FaxPageInfo per IFD element, in array order, so an empty array gives an empty
     * list.
     */
    public static List<FaxPageInfo> getFileInfo(File tiffFile) throws G3BitmapException, FileNotFoundException {
        if (null == tiffFile) {
            throw new IllegalArgumentException("args file=null");
        }
        if (!tiffFile.exists()) {
            throw new FileNotFoundException("read from=" + tiffFile.getAbsolutePath());
        }

        // The native call returns a JSON text holding an integer "result" and an "IFD" array, and
        // it may itself throw G3BitmapException.
        String s = executeGetFileInfo(tiffFile.getAbsolutePath());

        try {
            JSONObject info = new JSONObject(s);
            int result = info.getInt("result");
            // For example, a result of -1 produces the message "analyze error(-1)".
            if (JNI_SUCCESS != result) {
                throw new G3BitmapException("analyze error(" + result + ")");
            }
            JSONArray ifd = info.getJSONArray("IFD");
            List<FaxPageInfo> pageInfos = new ArrayList<FaxPageInfo>();
            for (int i = 0; i < ifd.length(); i++) {
                JSONObject ifdElement = ifd.getJSONObject(i);
                FaxPageInfo faxPageInfo = new FaxPageInfo();
                // getInt throws JSONException when a key is absent, so every element must carry
                // all seven keys or the whole call fails.
                faxPageInfo.IFDOffset = ifdElement.getInt("IFDOffset");
                faxPageInfo.ImageLength = ifdElement.getInt("ImageLength");
                faxPageInfo.ImageWidth = ifdElement.getInt("ImageWidth");
                faxPageInfo.SamplesPerPixel = ifdElement.getInt("SamplesPerPixel");
                faxPageInfo.PageNumber = ifdElement.getInt("PageNumber");
                faxPageInfo.XResolution = ifdElement.getInt("XResolution");
                faxPageInfo.YResolution = ifdElement.getInt("YResolution");
                pageInfos.add(faxPageInfo);
            }
            return pageInfos;
        } catch (JSONException e) {
            throw new G3BitmapException("analyze error1", e);
        }
    }

    /**
     * Only IFDOffset is read from pageInfo. Only the input file's existence is checked, not the
     * output file's.
     */
    public static void decodeFile(File pngFile, File tiffFile, FaxPageInfo pageInfo) throws G3BitmapException, FileNotFoundException {
        if (null == pngFile) {
            throw new IllegalArgumentException("args outputBmpFile=null");
        }
        if (null == tiffFile) {
            throw new IllegalArgumentException("args inputTiffFile=null");
        }
        if (null == pageInfo) {
            throw new IllegalArgumentException("args faxPageInfo=null");
        }
        if (!tiffFile.exists()) {
            throw new FileNotFoundException("read from=" + tiffFile.getAbsolutePath());
        }

        executeDecodeG3(pngFile.getAbsolutePath(), tiffFile.getAbsolutePath(), pageInfo.IFDOffset);
    }

    private static native String executeGetFileInfo(String fileName) throws G3BitmapException;

    private static native void executeDecodeG3(String outFileName, String inputTiffFile, int offset) throws G3BitmapException;

}

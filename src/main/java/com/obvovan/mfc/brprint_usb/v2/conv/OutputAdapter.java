/*
 * Callbacks for a conversion's start, document analysis, one output stream and result per page,
 * and completion.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import java.io.FileNotFoundException;
import java.io.OutputStream;

public interface OutputAdapter {
    void onStart();
    void onAnalyze(DocumentInfo documentInfo);
    OutputStream createConvertedDataStream(int page) throws FileNotFoundException;
    void onGetConvertedData(boolean success, int page);
    void onDone();
}

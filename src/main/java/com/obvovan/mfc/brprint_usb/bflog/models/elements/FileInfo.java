package com.obvovan.mfc.brprint_usb.bflog.models.elements;

import com.obvovan.mfc.brprint_usb.bflog.models.BfLogModel;

/**
 * One loaded, scanned or saved file of a log entry.
 */
public class FileInfo extends BfLogModel.Section {
    public int size;
    public String type;
    public String storageType;
    public String saveTo;
    public String dlFrom;
}

/*
 * Writes each converted page to its own file in a folder and records the file's Uri in a shared
 * list. Observers are notified with null on start, with the DocumentInfo on analysis and with each
 * stored page's Uri. createConvertedDataStream must come before onGetConvertedData for the same
 * page, because the second records the file the first created.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Observable;

public class FileOutputAdapter extends Observable implements OutputAdapter {

    private final Context context;
    private final List<Uri> outList;
    private final File folder;
    private final String filenameFormat;

    public List<Uri> getOutList() {
        return outList;
    }

    public FileOutputAdapter(Context context, List<Uri> outList, File folder, String filenameFormat) {
        this.context = context;
        this.outList = outList;
        this.folder = folder;
        this.filenameFormat = filenameFormat;
    }

    private DocumentInfo documentInfo = null;
    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    @Override
    public void onStart() {
        this.documentInfo = null;
        // Observable delivers nothing unless setChanged is called first.
        super.setChanged();
        super.notifyObservers(this.documentInfo);
    }

    @Override
    public void onAnalyze(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
        super.setChanged();
        super.notifyObservers(documentInfo);
    }

    private File desireFile = null;

    @Override
    public OutputStream createConvertedDataStream(int page) throws FileNotFoundException {
        // For example, format "page_%d.jpg" with page 3 gives page_3.jpg inside folder.
        desireFile = new File(folder, String.format(filenameFormat, page));
        return new FileOutputStream(desireFile);
    }

    @Override
    public void onGetConvertedData(boolean success, int page) {
        if (success && page >= 0) {
            Uri uri = Uri.fromFile(desireFile);
            // An existing index is overwritten; otherwise the Uri is appended, so with a list of
            // size 2, page 5 lands at index 2.
            if (page < outList.size()) {
                outList.set(page, uri);
            } else {
                outList.add(uri);
            }
            super.setChanged();
            super.notifyObservers(uri);
            desireFile = null;
        }
    }

    @Override
    public void onDone() {

    }
}

/*
 * Worker thread that turns a list of black-and-white bitmap files into one fax PJL file and hands
 * it to a subclass to send. run encodes each bitmap to an MH file through the JNI encoder. It then
 * calls FaxPJL.createPcFaxBin with the MH paths, the phone numbers from the ticket's SendFax
 * vendor item and the ticket's dpi vendor id, stores the file, and calls sendPjlToDevice. Failures
 * and cancellation end the run with exception and errorCode set instead of throwing, and the input
 * bitmaps and MH files are deleted at the end whatever happened.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.g3tiff.FaxModJNI;
import com.obvovan.mfc.gcp.descriptor.CJT;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract class SendFaxPjlTaskBase extends Thread {
    private static final String TAG = "" + SendFaxPjlTaskBase.class.getSimpleName();

    /**
     * Internal signal raised when cancel was called; run maps it to error code 99.
     */
    static protected class JobIsCancelled extends Exception {
        private static final long serialVersionUID = 1L;

        public JobIsCancelled(String reason) {
            super(reason);
        }
    }

    /**
     * cancel clears this from another thread, and volatile makes the change visible to the worker.
     * run checks it only before each MH conversion and before the PJL step, so a conversion or
     * send in progress runs to its end.
     */
    private volatile boolean runable = true;
    private final CJT.PrintTicketSection printTicket;
    private final String[] bwBitmapDataPaths;
    /**
     * exception, pjlFile and errorCode are written by run on the worker thread; read them after
     * the thread has finished.
     */
    private Exception exception = null;
    private File pjlFile = null;
    /**
     * Stays 0 on success, becomes 99 on cancellation and 10 on an I/O failure. Subclasses can set
     * it too, and run keeps a non-zero code when an IOException follows.
     */
    protected int errorCode = 0;

    private String cacheDir;

    SendFaxPjlTaskBase(String cacheDir, CJT.PrintTicketSection printTicket, String[] bwBitmapDataPaths) {
        this.cacheDir = cacheDir;
        this.bwBitmapDataPaths = bwBitmapDataPaths;
        this.printTicket = printTicket;
    }

    public boolean isRunable() {
        return runable;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public File getPjlFile() {
        return pjlFile;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void run() {
        // Declared outside the try so finally can delete the MH files made before a failure.
        ArrayList<String> mhBitmapDataPaths = new ArrayList<String>();
        try {
            String cacheDir_arg = cacheDir;

            // make MH files.
            for (final String bwBitmapDataPath : bwBitmapDataPaths) {
                if (!runable)
                    throw new JobIsCancelled("the job to create MH files is cancelled");
                // A null entry ends the job as an I/O failure.
                if (bwBitmapDataPath == null)
                    throw new IOException("path is null");
                mhBitmapDataPaths.add(createMhFile(bwBitmapDataPath, cacheDir_arg).getPath());
            }

            // make PJL file.
            if (!runable)
                throw new JobIsCancelled("the job to create a PJL file is cancelled");
            File pjlFile = File.createTempFile("FaxPjl", ".pjl", new File(cacheDir_arg));
            if (!pjlFile.exists() && pjlFile.createNewFile())
                throw new IOException("can not create file");
            pjlFile.deleteOnExit();
            final CJTVendorValue vendorValue;
            // A malformed vendor value is rethrown as an IOException so it gets the same error
            // code.
            try {
                vendorValue = getVendorValue(printTicket);
            } catch (JsonParseException e) {
                throw new IOException(e.getMessage(), e);
            }
            final String dpiVendorId = printTicket.getDpi().getVendorId();
            if (dpiVendorId == null || dpiVendorId.isEmpty())
                throw new IOException("getDpi().getVendorId() wrong");
            int printJobResult = FaxPJL.createPcFaxBin(pjlFile.getPath(), mhBitmapDataPaths, vendorValue.getPhoneNumbers(), dpiVendorId);

            if (printJobResult < 0)
                throw new IOException("createPcFaxBin=" + String.valueOf(printJobResult));

            // Stored only after the file was built, so getPjlFile stays null after any earlier
            // failure.
            this.pjlFile = pjlFile;
            sendPjlToDevice();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            this.exception = e;
            if (errorCode == 0)
                errorCode = 10;
        } catch (JobIsCancelled e) {
            this.exception = e;
            errorCode = 99; // Job is canceled.
        } finally {
            // The task owns these input files and deletes them on success too.
            for (String bwBitmapDataPath : bwBitmapDataPaths) {
                if (bwBitmapDataPath != null && !new File(bwBitmapDataPath).delete())
                    Log.e(TAG, "Cannot delete cache file. (bmp)");
            }
            for (String mhBitmapDataPath : mhBitmapDataPaths) {
                if (!new File(mhBitmapDataPath).delete())
                    Log.e(TAG, "Cannot delete cache file. (mh)");
            }
        }
    }

    abstract void sendPjlToDevice();

    /**
     * Parses the first vendor ticket item with the SendFax id as JSON; with no such item it falls
     * back to a default CJTVendorValue. Gson errors propagate as JsonParseException.
     */
    private CJTVendorValue getVendorValue(CJT.PrintTicketSection printTicket) {
        CJTVendorValue vendorValue = null;
        for (int i = 0; i < printTicket.getVendorTicketItemCount(); i++) {
            CJT.VendorTicketItem vendorTicketItem = printTicket.getVendorTicketItem(i);
            if (vendorTicketItem.getId() != null && vendorTicketItem.getId().equals("com.obvovan.mfc.brprint.vendorid.SendFax")) {
                vendorValue = (new Gson()).fromJson(vendorTicketItem.getValue(), CJTVendorValue.class);
                break;
            }
        }
        if (vendorValue == null)
            vendorValue = new CJTVendorValue();
        return vendorValue;
    }

    /**
     * Creates the cache directory if needed and encodes one bitmap into a new temp .mh file. On a
     * negative encoder result the partial file is removed and the code goes into the IOException
     * message.
     */
    private File createMhFile(String sorceBwBitmapFilePath, String cacheDir) throws IOException {
        if (sorceBwBitmapFilePath == null || cacheDir == null)
            throw new IOException("path is null");
        if (!(new File(sorceBwBitmapFilePath).exists()))
            throw new IOException("sorceBwBitmapFilePath does not exist.");
        File mh_cache_dir = new File(cacheDir);
        if (mh_cache_dir.mkdir() || mh_cache_dir.exists()) {
            File mhBitmapDataPath = File.createTempFile("FaxMh", ".mh", mh_cache_dir);
            mhBitmapDataPath.deleteOnExit();
            int makeMH_Result = (new FaxModJNI()).MakeMHBIN(sorceBwBitmapFilePath, mhBitmapDataPath.getPath());
            if (makeMH_Result < 0) {
                if (!mhBitmapDataPath.delete())
                    Log.e(TAG, "Cannot delete cache file. (mh)");
                throw new IOException("MakeMHBIN=" + String.valueOf(makeMH_Result));
            }
            return mhBitmapDataPath;
        } else {
            throw new IOException("can not create directory");
        }
    }


    /**
     * Only requests a stop; run notices it at its next check and finishes with error code 99.
     */
    public void cancel() {
        runable = false;
    }
}

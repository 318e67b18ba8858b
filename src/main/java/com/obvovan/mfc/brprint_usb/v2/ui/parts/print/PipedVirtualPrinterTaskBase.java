package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.PipedVirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Feeds every source item to a started piped virtual printer in the background, one progress step
 * per item, and returns the item list. Starting and ending the printer is left to the subclass.
 * The first failure is kept for getThrowable and stops the feeding; the result is then null.
 */
public abstract class PipedVirtualPrinterTaskBase<T extends VirtualPrinterAdapter>
        extends ProgressDialogTaskBase<Void, List<T>> {

    private static final String TAG = "" + PipedVirtualPrinterTaskBase.class.getSimpleName();

    /**
     * Told when the preview task has finished and shown its pages; the flag says whether the
     * edited result changed.
     */
    public interface OnTaskFinishedListener {
        void onFinished(boolean isEditResultChanged);
    }

    private final PipedVirtualPrinter virtualPrinter;
    private final List<T> srcItemList;
    private Throwable throwable = null;

    public PipedVirtualPrinterTaskBase(PipedVirtualPrinter virtualPrinter, List<T> srcItemList) {
        this.virtualPrinter = Preconditions.checkNotNull(virtualPrinter, "virtualPrinter");
        this.srcItemList = Preconditions.checkNotNull(srcItemList, "srcItemList");
    }

    public PipedVirtualPrinter getVirtualPrinter() {
        return virtualPrinter;
    }

    public List<T> getSrcItemList() {
        return srcItemList;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    protected void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        super.setProgressMax(srcItemList.size());
    }

    @Override
    protected List<T> doInBackground(Void... params) {
        try {
            int done = 0;
            for (T item : srcItemList) {
                if (isCancelled()) {
                    return null;
                }
                virtualPrinter.addImage(item);
                publishProgress(++done);
            }
            return srcItemList;
        } catch (FileNotFoundException e) {
            throwable = e;
        } catch (VirtualPrinterException e) {
            throwable = e;
        } catch (OutOfMemoryError e) {
            throwable = e;
        } catch (Throwable e) {
            TheApp.failThrowable(TAG, e);
            throwable = e;
        }
        return null;
    }
}

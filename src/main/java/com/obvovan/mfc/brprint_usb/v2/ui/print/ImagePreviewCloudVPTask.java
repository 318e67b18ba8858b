/*
 * Converts one source document, in the cloud or locally, and turns each page image the output
 * adapter produces into a preview item. The output adapter notifies cloudFileOutputObserver for
 * every page Uri. That observer appends an item to the destination list, then either feeds the
 * item to the piped virtual printer or marks the image itself as printable. onPreExecute silences
 * NFC and attaches the print-stored observer to the printer, and doInBackground wraps the base
 * conversion between startPrinter and endPrinter. onPostExecute or onCancelled detaches the
 * observer, restores NFC, reports errors by dialog and refreshes the touch preview; the chained
 * setters must be called before the task starts, since these callbacks read their fields.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import static com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions.checkNotNull;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase.NfcListenMode;
import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConverterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudHttpClient;
import com.obvovan.mfc.brprint_usb.v2.conv.FileOutputAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfLocalAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.web.ImageDivideClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.web.ImageDivideJobTicket;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.PipedVirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.PipedVirtualPrinterTaskBase.OnTaskFinishedListener;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.http.impl.client.DefaultHttpClient;

class ImagePreviewCloudVPTask extends CloudConverterTaskBase {

    static private final String TASK_TAG = "" + ImagePreviewCloudVPTask.class.getSimpleName();
    static private int otherFileConvertMode = -1;

    private final Context context;
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final Params params;
    /**
     * Built in onPreExecute only when the preview params carry an item list; it receives items
     * from the printer, or directly from cloudFileOutputObserver when there is no printer, and is
     * cleared once the task finishes or is cancelled.
     */
    private ImagePreviewVPTask.VirtualPrintStoredObserver vpObserver = null;

    private List<ImagePrintPreviewItem> destItemList = null;
    private PipedVirtualPrinter virtualPrinter = null;
    private TouchPreviewView touchPreviewView = null;
    private ImageTouchPreviewParams touchPreviewParams = null;
    private OnTaskFinishedListener onFinishedListener;

    /**
     * Holds the error raised inside cloudFileOutputObserver, which then cancels the task; it is
     * kept apart from the base throwable so onCancelled can report an out-of-memory error and
     * onPostExecute can fall back to it.
     */
    private Throwable observerThrowable = null;

    /**
     * Takes the activity and its fragment manager from the fragment and creates a fresh HTTP
     * client; mode is passed on to createClientAdapter.
     */
    ImagePreviewCloudVPTask(Fragment fragment, Params params, int mode) {
        this(
                checkNotNull(fragment.getActivity(), "activity"),
                checkNotNull(fragment.getActivity().getSupportFragmentManager(), "FragmentManager"),
                params,
                new CloudHttpClient(checkNotNull(new DefaultHttpClient())), mode);
    }

    private ImagePreviewCloudVPTask(FragmentActivity activity,
                                    FragmentManager fragmentManager,
                                    Params params,
                                    CloudHttpClient client,
                                    int mode) {
        // Every Params value is null-checked before it reaches the base class; the job ticket goes
        // both to the base and to createClientAdapter, which picks an adapter from the ticket's
        // runtime type.
        super(activity, checkNotNull(params.getSrcUri(), "params.srcUri"),
                checkNotNull(params.getSrcMime(), "params.srcMime"),
                checkNotNull(params.getCloudConvertJobTicket(), "params.jobTicket"),
                new FileOutputAdapter(activity, checkNotNull(params.getOutUriList(), "params.outUriList"),
                        checkNotNull(params.getOutDir(), "params.outDir"),
                        checkNotNull(params.getDlFileNameFormat(), "params.dlFileNameFormat")),
                createClientAdapter(activity, checkNotNull(params.getCloudConvertJobTicket(),
                        "params.cloudConvertJobTicket"), client, mode));
        this.context = activity;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.params = params;

        // Without this registration no Uri announced by the output adapter would reach
        // cloudFileOutputObserver, so no preview item would ever be built.
        super.getOutputAdapter().addObserver(cloudFileOutputObserver);
    }

    /**
     * Picks the adapter from the ticket subtype, with office conversion for any other ticket; only
     * the cloud PDF and office adapters use the HTTP client. Example: a PdfJobTicket with mode 0
     * gets a PdfClientAdapter, and with mode 1 a PdfLocalAdapter.
     */
    private static ClientAdapter<?> createClientAdapter(Context context,
                                                        CloudConvertJobTicket cloudConvertJobTicket,
                                                        CloudHttpClient client, int mode) {
        if (cloudConvertJobTicket instanceof TextJobTicket) {
            return new TextClientAdapter(context);
        } else if (cloudConvertJobTicket instanceof PdfJobTicket) {
            // mode 1 converts the PDF locally instead of through the cloud
            if (mode == 1) {
                return new PdfLocalAdapter();
            }
            return new PdfClientAdapter(context, client);
        } else if (cloudConvertJobTicket instanceof ImageDivideJobTicket) {
            return new ImageDivideClientAdapter(context);
        }
        return new OfficeClientAdapter(context, client);
    }

    public List<ImagePrintPreviewItem> getDestItemList() {
        return destItemList;
    }

    /**
     * These chained setters fill fields that onPreExecute, the output observer and onPostExecute
     * read.
     */
    public ImagePreviewCloudVPTask setDestItemList(List<ImagePrintPreviewItem> destItemList) {
        this.destItemList = destItemList;
        return this;
    }

    public PipedVirtualPrinter getVirtualPrinter() {
        return virtualPrinter;
    }

    public ImagePreviewCloudVPTask setVirtualPrinter(PipedVirtualPrinter virtualPrinter) {
        this.virtualPrinter = virtualPrinter;
        return this;
    }

    public ImagePreviewCloudVPTask setTouchPreviewView(TouchPreviewView touchPreviewView) {
        this.touchPreviewView = touchPreviewView;
        return this;
    }

    public ImagePreviewCloudVPTask setTouchPreviewParams(ImageTouchPreviewParams touchPreviewParams) {
        this.touchPreviewParams = touchPreviewParams;
        return this;
    }

    public ImagePreviewCloudVPTask setOnFinishedListener(OnTaskFinishedListener onFinishedListener) {
        this.onFinishedListener = onFinishedListener;
        return this;
    }

    private Throwable getObserverThrowable() {
        return observerThrowable;
    }

    private ImagePreviewCloudVPTask setObserverThrowable(Throwable observerThrowable) {
        this.observerThrowable = observerThrowable;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // NFC stays Ignored while converting and is set back to PrintReady in both onPostExecute
        // and onCancelled.
        BBeamControlFragment.setNfcListenMode(fragmentManager, NfcListenMode.Ignored);

        PipedVirtualPrinter vp = getVirtualPrinter();
        ImageTouchPreviewParams params = touchPreviewParams;
        List<ImagePrintPreviewItem> destList = getDestItemList();
        ImagePrintPreviewItemList tempList = (params != null)
                ? (ImagePrintPreviewItemList) params.getItemInfoList() : null;

        if (tempList != null) {
            vpObserver = new ImagePreviewVPTask.VirtualPrintStoredObserver(tempList);
        }

        // The observer is attached only when a printer exists, a preview list exists, and that
        // list is a different object from destItemList; with no printer, cloudFileOutputObserver
        // calls the observer itself.
        if (vp != null && tempList != null && tempList != destList) {
            vp.addObserver(vpObserver);
        }
    }

    @Override
    protected List<Uri> doInBackground(Void... args) {
        // A failed printer start skips the conversion and returns null; the error stored by
        // setThrowableIfNull makes onPostExecute show a conversion-error dialog rather than the
        // no-image dialog.
        if (!startVirtualPrinterIfExist()) {
            return null;
        }
        List<Uri> result = super.doInBackground(args);
        // endPrinter runs after every page has gone to addImage; if it fails, the error is
        // recorded but the result is still returned, and onPostExecute reports the error first.
        endVirtualPrinterIfExist();
        return result;
    }

    /**
     * Returns true when there is no printer so the conversion goes ahead, and false after storing
     * the error if startPrinter runs out of memory or throws either checked exception.
     */
    private boolean startVirtualPrinterIfExist() {
        PipedVirtualPrinter virtualPrinter = getVirtualPrinter();
        if (virtualPrinter == null) {
            return true;
        }

        try {
            virtualPrinter.startPrinter();

        } catch (OutOfMemoryError e) {
            setThrowableIfNull(e);
            return false;
        } catch (VirtualPrinterException e) {
            setThrowableIfNull(e);
            return false;
        } catch (FileNotFoundException e) {
            setThrowableIfNull(e);
            return false;
        }
        return true;
    }

    private boolean endVirtualPrinterIfExist() {
        PipedVirtualPrinter virtualPrinter = getVirtualPrinter();
        if (virtualPrinter == null) {
            return true;
        }

        try {
            virtualPrinter.endPrinter();

        } catch (OutOfMemoryError e) {
            setThrowableIfNull(e);
            return false;
        } catch (VirtualPrinterException e) {
            setThrowableIfNull(e);
            return false;
        } catch (FileNotFoundException e) {
            setThrowableIfNull(e);
            return false;
        }
        return true;
    }

    /**
     * Keeps the first recorded error, so a later failure from endPrinter does not replace an error
     * that is already set.
     */
    private void setThrowableIfNull(Throwable throwable) {
        Throwable tt = getThrowable();
        if (tt == null) {
            super.setThrowable(throwable);
        }
    }

    /**
     * Reached for example when cloudFileOutputObserver calls cancel(true); a dialog is shown only
     * for an observer OutOfMemoryError, and other cancellations end without one.
     */
    @Override
    protected void onCancelled(List<Uri> result) {
        super.onCancelled(result);

        PipedVirtualPrinter vp = getVirtualPrinter();
        if (vp != null && vpObserver != null) {
            vp.deleteObserver(vpObserver);
        }
        vpObserver = null;

        BBeamControlFragment.setNfcListenMode(fragmentManager, NfcListenMode.PrintReady);

        Throwable observerTt = getObserverThrowable();
        if ((observerTt != null) && (observerTt instanceof OutOfMemoryError)) {
            DialogFactory.createCloudConvertError(context, observerTt)
                    .show(fragmentManager, getDialogTag());
            return;
        }
    }

    @Override
    protected void onPostExecute(List<Uri> result) {
        super.onPostExecute(result);

        BBeamControlFragment.setNfcListenMode(fragmentManager, NfcListenMode.PrintReady);

        PipedVirtualPrinter vp = getVirtualPrinter();
        if (vp != null && vpObserver != null) {
            vp.deleteObserver(vpObserver);
        }
        vpObserver = null;

        // The observer has already been detached and NFC restored, so a finishing activity only
        // skips the dialogs and the preview refresh.
        if (activity.isFinishing()) {
            return;
        }

        // The base throwable takes precedence over one from the observer.
        Throwable tt = (getThrowable() != null) ? getThrowable() : getObserverThrowable();
        if (tt != null) {
            DialogFactory.createCloudConvertError(context, tt)
                    .show(fragmentManager, getDialogTag());
            return;
        }

        // Reached without an error when the conversion produced no page Uris.
        if (result == null || result.isEmpty()) {
            DialogFactory.createCloudConvertNoImageError(context)
                    .show(fragmentManager, getDialogTag());
            return;
        }

        TouchPreviewView touchPreviewView = this.touchPreviewView;
        ImageTouchPreviewParams params = touchPreviewParams;
        // The preview shows only printable items; the view gets the filtered list, is reset to
        // ScaleMode.UNKNOWN and is redrawn.
        if (params != null) {
            List<ImagePrintPreviewItem> tempItemList = params.getItemInfoList();
            if (touchPreviewView != null) {
                params.setItemInfoList(sublistPrintable(tempItemList));
                touchPreviewView.setParams(params);
                touchPreviewView.setViewMode(ScaleMode.UNKNOWN);
                touchPreviewView.invalidate();
            }
        }

        // Reached only on the success path, because the finishing, error and empty-result paths
        // return earlier.
        if (onFinishedListener != null) {
            onFinishedListener.onFinished(false);
        }
    }

    /**
     * Ignores any notification argument that is not a Uri; for each page Uri it builds an item
     * with that source bitmap, then stores errors from addImage, logs them and cancels the task,
     * while any other Throwable goes to TheApp.failThrowable.
     */
    private final Observer cloudFileOutputObserver = new Observer() {

        @Override
        public void update(Observable observable, Object pvtUri) {
            if (pvtUri != null && pvtUri instanceof Uri) {
                Uri uri = (Uri) pvtUri;
                ImagePrintPreviewItem itemInfo = new ImagePrintPreviewItem();
                itemInfo.setSourceBitmapUri(uri);

                List<ImagePrintPreviewItem> destItemList = getDestItemList();
                if (destItemList != null) {
                    destItemList.add(itemInfo);
                }

                PipedVirtualPrinter vp = getVirtualPrinter();
                if (vp == null) {
                    // With no printer, the downloaded page image itself serves as the printable
                    // bitmap.
                    itemInfo.setPrintableBitmapUri(uri);
                    if (vpObserver != null) {
                        vpObserver.update(observable, itemInfo);
                    }
                    return;
                }

                try {
                    vp.addImage(itemInfo);
                } catch (FileNotFoundException fe) {
                    Log.w(TASK_TAG, "update", fe);
                    setObserverThrowable(fe);
                    cancel(true);
                } catch (OutOfMemoryError oome) {
                    Log.w(TASK_TAG, "update", oome);
                    setObserverThrowable(oome);
                    cancel(true);
                } catch (VirtualPrinterException vpe) {
                    Log.w(TASK_TAG, "update", vpe);
                    setObserverThrowable(vpe);
                    cancel(true);
                } catch (Throwable t) {
                    TheApp.failThrowable(TASK_TAG, t);
                }
            }
        }
    };

    /**
     * Returns the original list when every item has a printable bitmap, otherwise a new
     * ImagePrintPreviewItemList. Example: 5 items with 2 lacking a printable bitmap give a new
     * list of 3, while 5 printable items return the same list object.
     */
    private List<ImagePrintPreviewItem> sublistPrintable(
            List<ImagePrintPreviewItem> tempItemList) {
        List<ImagePrintPreviewItem> printableItemList = new ImagePrintPreviewItemList();
        for (ImagePrintPreviewItem itemInfo : tempItemList) {
            if (itemInfo.hasPrintableBitmap()) {
                printableItemList.add(itemInfo);
            }
        }
        return (printableItemList.size() != tempItemList.size()) ? printableItemList : tempItemList;
    }

    /**
     * Lombok generates the getters, toString, equals and hashCode; every setter except setOutDir
     * rejects null with a NullPointerException naming the field.
     */
    @ToString
    @EqualsAndHashCode
    static class Params {
        @Getter private File outDir = Environment.getExternalStorageDirectory();
        @Getter private List<Uri> outUriList = new ArrayList<>();
        @Getter private Uri srcUri = checkNotNull(Uri.parse("file:///for.example.pdf"));
        @Getter private String srcMime = checkNotNull("application/pdf");
        @Getter private CloudConvertJobTicket cloudConvertJobTicket = new CloudConvertJobTicket();
        /**
         * Passed to FileOutputAdapter together with outDir as the name pattern for downloaded
         * files.
         */
        @Getter private String dlFileNameFormat = "download.%03d.jpg.cache";

        public Params(CJT.CloudJobTicket cloudJobTicket) {
            setCloudJobTicket(cloudJobTicket);
        }

        /**
         * Writes into the current CloudConvertJobTicket instead of replacing it, so a later
         * setCloudConvertJobTicket discards the ticket set here unless the new one carries it.
         */
        public Params setCloudJobTicket(CJT.CloudJobTicket cloudJobTicket) {
            this.cloudConvertJobTicket.setCloudJobTicket(cloudJobTicket);
            return this;
        }
        public Params setOutDir(File dir) {
            this.outDir = dir;
            return this;
        }

        public Params setOutUriList(List<Uri> uriList) {
            if (uriList == null) throw new NullPointerException("outUriList");
            this.outUriList = uriList;
            return this;
        }

        public Params setSrcUri(Uri uri) {
            if (uri == null) throw new NullPointerException("srcUri");
            this.srcUri = uri;
            return this;
        }

        public Params setSrcMime(String srcMime) {
            if (srcMime == null) throw new NullPointerException("srcMime");
            this.srcMime = srcMime;
            return this;
        }

        public Params setCloudConvertJobTicket(CloudConvertJobTicket ticket) {
            if (ticket == null) throw new NullPointerException("cloudConvertJobTicket");
            this.cloudConvertJobTicket = ticket;
            return this;
        }

        public Params setDlFileNameFormat(String dlFileNameFormat) {
            if (dlFileNameFormat == null) throw new NullPointerException("dlFileNameFormat");
            this.dlFileNameFormat = dlFileNameFormat;
            return this;
        }
    }
}

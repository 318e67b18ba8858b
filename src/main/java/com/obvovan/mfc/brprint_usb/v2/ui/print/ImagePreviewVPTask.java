/*
 * Runs a background job that feeds the source image items through a piped virtual printer to
 * produce printable bitmaps, then hands the resulting items to a touch preview view. onPreExecute
 * mutes NFC listening and clears old printable files. When the preview params hold a separate item
 * list, it also registers an observer that copies each stored item into that list. doInBackground
 * starts the printer, renders a CD label preview when asked, runs the base conversion and then
 * ends the printer in a finally block. onPostExecute and onCancelled remove the observer; the
 * first recorded error is shown as a dialog, otherwise the preview is refreshed and the listener
 * called.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragment;
import com.obvovan.mfc.bbeam.nfc.uty.BBeamControlFragmentBase;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.PipedVirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItem;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.ImagePrintPreviewItemList;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.print.PipedVirtualPrinterTaskBase;
import com.obvovan.mfc.edittor.preview.ScaleMode;
import com.obvovan.mfc.edittor.preview.TouchPreviewView;
import com.obvovan.sdk.common.OutOfMemoryException;
import com.obvovan.sdk.print.pdl.PrintImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class ImagePreviewVPTask extends PipedVirtualPrinterTaskBase<ImagePrintPreviewItem> {

    private static final String TAG = "" + ImagePreviewVPTask.class.getSimpleName();
    /**
     * Gray used for the thin ring drawn just outside each white circle of the CD preview.
     */
    private static final int Circle_Stroke_Color = Color.rgb(178, 178, 178);

    private final Context context;
    private FragmentManager fragmentManager;
    private final FragmentActivity activity;

    private final PipedVirtualPrinter vp;
    private final ImagePrintPreviewItemList srcItemList;

    private Observer vpPrintStoredObserver = null;
    private TouchPreviewView touchPreviewView = null;
    private ImageTouchPreviewParams touchPreviewParams = null;
    /**
     * NFC mode set back by onCancelled and onPostExecute; it defaults to Ignored, the same mode
     * set while the task runs.
     */
    private BBeamControlFragmentBase.NfcListenMode postNfcListenMode = BBeamControlFragmentBase.NfcListenMode.Ignored;
    private PipedVirtualPrinterTaskBase.OnTaskFinishedListener onFinishedListener;

    private boolean mIsEditResultChanged = false;
    /**
     * When true and the source list holds exactly one item, doInBackground renders a CD label
     * preview image.
     */
    private boolean isFromCDLabelApp = false;

    /**
     * Resolution used to turn millimetre sizes into pixels in drawCircleToBitmap; left at 0, every
     * diameter and the stroke become 0.
     */
    private int cdLabelImageDpi;

    public ImagePreviewVPTask setTouchPreviewView(TouchPreviewView v) {
        touchPreviewView = v;
        return this;
    }

    public ImagePreviewVPTask setTouchPreviewParams(ImageTouchPreviewParams p) {
        touchPreviewParams = p;
        return this;
    }

    public ImagePreviewVPTask setPostNfcListenMode(BBeamControlFragmentBase.NfcListenMode v) {
        // Null is rejected here because the value is later passed directly to
        // BBeamControlFragment.setNfcListenMode.
        if (v == null) {
            throw new NullPointerException("postNfcListenMode");
        }
        postNfcListenMode = v;
        return this;
    }

    public ImagePreviewVPTask setOnFinishedListener(PipedVirtualPrinterTaskBase.OnTaskFinishedListener v) {
        onFinishedListener = v;
        return this;
    }

    public ImagePreviewVPTask setFromCDLabelApp(boolean c) {
        isFromCDLabelApp = c;
        return this;
    }

    public ImagePreviewVPTask setCdLabelImageDpi(int dpi) {
        this.cdLabelImageDpi = dpi;
        return this;
    }

    /**
     * The fragment must be attached, since its activity supplies the context, the finishing check
     * and the fragment manager.
     */
    ImagePreviewVPTask(Fragment fragment, PipedVirtualPrinter vp, ImagePrintPreviewItemList srcItemList) {
        this(Preconditions.checkNotNull(fragment.getActivity(), "activity"), vp, srcItemList);
    }

    private ImagePreviewVPTask(FragmentActivity activity, PipedVirtualPrinter vp, ImagePrintPreviewItemList srcItemList) {
        super(vp, srcItemList);
        this.context = activity;
        this.activity = activity;
        this.srcItemList = srcItemList;
        this.vp = vp;
        this.fragmentManager = Preconditions.checkNotNull(activity.getSupportFragmentManager(), "FragmentManager");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // NFC listening is ignored while the conversion runs; postNfcListenMode is applied again
        // when the task ends.
        BBeamControlFragment.setNfcListenMode(fragmentManager, BBeamControlFragmentBase.NfcListenMode.Ignored);

        // Removes printable bitmap files left by an earlier run before new ones are produced.
        srcItemList.removePrintableBitmapFiles();

        ImagePrintPreviewItemList printPreviewItemList = null;
        if (touchPreviewParams != null) {
            printPreviewItemList = (ImagePrintPreviewItemList) touchPreviewParams.getItemInfoList();
        }

        // Compared by identity: when the preview already uses srcItemList itself no observer is
        // registered; otherwise each item the printer reports is copied into the preview's own
        // list as it arrives.
        if (printPreviewItemList != null && printPreviewItemList != srcItemList) {
            vpPrintStoredObserver = new VirtualPrintStoredObserver(printPreviewItemList);
            vp.addObserver(vpPrintStoredObserver);
        }
    }

    @Override
    protected List<ImagePrintPreviewItem> doInBackground(Void... params) {
        // If the printer cannot start, the error is recorded and null returned, so onPostExecute
        // shows the error dialog.
        if (!startVirtualPrinterIfExist()) {
            return null;
        }

        // A cache from an earlier run is deleted first, so the existence check after conversion
        // only sees a preview made by this run.
        File cdPreviewFile = new File(vp.getOutDir(), "cd_preview.png.cache");
        if (cdPreviewFile.exists()) {
            cdPreviewFile.delete();
        }
        if (isFromCDLabelApp) {
            createCDPreviewImage(cdPreviewFile);
        }

        List<ImagePrintPreviewItem> items;
        try {
            // The finally block ends the printer even if the base conversion throws; an end error
            // is recorded only when no earlier error exists.
            items = super.doInBackground(params);
        } finally {
            endVirtualPrinterIfExist();
        }

        // Show the CD label preview instead of the printable bitmap, keeping the printable one for printing
        if (isFromCDLabelApp && cdPreviewFile.exists() && items != null && items.size() == 1) {
            // The printable URI is saved in tempCdPrintUri before the preview file takes its
            // place.
            items.get(0).setTempCdPrintUri(items.get(0).getPrintableBitmapUri());
            items.get(0).setPrintableBitmapUri(Uri.fromFile(cdPreviewFile));
            items.get(0).setCdLabelImage(true);
        }
        return items;
    }

    /**
     * Renders the disc mockup only for a single source item whose file exists and whose name
     * carries an id diameter; each early return happens before the output file is opened, so no
     * cache file exists and doInBackground keeps the normal printable bitmap.
     */
    private void createCDPreviewImage(File cdPreviewFile) {
        if (srcItemList.size() != 1) {
            return;
        }

        ImagePrintPreviewItem sourceItem = srcItemList.get(0);
        Uri sourceUri = sourceItem.getSourceBitmapUri();
        File sourceFile = new File(sourceUri.getPath());
        if (!sourceFile.exists()) {
            return;
        }

        int internalDiameter = getInternalDiameterByFileName(sourceFile);
        if (internalDiameter == -1) {
            return;
        }

        FileInputStream sourceStream = null;
        FileOutputStream previewStream = null;
        Bitmap sourceBitmap = null;
        Bitmap previewBitmap = null;
        try {
            sourceStream = new FileInputStream(sourceFile);
            sourceBitmap = BitmapFactory.decodeStream(sourceStream);
            if (sourceBitmap == null) {
                return;
            }
            previewBitmap = drawCircleToBitmap(sourceBitmap, internalDiameter);
            if (previewBitmap == null) {
                return;
            }
            previewStream = new FileOutputStream(cdPreviewFile);
            // PNG ignores the quality value, so the output is lossless whatever number is passed.
            previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, previewStream);
            previewBitmap.recycle();
            sourceBitmap.recycle();
        } catch (IOException e) {
            // nop
        } finally {
            if (previewStream != null) {
                try {
                    previewStream.close();
                } catch (IOException e) {
                    // nop
                }
            }
            if (sourceStream != null) {
                try {
                    sourceStream.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
    }

    /**
     * Example: "cd_id41_x.png" splits on "_" into parts, and "id41" yields 41. A part left with
     * non-digits, such as "id41.png", is treated as no diameter found and yields -1.
     */
    private int getInternalDiameterByFileName(File file) {
        String fileName = file.getName();
        String[] divide = fileName.split("_");
        String getId = null;
        // Only the first part starting with "id" is used, even if a later part would parse.
        for (String s : divide) {
            if (s.startsWith("id")) {
                // String.replace strips every "id" in the part, not only the prefix, and parseInt
                // must then succeed on what is left.
                getId = s.replace("id", "");
                break;
            }
        }
        if (getId == null) {
            return -1;
        }
        try {
            return Integer.parseInt(getId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Draws back to front a gray-edged white 118 mm disc, the source image, a gray-edged white hub
     * of the inner diameter and a gray-edged 15 mm spindle circle, then clears the spindle area to
     * transparent; returns null if the output bitmap cannot be allocated.
     */
    private Bitmap drawCircleToBitmap(Bitmap sourceBitmap, int internalDiameter) {
        try {
            Bitmap out = PrintImageUtil.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            Canvas canvas = new Canvas(out);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            // At 300 dpi: 118 mm is 4.6457 in, giving 1393 px; an id of 41 gives 484 px; 15 mm
            // gives 177 px, each truncated toward zero.
            int externalDiameter = getPxByMm(118, cdLabelImageDpi);
            int internalDiameterPx = getPxByMm(internalDiameter, cdLabelImageDpi);
            int spindleDiameter = getPxByMm(15, cdLabelImageDpi);

            // The same value serves as both centre coordinates, so every circle is centred half
            // the width from the left and half the width from the top.
            float cx = sourceBitmap.getWidth() * 0.5f;

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);

            // stroke 0.5pt...
            int stroke = (int) (cdLabelImageDpi * 0.5f / 72.0f);

            // At 300 dpi the stroke is 300 * 0.5 / 72 = 2.08, truncated to 2 px; each gray circle
            // is that much larger in radius than its white one, leaving a visible ring.
            p.setStyle(Paint.Style.FILL);
            p.setColor(Circle_Stroke_Color);
            canvas.drawCircle(cx, cx, 0.5f * externalDiameter + stroke, p);
            p.setColor(Color.WHITE);
            canvas.drawCircle(cx, cx, 0.5f * externalDiameter, p);

            // The source is drawn over the white disc, so its transparent pixels show white inside
            // the disc; the hub circles drawn next cover the source's centre.
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            p.setColor(Circle_Stroke_Color);
            canvas.drawCircle(cx, cx, 0.5f * internalDiameterPx + stroke, p);
            p.setColor(Color.WHITE);
            canvas.drawCircle(cx, cx, 0.5f * internalDiameterPx, p);

            p.setColor(Circle_Stroke_Color);
            canvas.drawCircle(cx, cx, 0.5f * spindleDiameter + stroke, p);
            p.setColor(Color.WHITE);
            canvas.drawCircle(cx, cx, 0.5f * spindleDiameter, p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            // DST_OUT with an opaque paint erases the pixels already under the circle, leaving a
            // transparent hole in the output.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawCircle(cx, cx, 0.5f * spindleDiameter, p);
            return out;
        } catch (OutOfMemoryException e) {
            return null;
        }
    }

    private int getPxByMm(float mm, int dpi) {
        // 0.0393701 is inches per millimetre; the product is cast to int, dropping any fraction.
        return (int) ((mm) * 0.0393701 * dpi);
    }

    private boolean startVirtualPrinterIfExist() {
        PipedVirtualPrinter vp = this.vp;
        try {
            vp.startPrinter();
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
        PipedVirtualPrinter vp = this.vp;
        try {
            vp.endPrinter();
        } catch (VirtualPrinterException e) {
            setThrowableIfNull(e);
            return false;
        } catch (FileNotFoundException e) {
            setThrowableIfNull(e);
            return false;
        } catch (OutOfMemoryError e) {
            setThrowableIfNull(e);
            return false;
        }
        return true;
    }

    /**
     * Keeps the first error: a later failure, such as ending the printer, never replaces one
     * already set.
     */
    private void setThrowableIfNull(Throwable t) {
        if (super.getThrowable() == null) {
            super.setThrowable(t);
        }
    }

    @Override
    protected void onCancelled(List<ImagePrintPreviewItem> aVoid) {
        super.onCancelled(aVoid);

        // The observer is removed so later printer notifications no longer add items to the
        // preview list.
        if (vpPrintStoredObserver != null) {
            vp.deleteObserver(vpPrintStoredObserver);
            vpPrintStoredObserver = null;
        }

        BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
    }

    @Override
    protected void onPostExecute(List<ImagePrintPreviewItem> items) {
        super.onPostExecute(items);
        if (vpPrintStoredObserver != null) {
            vp.deleteObserver(vpPrintStoredObserver);
            vpPrintStoredObserver = null;
        }

        // When the activity is finishing, no dialog, preview update or listener call happens.
        if (activity.isFinishing()) {
            return;
        }

        final Throwable throwable = super.getThrowable();
        if (throwable != null) {
            DialogFactory.createCloudConvertError(context, throwable).show(fragmentManager, getDialogTag());
            BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
            return;
        }

        // A null list and an empty one both show the no-image dialog.
        if (null == items || items.isEmpty()) {
            DialogFactory.createCloudConvertNoImageError(context).show(fragmentManager, getDialogTag());
            BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
            return;
        }

        final TouchPreviewView v = this.touchPreviewView;
        final ImageTouchPreviewParams params = this.touchPreviewParams;
        // Without both a view and params the preview step is skipped, but the listener is still
        // notified.
        if (v != null && params != null) {
            params.setItemInfoList(sublistPrintable(items));
            v.setParams(params);
            v.setViewMode(ScaleMode.UNKNOWN);

            // 作成した印刷データのプレビュー画像(アイテムに設定されている printableBitmapUri)を、プレビュー画面に表示する為に必要
            v.invalidate();
        }

        if (onFinishedListener != null) {
            onFinishedListener.onFinished(mIsEditResultChanged);
        }

        BBeamControlFragment.setNfcListenMode(fragmentManager, postNfcListenMode);
    }

    /**
     * Drops items without a printable bitmap, returning the original list object when nothing is
     * dropped; for example 3 items with 2 printable give a new list of 2, while 3 of 3 return
     * items itself.
     */
    private List<ImagePrintPreviewItem> sublistPrintable(List<ImagePrintPreviewItem> items) {
        List<ImagePrintPreviewItem> printableItems = new ImagePrintPreviewItemList();
        for (ImagePrintPreviewItem item : items) {
            if (item.hasPrintableBitmap()) {
                printableItems.add(item);
            }
        }
        return printableItems.size() != items.size() ? printableItems : items;
    }

    /**
     * Copies each item the virtual printer reports as stored into the preview's list; update runs
     * on whichever thread notifies the observable.
     */
    static class VirtualPrintStoredObserver implements Observer {

        private final ImagePrintPreviewItemList destItemList;

        VirtualPrintStoredObserver(ImagePrintPreviewItemList destItemList) {
            this.destItemList = destItemList;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Null notifications are ignored; any other data must be an ImagePrintPreviewItem or
            // the cast throws.
            if (data == null) {
                return;
            }

            final ImagePrintPreviewItem item = (ImagePrintPreviewItem) data;
            // contains uses the list's equality check, so an item already present is not added a
            // second time.
            if (!destItemList.contains(item)) {
                destItemList.add(item);
            }
        }

    }

}

/*
 * Wraps one fax page image file as an item that a virtual printer can render from and that a
 * preview can display. The constructors record the source bitmap URI. The virtual printer asks for
 * the source size and a decoded, rotated copy, then hands back the URI of the printable bitmap it
 * produced through onPrintableBitmapCreated, and the getPrintableBitmap calls later load from that
 * URI. Both URIs are transient and are written by hand as UTF strings so that they survive
 * serialization. The source URI list is not written and comes back empty.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.rx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.VirtualPrinterException;
import com.obvovan.mfc.brprint_usb.v2.dev.vp.edittor.PreviewStoreInterface;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.edittor.util.PreviewItemInterface;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FaxPreviewItem implements VirtualPrinterAdapter, PreviewStoreInterface, PreviewItemInterface, Serializable {

    static final long serialVersionUID = -1L;

    /** 空の URI を表す定数 */
    public static final Uri NULL_URI = Preconditions.checkNotNull(new Uri.Builder().build());

    /* URI はシリアライズ対象外のため writeObject / readObject で個別に入出力する */
    private transient Uri printableSourceBitmapUri = NULL_URI;

    /**
     * Holds NULL_URI until setPrintableBitmapUri or onPrintableBitmapCreated stores a value; both
     * getPrintableBitmap overloads load from whatever it holds at that moment.
     */
    private transient Uri printableBitmapUri = NULL_URI;

    /**
     * Filled only through addSourceBitmapUriList and emptied by clearSourceBitmapUriList; the
     * getter returns this same list, so changes a caller makes to it show up here.
     */
    private transient List<Uri> sourceBitmapUriList = new ArrayList<>();

    /**
     * New items start out selected.
     */
    private boolean checked = true;
    private boolean cdLabelImage = false;

    /***************************************************************************
     * コンストラクタ
     **************************************************************************/

    /**
     * コンストラクタ.
     *
     * @param printableSourceBitmapUri 印刷可能なビットマップURI
     */
    public FaxPreviewItem(final Uri printableSourceBitmapUri) {
        super();
        // The URI is stored as given with no null check here, unlike setPrintableBitmapUri.
        this.printableSourceBitmapUri = printableSourceBitmapUri;
    }

    /***************************************************************************
     * ゲッターメソッド
     **************************************************************************/

    /**
     * 印刷可能なビットマップURIを取得します。
     *
     * @return 印刷可能なソースのビットマップURI
     */
    public Uri getPrintableSourceBitmapUri() {
        return printableSourceBitmapUri;
    }

    /**
     * 印刷可能なビットマップURIを取得します。
     *
     * @return 印刷可能なビットマップURI
     */
    @Override
    public Uri getPrintableBitmapUri() {
        return printableBitmapUri;
    }

    /**
     * ソースビットマップURIリストを取得します。
     *
     * @return ソースビットマップURIリスト
     */
    public List<Uri> getSourceBitmapUriList() {
        return sourceBitmapUriList;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isCdLabelImage() {
        return cdLabelImage;
    }

    /***************************************************************************
     * セッターメソッド
     **************************************************************************/

    /**
     * 印刷可能なビットマップURIを設定します。
     * <p>
     * {@link #getPrintableBitmapUri()} によって取得されるものです。
     *
     * @param printableBitmapUri 印刷可能なビットマップURI
     * @throws NullPointerException printableBitmapUri is null
     */
    @Override
    public void setPrintableBitmapUri(final Uri printableBitmapUri) {
        // A null URI here would make writeObject fail later on uri.toString(), so it is rejected
        // up front.
        if (printableBitmapUri == null) {
            throw new NullPointerException("printableBitmapUri");
        }
        this.printableBitmapUri = printableBitmapUri;
    }

    /***************************************************************************
     * serializable
     **************************************************************************/

    private void writeObject(final ObjectOutputStream out) throws IOException {
        // Writes the non-transient checked and cdLabelImage flags first; the two URIs follow in a
        // fixed order that readObject must read back in the same order.
        out.defaultWriteObject();
        writeObject(out, printableSourceBitmapUri);
        writeObject(out, printableBitmapUri);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        printableSourceBitmapUri = readObjectUri(in);
        printableBitmapUri = readObjectUri(in);
        // The source list is not serialized, and field initializers do not run during
        // deserialization, so the transient list would be null without this line.
        sourceBitmapUriList = new ArrayList<>();
    }

    /** NULL_URI は空文字列として書き出す */
    private static void writeObject(final ObjectOutputStream out, final Uri uri) throws IOException {
        out.writeUTF(NULL_URI.equals(uri) ? "" : uri.toString());
    }

    /** 空文字列は NULL_URI として読み込む */
    private static Uri readObjectUri(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String str = in.readUTF();
        // Any non-empty string is turned back into a new Uri with Uri.parse; an empty one becomes
        // the shared NULL_URI constant.
        return str.length() > 0 ? Uri.parse(str) : NULL_URI;
    }

    /***************************************************************************
     * オーバーライドメソッド
     **************************************************************************/

    @Override // VirtualPrinterAdapter
    public Point getPrintableSourceBitmapSize(final VirtualPrinter vprinter, final int pageIndex) throws VirtualPrinterException {
        try {
            // Only the image bounds are taken from the options returned for the source URI;
            // pageIndex is not used, so every page index reports the same size.
            final BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(vprinter.getContext(), printableSourceBitmapUri);
            return new Point(options.outWidth, options.outHeight);
        } catch (final IOException e) {
            throw new VirtualPrinterException("BitmapUtil#getBitmapFactoryOptions", e);
        }
    }

    @Override // VirtualPrinterAdapter
    public boolean hasPrintableSource(final VirtualPrinter vprinter, final int pageIndex) {
        // Reports a source for every page index without touching the file; a missing or unreadable
        // file shows up later as an IOException wrapped in VirtualPrinterException.
        return true;
    }

    @Override // VirtualPrinterAdapter
    public Bitmap getPrintableSourceBitmap(final VirtualPrinter vprinter, final int pageIndex, final CJT.FitToPageTicketItem printOption, final Point dpi, final int gravity) throws VirtualPrinterException, OutOfMemoryError {
        final Bitmap srcBitmap;
        try {
            // dpi.x, dpi.y and gravity go to the loader; printOption and pageIndex are not used.
            srcBitmap = BitmapUtil.loadBitmapWithRotate(vprinter.getContext(), printableSourceBitmapUri, dpi.x, dpi.y, gravity);
        } catch (final IOException e) {
            throw new VirtualPrinterException("FaxPreviewItem#getPrintableSourceBitmap", e);
        } catch (final OutOfMemoryError e) {
            throw e;
        }
        return srcBitmap;
    }

    @Override // VirtualPrinterAdapter
    public void recyclePrintableSource(final VirtualPrinter vprinter, final Bitmap bitmap) {
        // nop
    }

    @Override // VirtualPrinterAdapter
    public Uri getPrintableBitmapUri(final VirtualPrinter vprinter, final int printableWidth, final int printableHeight) {
        // Returns null for any requested size; the width and height arguments are not used.
        return null;
    }

    @Override // VirtualPrinterAdapter
    public void onPrintableBitmapCreated(final VirtualPrinter vrp, final Uri printableBitmapUri, final int width, final int height) throws VirtualPrinterException {
        // Unlike setPrintableBitmapUri, this stores the URI without a null check and ignores width
        // and height.
        this.printableBitmapUri = printableBitmapUri;
    }

    @Override // PreviewItemInterface
    public Bitmap getPrintableBitmap(final Context context) throws IOException {
        return BitmapUtil.loadBitmap(context, printableBitmapUri);
    }

    @Override
    public Bitmap getPrintableBitmap(final Context context, final int rotate, final int inSampleSize) throws IOException {
        return BitmapUtil.loadBitmap(context, printableBitmapUri, rotate, inSampleSize);
    }

    /**
     * ソースビットマップURIリストをクリアします。
     */
    public void clearSourceBitmapUriList() {
        sourceBitmapUriList.clear();
    }

    /**
     * ソースビットマップURIリストにアイテムを追加します。
     *
     * @param srcBitmapFile ソースビットマップURI
     */
    public void addSourceBitmapUriList(final Uri srcBitmapFile) {
        sourceBitmapUriList.add(srcBitmapFile);
    }

    /**
     * コンストラクタ.
     *
     * @param printableSourceFile 印刷可能なビットマップファイル
     */
    public FaxPreviewItem(final File printableSourceFile) {
        // Builds a file URI and delegates, so both constructors leave the item in the same state.
        this(Preconditions.checkNotNull(Uri.fromFile(printableSourceFile)));
    }
}

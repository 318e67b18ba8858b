/*
 * Holds the scanned-image editor items and a base DPI, prepares the items for the editor, takes
 * edited items back, and writes results out under numbered JPEG or PDF names. createFromUriList
 * builds the items, and getScanImageItemListForEdit copies their images into the ScanFunc
 * directory before editing. setScanImageItemListFromEdit merges the edited items back by UUID.
 * save and createShareJpegFile copy each item's printable image into the ScanSave or Cache
 * directory, with names built from createBaseFileString. Only baseDpi goes through a Parcel, so an
 * object read back from one has a null item list.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvovan.mfc.brprint_usb.TheDir;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.EdittorItem;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.CreatedMediaScanner;
import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PointFF;
import com.google.api.client.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Scan preview state; only baseDpi is written to a {@link Parcel}.
 *
 */
public class ScanPrevewActivityControl implements Parcelable {
    private static final String TAG = "Tag_ScanPreviewActivityControl";
    /**
     * Directory that receives the editing copies made in getScanImageItemListForEdit.
     */
    private TheDir theDir = TheDir.ScanFunc;
    /**
     * Default resolution used to turn image pixel sizes into paper sizes.
     */
    private PointFF baseDpi = new PointFF(300, 300);
    private List<EdittorItem> scanImageItemList;
    public List<EdittorItem> getScanImageItemList(){
        return scanImageItemList;
    }

    /**
     * Stores the given list itself, not a copy; because it is an ArrayList,
     * getScanImageItemListForEdit hands back this same instance.
     */
    public ScanPrevewActivityControl(ArrayList<EdittorItem> items) {
        this.scanImageItemList = items;
    }
    public PointFF getBaseDpi() {
        return baseDpi;
    }
    public void setBaseDpi(PointFF baseDpi) {
        if (baseDpi  == null) {
            throw new NullPointerException("baseDpi");
        }
        this.baseDpi = baseDpi;
    }
    /**
     * Placeholder layout passed to each new item; setToPrintableBitmapFileUri sets a real layout
     * once the item is first prepared for editing.
     */
    private static final PaperViewParam NULL_PAPER_VIEW_PARAM = new PaperViewParam();

    /**
     * Builds one item per non-null URI, each with a fresh random UUID and the same URI as both
     * source and printable image, so every item starts out uncopied.
     */
    public static ScanPrevewActivityControl createFromUriList(Context context, ArrayList<Uri> srclist) throws IOException {
        ArrayList<EdittorItem> setupItems = new ArrayList<EdittorItem>();
        for (Uri uri : srclist) {
            if (uri == null) {
                continue;
            }
            EdittorItem setupItem = new EdittorItem(UUID.randomUUID(), uri, uri, NULL_PAPER_VIEW_PARAM);
            setupItem.getPaperViewParam().setCropMode(true);
            setupItems.add(setupItem);
        }

        return new ScanPrevewActivityControl(setupItems);

    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(baseDpi, flags);
    }


    /**
     * Only baseDpi is restored; scanImageItemList stays null and theDir keeps its default.
     */
    protected ScanPrevewActivityControl(Parcel in) {
        this.baseDpi =  (PointFF) in.readParcelable(PointFF.class.getClassLoader());
    }

    public static final Creator<ScanPrevewActivityControl> CREATOR = new Creator<ScanPrevewActivityControl>() {
        @Override
        public ScanPrevewActivityControl createFromParcel(Parcel source) {
            return new ScanPrevewActivityControl(source);
        }

        @Override
        public ScanPrevewActivityControl[] newArray(int size) {
            return new ScanPrevewActivityControl[size];
        }
    };

    /**
     * Copies every not-yet-copied image into a temp file named with "scanimage" and "editted" in
     * theDir's directory, and sets crop mode on each item. It returns the stored list itself
     * rather than a copy, so changes made to the result change this object's list.
     */
    public ArrayList<EdittorItem> getScanImageItemListForEdit(Context context) throws IOException {
        List<EdittorItem> result = getScanImageItemList();
        EdittorItemUtil.setToPrintableBitmapFileUri(context, baseDpi, result, theDir.getDir(),
                "scanimage", "editted");
        for (EdittorItem item : result) {
            item.getPaperViewParam().setCropMode(true);
        }

        return EdittorItemUtil.castArrayList(result);
    }

    /**
     * Each edited item must carry a UUID already in the list, and it replaces that entry in place.
     * A printable file that has disappeared is first reverted to its source URI. An unknown UUID
     * gives index -1, which is checked before set is reached.
     */
    public void setScanImageItemListFromEdit(ArrayList<EdittorItem> editItems) {
        EdittorItemUtil.setToCheckAndRestorePrintableBitmapFileUri(editItems);
        for (EdittorItem ei : editItems) {
            UUID uuid = Preconditions.checkNotNull(ei.getUuid(),
                    "updateScanImageItemList() args list item uuid not found =" + ei);
            int foundIndex = EdittorItemUtil.indexOfUUID(scanImageItemList, uuid);
            Preconditions.checkElementIndex(foundIndex, scanImageItemList.size(),
                    "updateScanImageItemList() unknown src item");
            scanImageItemList.set(foundIndex, ei);
        }
    }

    public void save(Context context, Date target) throws IOException {
        for (EdittorItem ge : scanImageItemList) {
            save(context, Preconditions.checkNotNull(ge), target);
        }
    }

    /**
     * ScanSaveディレクトに画像を保存する。
     * @throws IOException
     */
    public void save(Context context, EdittorItem ii, Date target) throws IOException {
        // Uses equals-based lookup, and an item not in the list is skipped without error; its
        // position also gives the file number.
        int imageIndex = scanImageItemList.indexOf(ii);
        if (imageIndex < 0) {
            return;
        }
        // E.g. index 0 becomes "Scan" + base string + "_001.jpg".
        File toFile = createSaveFileName(target, imageIndex);
        ContentResolver cr = context.getContentResolver();

        // The printable image bytes are copied as they are, with no re-encoding.
        InputStream is = cr.openInputStream(ii.getPrintableBitmapUri());
        try {
            FileOutputStream out = new FileOutputStream(toFile);
            try {
                IOUtils.copy(is, out);
                // The media scanner is told about the file only after the copy finishes without an
                // exception.
                new CreatedMediaScanner(context).scanFile(toFile.getPath());
            } finally {
                out.close();
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * The number is index + 1, padded to three digits, with four digits from index 999 (number
     * 1000). A failed mkdirs is only logged.
     */
    private File createSaveFileName(Date target, int index) {
        String pNumber = "_%03d.jpg";
        if (999 <= index) {
            pNumber = "_%04d.jpg";
        }
        if(!TheDir.ScanSave.getDir().exists()){
            if (!TheDir.ScanSave.getDir().mkdirs()) {
                Log.w(TAG, String.format("Folder( %s ) :mkdirs on failure ", TheDir.ScanSave.getDir().getPath()));
            }
        }
        return new File(TheDir.ScanSave.getDir(), "Scan" +
                String.format(createBaseFileString(target) + pNumber, index + 1));
    }

    /**
     * ScanSaveディレクトのScan[date].pdfのファイルを返す
     *
     */
    public File createPdfFileName(Date target) {
        if(!TheDir.ScanSave.getDir().exists()){
            if (!TheDir.ScanSave.getDir().mkdirs()) {
                Log.w(TAG, String.format("Folder( %s ) :mkdirs on failure ", TheDir.ScanSave.getDir().getPath()));
            }
        }
        // Uses the same base string as the JPEG names, so files saved with the same Date share a
        // prefix.
        return new File(TheDir.ScanSave.getDir(), "Scan" +
                String.format(createBaseFileString(target) + ".pdf"));
    }

    /**
     * Cacheディレクトの共有用PDFファイルを返す
     *
     */
    public File createSharePdfFileName(Date target) {
        // Same name as createPdfFileName, but placed in the Cache directory.
        if(!TheDir.Cache.getDir().exists()){
            if (!TheDir.Cache.getDir().mkdirs()) {
                Log.w(TAG, String.format("Folder( %s ) :on failure or if the directory already existed." , TheDir.Cache.getDir().getPath()));
            }
        }
        return new File(TheDir.Cache.getDir(), "Scan" +
                String.format(createBaseFileString(target) + ".pdf"));
    }

    /**
     * Cacheディレクトに共有用JPEGファイルを作成する
     *
     */
    public ArrayList<Uri> createShareJpegFile(Context context, Date target) {
        // Copies each item's printable image to Cache as Scan + base + _NNN.jpg and returns URIs
        // for the copies that succeeded, in list order.
        ArrayList<Uri> resultUri = new ArrayList<Uri>();
        List<EdittorItem> resultEditItems = getScanImageItemList();

        int imageIndex = 0;
        for (EdittorItem ei : resultEditItems) {
            String pNumber = "_%03d.jpg";
            if (999 <= imageIndex) {
                pNumber = "_%04d.jpg";
            }
            if(!TheDir.Cache.getDir().exists()){
                if (!TheDir.Cache.getDir().mkdirs()) {
                    Log.w(TAG, String.format("Folder( %s ) :mkdirs on failure ",TheDir.Cache.getDir().getPath()));
                }
            }
            // The counter is incremented inside the format call, so the first file is 001; the 999
            // check above tests the value before the increment, so imageIndex 999 gives file 1000
            // with four digits.
            File toFile = new File(TheDir.Cache.getDir(), "Scan" +
                                    String.format(createBaseFileString(target) + pNumber, ++imageIndex));
            ContentResolver cr = context.getContentResolver();

            // An IOException skips only the current item, but its number is already used, so the
            // returned files can have gaps in their numbering.
            try {
                InputStream is = cr.openInputStream(ei.getPrintableBitmapUri());
                try {
                    FileOutputStream out = new FileOutputStream(toFile);
                    try {
                        IOUtils.copy(is, out);
                        resultUri.add(Uri.fromFile(toFile));
                    } finally {
                        out.close();
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } catch(IOException e) {
                // 次のファイルにループする
            }
        }
        return resultUri;
    }

    /**
     * 日付時間文字列取得
     * ex) 2018/01/18 15:33:05  → 20180118153305
     *
     */
    public static String createBaseFileString(Date target) {
        // Starts from the locale's short-date, medium-time pattern and widens fields to fixed
        // width: M and d become two digits, yy becomes yyyy, 12-hour h becomes 24-hour HH, and the
        // AM/PM marker a is removed. For "M/d/yy h:mm:ss a" this gives "MM/dd/yyyy HH:mm:ss " with
        // a trailing space.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        SimpleDateFormat adf = (SimpleDateFormat) df;
        String fmtDate = adf.toPattern();

        if (!fmtDate.contains("MM")) fmtDate = fmtDate.replace("M", "MM");
        if (!fmtDate.contains("dd")) fmtDate = fmtDate.replace("d", "dd");
        if (!fmtDate.contains("yyyy")) fmtDate = fmtDate.replace("yy", "yyyy");
        if (!fmtDate.contains("hh")) fmtDate = fmtDate.replace("h", "HH");
        // hh can only be present if the locale pattern already had it, because the line above
        // handles a single h; either way the result is HH.
        if (fmtDate.contains("hh")) fmtDate = fmtDate.replace("hh", "HH");
        if (!fmtDate.contains("HH")) fmtDate = fmtDate.replace("H", "HH");
        if (!fmtDate.contains("kk")) fmtDate = fmtDate.replace("k", "kk");
        if (!fmtDate.contains("KK")) fmtDate = fmtDate.replace("K", "KK");
        fmtDate = fmtDate.replace("a", "");
        adf.applyPattern(fmtDate);

        String fileTail = adf.format(target);

        // Separators are stripped so only digits in the locale's field order remain; for the
        // pattern above that is month, day, year, hour, minute, second, 14 digits in all. Other
        // separators, such as dots, stay in the result.
        fileTail = fileTail.replace("/", "");
        fileTail = fileTail.replace("-", "");
        fileTail = fileTail.replace(":", "");
        fileTail = fileTail.replace(" ", "");
        return Preconditions.checkNotNull(fileTail);
    }
}

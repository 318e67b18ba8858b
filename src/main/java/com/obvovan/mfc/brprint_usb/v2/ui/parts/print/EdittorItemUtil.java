/*
 * Helpers that move data between edit results and preview items. They convert string paths to URIs
 * and copy an edited item's printable URI and layout parameters back onto the matching original.
 * Two fixed tables turn a job ticket's fit-to-page type into the editor's fit-in mode. The tables
 * differ only in the fill and fit cases, which gain auto-rotation when the page orientation is
 * automatic.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.gcp.descriptor.CDD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EdittorItemUtil {

    private static final String TAG = EdittorItemUtil.class.getSimpleName();

    /**
     * A null list gives an empty list rather than an exception, and each string is parsed without
     * validation.
     */
    public static ArrayList<Uri> asArrayListUri(List<String> list) {
        ArrayList<Uri> newlist = new ArrayList<>();
        if (list == null)
            return newlist;
        for (String p : list) {
            newlist.add(Uri.parse(p));
        }
        return newlist;
    }

    /**
     * 編集結果反映
     * @param previewItemList
     * @param editedList 編集結果
     * */
    public static void commitEditResult(ImagePrintPreviewItemList previewItemList, List<ImagePrintPreviewItem> editedList) {
        // Each edited item is matched to an original by source URI. An edited item with no
        // match is skipped, and the remaining edited items are still applied.
        for(ImagePrintPreviewItem edittedItem : editedList) {
            ImagePrintPreviewItem printPreviewItem = findItem(previewItemList, edittedItem);
            if(printPreviewItem == null) {
                Log.w(TAG,"not found item");
                continue;
            }
            // Only the printable URI and the paper parameters are copied, so the original keeps
            // its own source URI and checked state.
            printPreviewItem.setPrintableBitmapUri(edittedItem.getPrintableBitmapUri());
            printPreviewItem.setPaperViewParam(edittedItem.getPaperViewParam());
        }
    }

    /**
     * 編集結果要素を元データから見つける
     * @param previewItemList
     * @param editted 編集結果
     * */
    private static ImagePrintPreviewItem findItem(ImagePrintPreviewItemList previewItemList, ImagePrintPreviewItem editted) {
        // The first original with an equal source URI wins, so if two originals share a source
        // only the first is updated.
        Uri srcBitmapUri = editted.getSourceBitmapUri();
        for (ImagePrintPreviewItem itemOriginal : previewItemList) {
            if(srcBitmapUri.equals(itemOriginal.getSourceBitmapUri())){
                return itemOriginal;
            }
        }
        return null;
    }

    public static final Map<CDD.FitToPage.Type, PaperViewParam.FitInMode> FITTOPAGE2FITINMODE;
    static {
        Map<CDD.FitToPage.Type, PaperViewParam.FitInMode> m = new HashMap<>();
        m.put(CDD.FitToPage.Type.FILL_PAGE, PaperViewParam.FitInMode.FILL_PAGE);
        m.put(CDD.FitToPage.Type.FIT_TO_PAGE, PaperViewParam.FitInMode.FIT_TO_PAGE);
        // Growing and shrinking both fall back to no fitting in the editor, and a type absent from
        // the map yields null from get.
        m.put(CDD.FitToPage.Type.GROW_TO_PAGE, PaperViewParam.FitInMode.NO_FITTING);
        m.put(CDD.FitToPage.Type.NO_FITTING, PaperViewParam.FitInMode.NO_FITTING);
        m.put(CDD.FitToPage.Type.SHRINK_TO_PAGE, PaperViewParam.FitInMode.NO_FITTING);

        // Wrapped unmodifiable so that callers sharing this static map cannot alter the mapping.
        FITTOPAGE2FITINMODE = Collections.unmodifiableMap(m);
    }

    public static final Map<CDD.FitToPage.Type, PaperViewParam.FitInMode> FITTOPAGE2FITINMODE_AUTOROTATE;
    static {
        Map<CDD.FitToPage.Type, PaperViewParam.FitInMode> m = new HashMap<>();
        // For example, an AUTO orientation ticket with FIT_TO_PAGE gets
        // FIT_TO_PAGE_WITH_AUTO_ROTATE from this table instead of FIT_TO_PAGE.
        m.put(CDD.FitToPage.Type.FILL_PAGE, PaperViewParam.FitInMode.FILL_PAGE_WITH_AUTO_ROTATE);
        m.put(CDD.FitToPage.Type.FIT_TO_PAGE, PaperViewParam.FitInMode.FIT_TO_PAGE_WITH_AUTO_ROTATE);
        m.put(CDD.FitToPage.Type.GROW_TO_PAGE, PaperViewParam.FitInMode.NO_FITTING);
        m.put(CDD.FitToPage.Type.NO_FITTING, PaperViewParam.FitInMode.NO_FITTING);
        m.put(CDD.FitToPage.Type.SHRINK_TO_PAGE, PaperViewParam.FitInMode.NO_FITTING);

        FITTOPAGE2FITINMODE_AUTOROTATE = Collections.unmodifiableMap(m);
    }

}

/*
 * A concrete list of preview items that builds items from source URIs and lays each one out on the
 * page described by a cloud job ticket. autoLayout turns the ticket's media size, margins, dpi,
 * fit-to-page type and orientation into fresh paper parameters for each item. autoLayoutWithEdit
 * runs autoLayout and then carries earlier edits over, matching items by position.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.print;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.v2.annotations.CJTConditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.edittor.edit.paper.EdittorPaperSize;
import com.obvovan.mfc.edittor.edit.paper.PaperViewParam;
import com.obvovan.mfc.edittor.edit.paper.PointFF;
import com.obvovan.mfc.edittor.util.BitmapUtil;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.CJT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePrintPreviewItemList extends AbstractImagePrintPreviewItemList<ImagePrintPreviewItem> {

    public ImagePrintPreviewItemList() {
    }

    @Override
    protected ImagePrintPreviewItemList createInstance() {
        // Lets the base class's filtering return this concrete type.
        return new ImagePrintPreviewItemList();
    }

    public static ImagePrintPreviewItemList asList(List<Uri> sourceBitmapUrls) {
        ImagePrintPreviewItemList list = new ImagePrintPreviewItemList();
        for (Uri uri : sourceBitmapUrls) {
            ImagePrintPreviewItem item = new ImagePrintPreviewItem();
            // A null URI fails here rather than being stored in an item.
            item.setSourceBitmapUri(Preconditions.checkNotNull(uri));
            list.add(item);
        }
        return list;
    }

    public ImagePrintPreviewItemList autoLayoutWithEdit(Context context,
            CJT.CloudJobTicket cjt,
            ImagePrintPreviewItemList preEdit) throws IOException {

        //
        // 編集状態退避
        //

        List<PaperViewParam> listPVParam = new ArrayList<PaperViewParam>();
        for (int i = 0; i < preEdit.size(); i++) {
            ImagePrintPreviewItem item = preEdit.get(i);
            item.getPaperViewParam();
            // Copies snapshot the edit state before autoLayout gives the items new parameter
            // objects.
            listPVParam.add(new PaperViewParam(item.getPaperViewParam()));
        }

        // autoLayout works on this list in place, so the result is this list itself.
        ImagePrintPreviewItemList afterAutoLayout = autoLayout(context, cjt);

        //
        // 編集状態復元
        //

        for (int i = 0; i < preEdit.size(); i++) {
            PaperViewParam ppv = listPVParam.get(i);
            // The fresh layout is overwritten in place with the saved edit state.
            afterAutoLayout.get(i).getPaperViewParam().convertFrom(ppv);
        }

        return afterAutoLayout;
    }

    public ImagePrintPreviewItemList autoLayout(Context context, CJT.CloudJobTicket cjt)
            throws IOException {

        final CJT.PrintTicketSectionOrBuilder print = cjt.getPrintOrBuilder();

        final CJT.MediaSizeTicketItemOrBuilder _cjtMediaSize = print.getMediaSizeOrBuilder();
        final CJT.MarginsTicketItemOrBuilder _cjtMargins = print.getMarginsOrBuilder();
        final CJT.DpiTicketItemOrBuilder _cjtDpi = print.getDpiOrBuilder();
        final CDD.FitToPage.Type _fitToPageType = print.getFitToPageOrBuilder().getType();
        final CDD.PageOrientation.Type _orientaType = print.getPageOrientationOrBuilder().getType();

        final String _tag = getClass().getSimpleName() + "#autoLayout() ";
        CJTConditions.checkArgument(_cjtMediaSize, _tag + " wrong _cjtMediaSize");
        CJTConditions.checkArgument(_cjtDpi, _tag + " wrong _cjtDpi");

        // For example, orientation AUTO with FILL_PAGE gives FILL_PAGE_WITH_AUTO_ROTATE, while any
        // other orientation with the same type gives FILL_PAGE.
        final PaperViewParam.FitInMode fitInMode = CDD.PageOrientation.Type.AUTO == _orientaType
                ? EdittorItemUtil.FITTOPAGE2FITINMODE_AUTOROTATE.get(_fitToPageType)
                : EdittorItemUtil.FITTOPAGE2FITINMODE.get(_fitToPageType);

        // The printable area is the media size minus the margins on each side, so 210000 microns
        // wide with 5000 left and 5000 right gives 200000.
        final EdittorPaperSize _paperSize = EdittorPaperSize.fromMicron(
                _cjtMediaSize.getWidthMicrons() - _cjtMargins.getLeftMicrons() - _cjtMargins.getRightMicrons(),
                _cjtMediaSize.getHeightMicrons() - _cjtMargins.getTopMicrons() - _cjtMargins.getBottomMicrons(),
                "ImagePrintPreviewItemList#autoLayout."
                + _cjtMediaSize.getWidthMicrons() + "," + _cjtMediaSize.getHeightMicrons());

        IOException ioe = null;

        // Each item gets its own parameter object, so later edits to one item do not affect
        // another.
        for (final ImagePrintPreviewItem item : this) {
            final PaperViewParam param = new PaperViewParam(_paperSize,
                    new PointFF(_cjtDpi.getHorizontalDpi(), _cjtDpi.getVerticalDpi()));
            try {
                // Performance advice : getting image size, is heavy.
                BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(context, item.getSourceBitmapUri());
                param.setBitmapAutoLayout(options.outWidth, options.outHeight, fitInMode);

                item.setPaperViewParam(param);
            } catch (IOException e) {
                // Only the first failure is kept; the remaining items are still laid out, and a
                // failed item keeps its previous parameters.
                ioe = ioe != null ? ioe : e;
            }
        }
        // The error is thrown only after the loop, so one unreadable image does not stop the other
        // items from being laid out.
        if (ioe != null)
            throw ioe;

        return this;
    }
}

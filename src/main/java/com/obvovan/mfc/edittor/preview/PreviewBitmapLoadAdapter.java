package com.obvovan.mfc.edittor.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvovan.mfc.edittor.util.PreviewItemInterface;

import java.io.IOException;

/**
 * Loads the image the preview shows for an item, for instance with margins or a colour filter of
 * the print ticket applied.
 */
public interface PreviewBitmapLoadAdapter {

    /**
     * @param width   requested width in pixels
     * @param height  requested height in pixels
     * @param options decode options; a caller may set mCancel on them to abandon the load
     */
    Bitmap loadBitmap(Context context, PreviewItemInterface item, int width, int height, BitmapFactory.Options options) throws IOException;
}

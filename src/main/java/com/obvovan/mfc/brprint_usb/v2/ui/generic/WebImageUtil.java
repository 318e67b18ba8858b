/*
 * Renders web content, either a WebView or a recorded Picture, into a temporary binary file and
 * returns its file Uri, or null after an IOException. The content is scaled to a fixed width of
 * 2400 pixels and drawn in bands of at most 2000 rows into an RGB_565 bitmap. Each band's raw
 * pixels are appended after a 16-byte header. Both capture methods run the same loop and use the
 * two private helpers to reuse the band bitmap and pixel buffer between bands.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.net.Uri;
import android.webkit.WebView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * WebImageUtil class
 * A class for image manipulation of Web page.
 */
public class WebImageUtil {
    /**
     * Row cap of one render band, which bounds the band bitmap and buffer size.
     */
    private static final int MAX_IMAGE_HEIGHT = 2000;
    /**
     * Output width in pixels; the content width is scaled to it.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 2400;

    /**
     * Returns the previous buffer when its capacity already equals the requested size, otherwise a
     * new array-backed one, which the caller needs for array(). A full 2400x2000 band takes
     * 9,600,000 bytes, so only a shorter last band forces a new buffer.
     */
    private static ByteBuffer createByteBuffer(ByteBuffer buffer, int bufferSize) {
        if (buffer != null && buffer.capacity() == bufferSize) {
            return buffer;
        } else {
            return ByteBuffer.wrap(new byte[bufferSize]).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Reuses the previous bitmap when its height matches; width is not compared because callers
     * always pass the same width. On a mismatch the old bitmap is recycled before the new one is
     * created, so the two are not held together.
     */
    private static Bitmap createLocalBitmap(Bitmap previousBitmap, int imageWidth, int bandHeight, Config bandConfig) {
        if (previousBitmap != null && (previousBitmap.getHeight() == bandHeight)) {
            return previousBitmap;
        } else {
            if (previousBitmap != null) {
                previousBitmap.recycle();
            }
            return Bitmap.createBitmap(imageWidth, bandHeight, bandConfig);
        }
    }

    /**
     * Capture a long web image
     *
     * @param contentsWidth WebView Contents' Width
     * @param contentsHeight WebView Contents' Height
     * @param web The target web
     * @param localTempFolder The local temp folder
     *
     * @return The captured image's uri
     *
     * @throws OutOfMemoryError out of memory
     * @throws IllegalArgumentException Invalid arguments
     */
    public static Uri captureWebLongImage(final int contentsWidth,
                                          final int contentsHeight,
                                          final WebView web,
                                          final File localTempFolder) throws OutOfMemoryError, IllegalArgumentException {

        // Example: contents of 800x1500 give scale 3.0 and a 2400x4500 image, drawn as bands of
        // 2000, 2000 and 500 rows.
        final double scale = DEFAULT_IMAGE_WIDTH / (double) contentsWidth;
        final int bandHeight = MAX_IMAGE_HEIGHT;

        int imageWidth = DEFAULT_IMAGE_WIDTH;
        int imageHeight = (int) Math.ceil(contentsHeight * scale);

        Bitmap localBitmap = null;
        final Config bandConfig = Config.RGB_565;

        //Allocate rects
        final RectF portRect = new RectF();
        final RectF bandRect = new RectF();
        ByteBuffer rgb565 = null;

        final File tempBinPreviewFile;
        final OutputStream previewFileStream;
        final DataOutputStream previewDataStream;

        try {
            tempBinPreviewFile = File.createTempFile("preview", ".bin", localTempFolder);
            previewFileStream = new FileOutputStream(tempBinPreviewFile);
            try {
                previewDataStream = new DataOutputStream(previewFileStream);

                try {
                    //write temp bin file header
                    previewDataStream.writeInt(imageWidth);
                    previewDataStream.writeInt(imageHeight);
                    previewDataStream.writeInt(bandConfig.ordinal());
                    // Header is four big-endian ints: width, height, Config ordinal and a zero.
                    // Raw band pixels follow with no per-band framing.
                    previewDataStream.writeInt(0);

                    // render the page band by band and append each band's raw pixels
                    for (int y = 0; y <= imageHeight; ) {
                        // The last band takes only the remaining rows; an imageHeight of 0 ends
                        // the loop at once and leaves a header-only file.
                        int todoHeight = Math.min(bandHeight, imageHeight - y);
                        if (todoHeight <= 0) {
                            break;
                        }
                        localBitmap = createLocalBitmap(localBitmap, imageWidth, todoHeight, bandConfig);
                        final ByteBuffer byteBuffer = createByteBuffer(rgb565, localBitmap.getWidth() * localBitmap.getHeight() * 2);
                        rgb565 = byteBuffer;
                        final Canvas c = new Canvas(localBitmap);
                        final Matrix m = new Matrix();

                        // Maps output rows back to content rows: with scale 3.0 the band at y=2000
                        // covers ceil(666.67)=667 to 1334, and the last band at y=4000 covers 1334
                        // to 1501.
                        final float portTop = (float) Math.ceil(y / scale);
                        final float portBottom = portTop + (float) Math.ceil(localBitmap.getHeight() / scale);

                        portRect.set(0f, portTop, contentsWidth, portBottom);
                        bandRect.set(0f, 0f, localBitmap.getWidth(), localBitmap.getHeight());

                        c.drawColor(Color.WHITE);
                        // CENTER scales uniformly and centres the strip, so rounding can leave
                        // sub-pixel margins, which the white fill covers.
                        m.setRectToRect(portRect, bandRect, Matrix.ScaleToFit.CENTER);
                        c.setMatrix(m);
                        web.draw(c);

                        ((Buffer) byteBuffer).clear();
                        // The clear above resets the position to zero so the copy fills the buffer
                        // from its start.
                        localBitmap.copyPixelsToBuffer(byteBuffer);
                        // Writes the whole backing array, exactly width*height*2 bytes of this
                        // band.
                        previewDataStream.write(byteBuffer.array());
                        // Advances by the rows actually rendered, not by bandHeight.
                        y += localBitmap.getHeight();
                    }

                    // Closing here flushes the data before the Uri is returned; the finally blocks
                    // close the streams when an exception escapes.
                    previewDataStream.close();
                    previewFileStream.close();

                    return Uri.fromFile(tempBinPreviewFile);
                } finally {
                    previewDataStream.close();
                }
            } finally {
                previewFileStream.close();
            }
        } catch (IOException e) {

        } finally {
            // Runs on success, on IOException and on thrown errors alike, releasing the band
            // bitmap's pixels.
            if (localBitmap != null) {
                localBitmap.recycle();
            }
        }

        // Reached only when an IOException was caught, for example when the temp file cannot be
        // created.
        return null;
    }

    /**
     * Capture a long web image by Picture object.
     *
     * @param picture Picture object
     * @param localTempFolder The local temp folder
     *
     * @return The captured image's uri
     *
     * @throws OutOfMemoryError out of memory
     * @throws IllegalArgumentException Invalid arguments
     */
    public static Uri captureWebLongImageByPicture(final Picture picture,
                                                   final File localTempFolder) throws OutOfMemoryError,
                                                                                      IllegalArgumentException {
        // Same banding and file layout as captureWebLongImage, but the size comes from the Picture
        // and the Picture is drawn; null yields null without creating a file.
        if(picture == null){
            return null;
        }

        final int contentsWidth = picture.getWidth();
        final int contentsHeight = picture.getHeight();
        final double scale = DEFAULT_IMAGE_WIDTH / (double) contentsWidth;
        final int bandHeight = MAX_IMAGE_HEIGHT;

        int imageWidth = DEFAULT_IMAGE_WIDTH;
        // Example: a 1080x5000 picture gives scale about 2.222 and imageHeight
        // ceil(11111.1)=11112, so five full bands and one of 1112 rows.
        int imageHeight = (int) Math.ceil(contentsHeight * scale);

        Bitmap localBitmap = null;
        final Config bandConfig = Config.RGB_565;

        //Allocate rects
        final RectF portRect = new RectF();
        final RectF bandRect = new RectF();
        ByteBuffer rgb565 = null;

        final File tempBinPreviewFile;
        final OutputStream previewFileStream;
        final DataOutputStream previewDataStream;

        try {
            tempBinPreviewFile = File.createTempFile("preview", ".bin", localTempFolder);
            previewFileStream = new FileOutputStream(tempBinPreviewFile);
            try {
                previewDataStream = new DataOutputStream(previewFileStream);

                try {
                    //write temp bin file header
                    previewDataStream.writeInt(imageWidth);
                    previewDataStream.writeInt(imageHeight);
                    previewDataStream.writeInt(bandConfig.ordinal());
                    previewDataStream.writeInt(0);

                    // render the picture band by band and append each band's raw pixels
                    for (int y = 0; y <= imageHeight; ) {
                        int todoHeight = Math.min(bandHeight, imageHeight - y);
                        // A picture height of 0 gives imageHeight 0, so only the header is
                        // written.
                        if (todoHeight <= 0) {
                            break;
                        }
                        localBitmap = createLocalBitmap(localBitmap, imageWidth, todoHeight, bandConfig);
                        final ByteBuffer byteBuffer = createByteBuffer(rgb565, localBitmap.getWidth() * localBitmap.getHeight() * 2);
                        rgb565 = byteBuffer;
                        final Canvas c = new Canvas(localBitmap);
                        final Matrix m = new Matrix();

                        final float portTop = (float) Math.ceil(y / scale);
                        final float portBottom = portTop + (float) Math.ceil(localBitmap.getHeight() / scale);

                        portRect.set(0f, portTop, contentsWidth, portBottom);
                        bandRect.set(0f, 0f, localBitmap.getWidth(), localBitmap.getHeight());

                        c.drawColor(Color.WHITE);
                        m.setRectToRect(portRect, bandRect, Matrix.ScaleToFit.CENTER);
                        c.setMatrix(m);
                        picture.draw(c);

                        ((Buffer) byteBuffer).clear();
                        localBitmap.copyPixelsToBuffer(byteBuffer);
                        previewDataStream.write(byteBuffer.array());
                        y += localBitmap.getHeight();
                    }

                    previewDataStream.close();
                    previewFileStream.close();

                    // The method does not delete the file; it stays in localTempFolder.
                    return Uri.fromFile(tempBinPreviewFile);
                } finally {
                    previewDataStream.close();
                }
            } finally {
                previewFileStream.close();
            }
        } catch (IOException e) {

        } finally {
            if (localBitmap != null) {
                // Recycled on success as well, since the pixels already sit in the file.
                localBitmap.recycle();
            }
        }

        // Null signals an IOException while creating or writing the file.
        return null;
    }
}

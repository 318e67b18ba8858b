/*
 * Renders one printable page that shows a horizontal strip of a tall bitmap. The strip is scaled
 * to the width of an image area inside an inflated layout, and TextPrinterBase handles the header
 * and page number. ImageDividerReaderFromDeserializeBitmap reads a file made of a 16-byte header
 * (width, height, config ordinal, reserved int) followed by RGB_565 pixels, and it keeps a row
 * offset that successive printers advance. A printer must get addImage before draw. addImage
 * records the starting row, works out how many source rows fit the image area and moves the shared
 * offset past them; draw later maps exactly those rows from the file, scales them and renders the
 * view.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.conv.text.TextPrinterBase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ImageDividePrinter extends TextPrinterBase {

//**********************************************************************
// static
//**********************************************************************

    private static final String TAG = "" + ImageDividePrinter.class.getSimpleName();

    /**
     * Sequential cursor over a tall bitmap: seekHeight advances the row offset, getBitmap reads
     * any row range, and the remaining height is measured from the offset.
     */
    public interface ImageDividerReader {
        boolean seekHeight(int heightPx);
        Bitmap getBitmap(int startY, int height) throws IOException;
        void close();
        int getOffsetHeightPx();
        int getRemainHeight();
        int getBitmapWidthPx();
    }

    public static class ImageDividerReaderFromDeserializeBitmap implements ImageDividerReader {
        private final Context context;
        private final Uri srcUri;
        private RandomAccessFile randomAccessFile;
        /**
         * Rows already assigned to pages; grows with each seekHeight call.
         */
        private int offsetHeightPx = 0;
        private FileChannel channel;
        private final int bitmapWidthPx;
        private final int bitmapHeightPx;
        private final Bitmap.Config bitmapConfig;

        @Override
        public int getBitmapWidthPx() {
            return bitmapWidthPx;
        }

        public ImageDividerReaderFromDeserializeBitmap(Context context, Uri srcUri) throws IOException {
            this.context = context;
            this.srcUri = srcUri;
            if (!"file".equals(srcUri.getScheme())) {
                throw new IllegalArgumentException("sorry read uri file only but " + srcUri);
            }
            File file = new File(srcUri.getPath());
            // A failure to open throws before the try; from here on, any header parsing failure
            // closes the file.
            this.randomAccessFile = new RandomAccessFile(file, "rw");
            try {
                // RandomAccessFile.readInt reads big-endian 4-byte ints, and the four header ints
                // fill the first 16 bytes.
                this.bitmapWidthPx = randomAccessFile.readInt();
                this.bitmapHeightPx = randomAccessFile.readInt();
                int fileOrderConfigInt = randomAccessFile.readInt();
                // Only the RGB_565 ordinal is accepted, because getBitmap assumes 2 bytes per
                // pixel.
                if (fileOrderConfigInt != Bitmap.Config.RGB_565.ordinal()) {
                    throw new IOException("not support config file. Bitmap.Config.RGB_565 only " + srcUri);
                }
                this.bitmapConfig = Bitmap.Config.RGB_565;
                int reserve = randomAccessFile.readInt(); //for 直列化時のバージョン情報。とりあえず今はなにもしない
                this.channel = randomAccessFile.getChannel();
            }catch (IOException e) {
                // The file is closed before rethrowing so a rejected file does not stay open.
                close();
                throw e;
            }catch (RuntimeException e) {
                close();
                throw e;
            }
        }

        /**
         * @return 作成が完了したpx数
         */
        @Override
        public int getOffsetHeightPx() {
            return offsetHeightPx;
        }

        /**
         * 指定の領域をビットマップにして返す
         * @param startY 先頭位置のy
         * @param height 高さ(px)
         * @return bitmap
         */
        @Override
        public Bitmap getBitmap(int startY, int height) throws IOException {
            // Clamps the request to the rows left after startY. Example: height 3000, startY 2500,
            // request 1000 gives 500 rows; a startY at or past the end gives zero or less and
            // throws.
            int canUseHeight = Math.min(height, bitmapHeightPx- startY);
            if (canUseHeight <= 0) {
                throw new IOException(this.getClass().getSimpleName() + "#getBitmap() bitmap enough...");
            }

            if (channel == null) {
                throw new IOException("channel=null");
            }
            // The bitmap is sized to the clamped height, so the mapped region fills it exactly.
            // Example: width 1000 and startY 500 map from byte 1000016.
            Bitmap newBitmap = Bitmap.createBitmap(bitmapWidthPx, canUseHeight, bitmapConfig);
            try {
                // 16 byte header, 2 bytes per RGB_565 pixel
                MappedByteBuffer mappedByteBuffer = channel.map(FileChannel.MapMode.READ_WRITE,  bitmapWidthPx *2*startY + 16, bitmapWidthPx*2*canUseHeight);
                newBitmap.copyPixelsFromBuffer(mappedByteBuffer);
            } catch (IOException e) {
                throw e;
            }
            return newBitmap;
        }

        @Override
        public boolean seekHeight(int heightPx) {
            // Returns whether rows remain after the move. Example: height 3000, offset 2000, seek
            // 1000 gives 3000 and false.
            offsetHeightPx += heightPx;
            return offsetHeightPx<bitmapHeightPx;
        }

        @Override
        public void close() {
            FileUtility.safeClose(randomAccessFile);
            randomAccessFile = null;
        }

        @Override
        public int getRemainHeight() {
            // Rows not yet assigned to any page.
            return bitmapHeightPx-offsetHeightPx;
        }
    }

    /**
     * The type Params.
     */
    public static class Params extends TextPrinterBase.Params {
    }

//**********************************************************************
// constructor
//**********************************************************************

    private ImageDividerReader imageDividerReader = null;
    private final Context context;
    private final View viewThis;
    private final ImageView imageArea1;
    /**
     * First source row of this page, captured in addImage before the reader moves.
     */
    private int startHeightPx = 0;
    private int usedHeightPx = 0; //印字結果の高さ(px)
    private int pageNo = -1;

    @SuppressWarnings("unused")
    public ImageDividePrinter(Context context, Params params) {
        // The layout is inflated before the superclass receives it; updateScale is then given the
        // params dpi for that view.
        super(context, createView(context, R.layout.layout_imagedivide1, params), params);
        updateScale(mView, params.getDpi());

        this.context = context;
        this.viewThis = getView();
        // 画像エリア1
        this.imageArea1 =  Preconditions.checkNotNull(viewThis.findViewById(R.id.imagearea1), "R.id.imagearea1");
    }

    private static View createView(Context context, int layoutResId, Params params) {
        // Inflated with no parent view, and its drawing cache is disabled.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        view.setDrawingCacheEnabled(false);
        return view;
    }

//**********************************************************************
// ImageDividePrinter
//**********************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void printHeader(String subject) {
        super.printHeader(subject);
        // Layout is redone right after the header is added to the view.
        invalidateLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printMailHeader(EmailHeaderParams emailHeader) {
        super.printMailHeader(emailHeader);
        invalidateLayout();
    }

    /**
     * ページ番号フッダを描画する.
     *
     * @param pageNo the page no
     * @return this printer
     */
    @Override
    protected ImageDividePrinter printPageNo(int pageNo) {
        super.printPageNo(pageNo);
        // Kept only for the log line in draw.
        this.pageNo = pageNo;
        return this;
    }

    /**
     * Add image boolean.
     *
     * @param reader the image reader
     * @return the boolean(true: 更にaddしてください、false:もう無理)
     */
    public boolean  addImage(ImageDividerReader reader) {
        Log.d(TAG, "addImage");
        //非表示->表示にするためmeasure()
        invalidateLayout(); //measure()しないとwidthが取れない
        this.imageDividerReader = reader;
        // Captured before seekHeight below so draw reads the rows this call reserves.
        startHeightPx = reader.getOffsetHeightPx();
        // A zero width or height means the layout left no room for the image, and checkArgument
        // throws.
        Preconditions.checkArgument(imageArea1.getWidth() > 0, TAG + "#addImage() wrong size imageArea1.getWidth()<=0");
        Preconditions.checkArgument(imageArea1.getHeight() > 0, TAG + "#addImage() wrong size imageArea1.getHeight()<=0");

        // Example: an 800 by 1000 px area over a 1600 px wide bitmap gives scale 0.5, so 2000
        // source rows fill the area; with 1500 rows left, min keeps 1500.
        float scale = Math.abs((float) imageArea1.getWidth() / reader.getBitmapWidthPx());
        usedHeightPx = (int) Math.ceil(imageArea1.getHeight() / scale); // width同サイズになるように変換を逆方向お矯正する
        usedHeightPx = Math.min(usedHeightPx, reader.getRemainHeight());

        // True only if rows remain after this strip and the strip is not empty; in the example
        // above the seek reaches the end and returns false, so this becomes the last page.
        return reader.seekHeight(usedHeightPx) && usedHeightPx>0;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap draw() throws IOException {
        Log.d(TAG, "draw pageNo=" + pageNo);

        ImageDividerReader reader = Preconditions.checkNotNull(imageDividerReader, "imageDividerReader=null please call before addImage()");
        // Reads exactly the rows reserved in addImage from the file.
        Bitmap srcBitmap = reader.getBitmap(startHeightPx, usedHeightPx);

        // Same scale as in addImage, so the scaled strip height matches the image area up to
        // rounding.
        final float scale = Math.abs((float)imageArea1.getWidth() / reader.getBitmapWidthPx());
        // The height is rounded down but kept at least 1 px, so 2000 rows at 0.5 give 1000 px.
        // Filtering is off, which keeps pixel edges sharp.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                srcBitmap,
                imageArea1.getWidth(),
                Math.max(1, (int) (usedHeightPx * scale)),
                false);
        // The unscaled strip is freed once the scaled copy exists.
        srcBitmap.recycle();
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), scaledBitmap);
        drawable.setAntiAlias(false);
        Preconditions.checkNotNull(imageArea1).setImageDrawable(drawable);
        // Layout is redone with the new image before the superclass renders the page bitmap.
        invalidateLayout();
        return super.draw();
    }

    /**
     * ImageViewリサイクル
     */
    public void recycle() {
        // Clears the image so the view no longer holds the scaled bitmap.
        imageArea1.setImageBitmap(null);
        invalidateLayout();
    }

    @Override
    protected void invalidateLayout() {
        super.invalidateLayout();
    }
}

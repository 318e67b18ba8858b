/*
 * Adds a decoded bitmap to the paper geometry of PaperViewParam and keeps the pixels turned to
 * match it. A bitmap handed in is rotated by the current orientation and the original is recycled.
 * A quarter turn of the geometry also turns the pixels. Until a bitmap is set, a shared 1x1
 * placeholder stands in, and recycle never frees it.
 */
package com.obvovan.mfc.edittor.edit.paper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.obvovan.mfc.edittor.edit.Log;
import com.obvovan.mfc.edittor.util.BitmapUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * bitmap
 * Serializableに対応していない。シリアライズするとIOExceptionが発生する。
 * 次のものはシリアライズ可能 PaperViewParam
 */
@SuppressWarnings("WeakerAccess")
public class PaperViewInfo extends PaperViewParam {

    private final static String TAG = PaperViewInfo.class.getSimpleName();

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Loading switches to a size based on the paper once the image has more than three times the
     * paper's pixel area.
     */
    private static final int BM_MSG_MAXPX_SAFETY = 3;
    /**
     * Such images are requested at twice the paper's width and height.
     */
    private static final int BM_MAG_READ_SAFETY = 2;

    public static final Bitmap BM_DUMMY = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private transient Bitmap bitmap = BM_DUMMY;

    public PaperViewInfo() {
        super();
    }

    public PaperViewInfo(PaperViewParam param, Bitmap bitmap) {
        super(param);
        setBitmap(bitmap);
    }

    public PaperViewInfo(PaperViewInfo other) {
        super(other);
        // Copied as a mutable ARGB_8888 bitmap so the two infos do not share pixels.
        this.bitmap = other.bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public PaperViewInfo(PaperViewParam param) {
        super(param);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // The caller gives up the bitmap passed in: it is recycled once the rotated copy exists.
        Matrix matrix = new Matrix();
        matrix.setRotate(getBitmapOrientation());
        this.bitmap = Bitmap.createBitmap(
                bitmap,
                0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, false
                );
        // Bitmap.createBitmap may hand back the source itself when nothing changes; recycling it
        // then would free the bitmap just stored.
        if (this.bitmap != bitmap) {
            bitmap.recycle();
        }
    }

    public PaperViewInfo setBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = BitmapUtil.getBitmapFactoryOptions(context, uri);
        final RectFF imageRect = options.outWidth > 0 && options.outHeight > 0 ?
                new RectFF(0f, 0f, options.outWidth, options.outHeight ) : new RectFF();
        RectFF paperRect = new RectFF(0f, 0f, getPaperWidth(), getPaperHeight());
        final Bitmap bitmap;
        // For example, a paper of 1000x1400 px (1.4M) with a 3000x2000 image (6M, over 4.2M) is
        // requested at 2000x2800; an image whose size could not be read takes the same branch.
        if (paperRect.getAreaPx() * BM_MSG_MAXPX_SAFETY < imageRect.getAreaPx() || imageRect.getAreaPx() == 0) {
            bitmap = BitmapUtil.loadBitmap(context, uri, (int) paperRect.width() * BM_MAG_READ_SAFETY, (int) paperRect.height() * BM_MAG_READ_SAFETY);
        } else {
            bitmap = BitmapUtil.loadBitmap(context, uri, (int) imageRect.width(), (int) imageRect.height());
        }
        setBitmap(bitmap);
        return this;
    }

    public void recycle(){
        if ( bitmap != BM_DUMMY && !bitmap.isRecycled() ) {
            bitmap.recycle();
            bitmap = BM_DUMMY;
        }
    }

    @Override
    public void setRotateR90() {
        Log.d(TAG,"setRotateR90");
        // The geometry turns first; then the pixels turn the same 90 degrees so they stay in step
        // with getBitmapOrientation.
        super.setRotateR90();

        if ( bitmap == BM_DUMMY) return;


        Matrix rotateMatrix = new Matrix();
        rotateMatrix.postRotate(90);

        Bitmap newBitmap = Bitmap.createBitmap(
                bitmap,
                0, 0, bitmap.getWidth(), bitmap.getHeight(),
                rotateMatrix, false
                );
        bitmap.recycle();
        bitmap = newBitmap;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        throw new IOException("sorry, can't serialize PaperViewInfo because includes Bitmap object. if serialize only params  please try to  serialize subclass of PaperViewParam.");
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        throw new IOException("sorry, can't deserialize PaperViewInfo because includes Bitmap object. if serialize only params  please try to  serialize subclass of PaperViewParam.");
    }
}

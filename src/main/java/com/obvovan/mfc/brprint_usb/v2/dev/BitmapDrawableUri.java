/*
 * Decodes a bitmap from a URI through the ContentResolver and keeps that URI alongside the
 * drawable. The static toBitmap does the decoding, so the constructor can pass the finished bitmap
 * to the superclass before it stores the URI.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;

public class BitmapDrawableUri extends BitmapDrawable {
    private final Uri uri;
    
    public Uri getUri() {
        return uri;
    }
    
    public BitmapDrawableUri(Context context, Uri uri) throws IOException {
        super(context.getResources(), toBitmap(context, uri));
        this.uri = uri;
    }
    
    /**
     * Fails with IOException when the stream cannot be opened or when BitmapFactory returns null
     * for undecodable data. The stream is closed in the finally block whether decoding succeeds or
     * not.
     */
    public static Bitmap toBitmap(Context context, Uri uri) throws IOException {
        ContentResolver cr = context.getContentResolver();
        BufferedInputStream bs = new BufferedInputStream(cr.openInputStream(uri));
        try {
            Bitmap result = BitmapFactory.decodeStream(bs);
            if(result == null)
                throw new IOException("BitmapFactory.decodeStream=null");
            return result;
        } finally {
            for(Closeable v : Collections.singletonList(bs))
                if(v != null)
                    v.close();
        }
    }
}

/*
 * A clickable FrameLayout that inflates its own layout and passes bitmaps and color filters to the
 * ImageView with id image inside it.
 */
package com.obvovan.mfc.edittor.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvovan.mfc.edittor.R;

public class TouchImageView extends FrameLayout {

    private ImageView imageView;
    private final Context context;
    
    public void setColorFilter(ColorFilter cf) {
        if(imageView != null) {
            // Does nothing when the inflated layout lacks the image view.
            imageView.setColorFilter(cf);
        }
    }
    
    public TouchImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    public TouchImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    public TouchImageView(final Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates straight into this FrameLayout, so the ImageView becomes a child of this view.
        inflater.inflate(R.layout.edittor_touchimage, this);
        imageView = (ImageView)findViewById(R.id.image);
        setClickable(true);
    }

    public void setImageBitmap(Bitmap bmp) {
        if(imageView != null) {
            imageView.setImageBitmap(bmp);
            // The image view is made visible on every call, even when the bitmap is null.
            imageView.setVisibility(VISIBLE);
        }
    }

}

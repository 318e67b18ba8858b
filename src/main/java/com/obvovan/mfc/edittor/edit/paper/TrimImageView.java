package com.obvovan.mfc.edittor.edit.paper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The paper as it will print: PaperView sizes itself so one paper pixel at the info's dpi is one
 * view pixel, and this view draws the image cut to the crop rect through PaperViewPrinter. Nothing
 * is drawn until setPaperViewInfo is called.
 */
public class TrimImageView extends ImageView {

    private PaperViewInfo paperViewInfo = null;

    public TrimImageView(Context context) {
        super(context);
    }

    public TrimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPaperViewInfo(PaperViewInfo paperViewInfo) {
        this.paperViewInfo = paperViewInfo;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paperViewInfo == null) {
            return;
        }
        PaperViewPrinter.draw(canvas, paperViewInfo);
    }
}

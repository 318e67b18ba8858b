/*
 * A TextView that draws its own text when the text does not fit on one line: it wraps once onto a
 * second line and ends that line with an ellipsis. The constructor sets up a Paint from the XML
 * text size and color. onDraw falls back to normal TextView drawing when the whole text fits.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class GenericTextView extends TextView {

	private String text = null;
	private float textSize = 0;
	private int textColor = Color.BLACK;
	private Paint mPaint = new Paint();
	private float textShowWidth = 0;// TextView visible width, which could not be set in xml, because the layout is not loaded, so get it at the time of painting  
	private char[] mEllipsis = new char[] { '.', '.', '.' }; 
	
	public GenericTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The text read here is replaced by getText() on every draw.
		text = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text");
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize });
		// Without a textSize attribute, the size is 13sp converted to pixels by spTopx.
		textSize = a.getDimension(0, spTopx(context, 13));
		a.recycle();
		textColor = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "textColor",
				Color.BLACK);
		mPaint.setTextSize(textSize);
		mPaint.setColor(textColor);
		mPaint.setAntiAlias(true);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		textShowWidth = this.getWidth();
		// Before layout the width is 0, so nothing is drawn yet.
		if(textShowWidth == 0) return;
		
		text = getText().toString();
		char[] chars = text.toCharArray();
		float measureText = mPaint.measureText(chars, 0, chars.length);
		// If the text can be displayed on a single line, call the parent method to draw the TextView
		if (measureText < textShowWidth) {
			super.onDraw(canvas);
		} else {
			float x = 0;
			int paragraph = 0;
			// Draws one char at a time on the baseline (paragraph + 1) * textSize. For example,
			// with width 100 and chars 10 wide, char 10 no longer fits on line one and moves to
			// line two. Chars 10 to 17 then take x 0 to 70. At x = 80 only 20 remains, less than
			// three char widths, so "..." is drawn there and drawing stops.
			for (int i = 0; i < chars.length; i++) {
				float measureText2 = mPaint.measureText(chars, i, 1);
				int l = chars.length - i;
				if(chars[i] == '\n'){
					x = 0;
					paragraph++;
				} else {
					if (textShowWidth - x < measureText2 && paragraph == 0) {
						x = 0;
						paragraph++;
						canvas.drawText(chars, i, 1, x, (paragraph + 1)
								* textSize, mPaint);
						x = x + measureText2;
					} else if (l >= 3
							&& textShowWidth - x < 3 * measureText2
							&& paragraph == 1) {
						canvas.drawText(mEllipsis, 0, 3, x, (paragraph + 1)
								* textSize, mPaint);
						return;
					} else {
						canvas.drawText(chars, i, 1, x, (paragraph + 1)
								* textSize, mPaint);
						x = x + measureText2;
					}
				}
			}
		}
	}

    /**
     * Rounds to the nearest pixel; for example 13sp at scaled density 2.0 gives 26.5, truncated to
     * 26.
     */
    private static int spTopx(Context context, float value) {
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (value * scaledDensity + 0.5f);
    }

}

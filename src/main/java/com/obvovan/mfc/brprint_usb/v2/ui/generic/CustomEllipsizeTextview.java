/*
 * A TextView that draws names too wide for it in a middle-shortened form: a trimmed head, "...",
 * and a kept tail. The constructor copies text size and color from the layout into a private
 * Paint, which onDraw uses both to measure and to draw. setIsDir and setSearchKey take effect on
 * the next draw. A non-empty search key makes one oversized draw color its matches through
 * setText, and then the key is cleared. Text that fits is drawn unchanged by TextView.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.generic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.v2.ui.filer.MimeType;

import java.util.Locale;

public class CustomEllipsizeTextview extends TextView{
    private boolean isDir = false;
    private String searchKey = "";

    private String text = null;
    private float textSize = 0;
    private int textColor = Color.BLACK;
    private Paint mPaint = null;
    private float textShowWidth = 0;
    private String mEllipsis = "...";

    public CustomEllipsizeTextview(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // onDraw replaces this with getText() on every draw, so this value lasts only until the
        // first draw.
        text =  attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        // The layout's text size as a dimension in pixels. The default is 16sp converted to pixels
        // at the current scaled density.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize });
        textSize = a.getDimension(0, spTopx(context, 16));
        a.recycle();
        // Black is used when the layout gives no textColor attribute.
        textColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textColor", Color.BLACK);
        mPaint = new Paint();
        mPaint.setTextSize(textSize);
        mPaint.setColor(textColor);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width is 0 before layout, and the method then returns without drawing anything.
        textShowWidth = getWidth();
        if (textShowWidth == 0) return;

        text = getText().toString();

        char[] textchars = text.toCharArray();
        // The width is measured with the private Paint at the layout's text size, not with
        // TextView's own paint.
        float textWidth = mPaint.measureText(textchars, 0, textchars.length);

        if (textWidth < textShowWidth) {
            super.onDraw(canvas);
            return;
        }
        String showText = null;
        if (isDir) {
            if (text.length() > 5) {
                // The last four characters are kept and the one before them is dropped. For
                // example, "ProjectFolder" gives head "ProjectF" and tail "lder", and the 'o' at
                // index 8 disappears.
                showText = cutString(text.substring(0, text.length() - 5), text.substring(text.length() - 4, text.length()));
            } else {
                showText = text;
            }
        } else {
            String fileName = CustomEllipsizeTextview.getFileNameWithOutExt(text);
            // The name here is lowercased and has its extension stripped. For example,
            // "Holiday_Photos.JPG" gives "holiday_photos", so the head becomes "holiday_p", the
            // tail becomes "otos" plus the extension, and the shown name is lowercased.
            if (fileName.length() > 5) {
                String ext = MimeType.getExtByFilename(text);
                fileName = CustomEllipsizeTextview.getFileNameWithOutExt(text);
                showText = cutString(fileName.substring(0, fileName.length() - 5),
                        fileName.substring(fileName.length() - 4, fileName.length()) + ext);
            } else {
                showText = text;
            }
        }

        // The key is used once: it is cleared after the colored text is set, so later draws use
        // the plain path unless setSearchKey is called again.
        if (searchKey != null && !searchKey.equals("")) {
            SpannableString spannableShowText = getColorFileName(showText, searchKey);
            searchKey = "";
            setText(spannableShowText);
            super.onDraw(canvas);
        } else {
            // The text is drawn at x = 0 with its baseline at y = textSize, ignoring padding and
            // gravity.
            canvas.drawText(showText, 0, textSize, mPaint);
        }
    }

    private String cutString(String top, String bottom) {
        String result = null;
        // A head of three characters or fewer is returned without measuring, so the result can
        // still be wider than the view.
        if(top.length() <= 3){
            result = top + mEllipsis + bottom;
        }else{
            // Each pass cuts two characters from the end of the head, and it keeps cutting until
            // the string fits. For example, "ProjectF" gives "Projec...lder", then "Proj...lder",
            // then "Pr...lder", which is returned even if still too wide.
            String newTop = top.substring(0, top.length() - 2);
            String checkString = newTop + mEllipsis + bottom;
            char[] chars = checkString.toCharArray();
            float width = mPaint.measureText(chars, 0, chars.length);
            if (width < textShowWidth) {
                result = newTop + mEllipsis + bottom;
            } else {
                result = cutString(newTop, bottom);
            }
        }
        return result;
    }

    public static String getFileNameWithOutExt(String _fileName) {
        String result = "";
        if (_fileName != null && !_fileName.equals("")) {
            // The default locale is used for lowercasing. Everything from the last dot on is
            // removed: "Report.v2.PDF" gives "report.v2", ".bashrc" gives "", and null or empty
            // gives "".
            result = _fileName.toLowerCase(Locale.getDefault());
            int i = result.lastIndexOf(".");
            if (i >= 0) {
                result = result.substring(0, i);
            }
        }
        return result;
    }

    private SpannableString getColorFileName(String strfileName, String searchkey) {
        String checkname = strfileName.toLowerCase(Locale.getDefault());
        SpannableString result = new SpannableString(strfileName);
        String checkkey = searchkey.toLowerCase(Locale.getDefault());

        // Every index is tested, so overlapping matches each get a span. For example, "aaa" with
        // key "aa" colors both 0–2 and 1–3.
        for (int i = 0; i < checkname.length(); i++) {
            if (checkname.regionMatches(true, i, checkkey, 0, checkkey.length())) {
                result.setSpan(new ForegroundColorSpan(Color.BLUE), i, i + checkkey.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        return result;
    }

    private static int spTopx(Context context, float f) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 16 at
        // scaledDensity 1.3 gives 20.8 + 0.5 = 21.3, which becomes 21.
        return (int) (f * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }


    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}

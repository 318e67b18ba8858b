/*
 * Lays plain text onto one printed page by trial-fitting it in an inflated form view, then renders
 * that page to a bitmap. The constructor scales the form to the DPI, turns the margins into
 * padding and lays the form out at paper size, which fixes the height left for text. appendText
 * reads lines from a BufferedReaderEx and tests each against the remaining height through
 * TextViewData. It commits what fits and hands any leftover text back to the reader's overflow
 * buffer for the next page. draw writes the committed text into the view before the base class
 * renders it, and after that the page accepts no more text.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;

import java.io.IOException;

public class TextPrinter extends TextPrinterBase {
    /**
     * Caps the prefix search; about 31 halvings already cover any int length, so the cap only
     * bounds the loop.
     */
    private static final int CHECK_HEIGHT_LOOP_CNT_MAX = 100;

    private final TextViewData mTextViewData;
    static public class Params extends TextPrinterBase.Params {}

    TextPrinter(@NonNull Context context, @NonNull Params params) {
        super(context, createView(context, R.layout.form_text_with_image_folder,params), params);

        // Scaling runs before TextViewData reads the line height, so that height reflects the
        // scaled text size.
        updateScale(this.mView, params.getDpi());

        View margin = this.mView.findViewById(R.id.ENG_layout_outer_rect);
        // Margins become padding of the outer rectangle, which shrinks the area left for the text
        // view.
        updatePaperSize(margin, params);

        TextView text = Preconditions.checkNotNull(this.mView.findViewById(R.id.formtext));
        // TextViewData must exist before invalidateLayout runs, because the override calls into
        // it; the layout pass then gives the text view the real height that becomes the page's
        // text budget.
        mTextViewData = new TextViewData(text);
        invalidateLayout();
    }

    private void updatePaperSize(View v, Params params)
    {
        RectMicrons m = params.getMargins();
        Dpi dpi = params.getDpi();

        v.setPadding(
          m.getLeftPixcels(dpi.getWidthDpi())
        , m.getTopPixcels(dpi.getHeightDpi())
        , m.getRightPixcels(dpi.getWidthDpi())
        , m.getBottomPixels(dpi.getHeightDpi())
        );
    }

    static private View createView(Context context, int resId, Params params) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with no parent leaves the root without layout params, so updateScale scales
        // only its content and children.
        View v = inflater.inflate(resId, null);
        return Preconditions.checkNotNull(v);
    }

    @UiThread
    @Override
    protected void invalidateLayout()
    {
        // The base pass must come first, because the text view's height is only correct once the
        // whole form has been measured and laid out.
        super.invalidateLayout();

        mTextViewData.invalidateLayout();
    }

    @Override
    protected void printMailHeader(@NonNull EmailHeaderParams params)
    {
        super.printMailHeader(params);
        // Header rows can take room from the text view, so the maximum text height is read again.
        invalidateLayout();
    }

    @NonNull
    @Override
    protected TextPrinterBase printPageNo(@IntRange(from = 1)int pageNo)
    {
        TextView pageNoText = Preconditions.checkNotNull(mView.findViewById(R.id.form_pageno_text));
        pageNoText.setText(String.format("%d", pageNo-1+1));
        return this;
    }

    void commitText(@IntRange(from = 0) int nPageNoBegin0, @NonNull String text)
    {
        // A negative page index is ignored; appendText passes 0.
        if ( nPageNoBegin0 < 0) { return; }
        mTextViewData.commit(text);
    }

    protected boolean isExistData(){
        if(mTextViewData.isExistData()){
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Bitmap draw() throws IOException
    {
        // Putting the committed text into the view also finalizes the page, so later commits and
        // simulations return false.
        mTextViewData.flush();
        return super.draw();
    }

    @UiThread
    public void recycle()
    {
        // Only the committed buffer is cleared; the finalized flag stays set.
        mTextViewData.recycle();
    }

    boolean appendText(@NonNull BufferedReaderEx reader)
    throws IOException, InterruptedException
    {
        return appendText(0, reader);
    }

    private boolean appendText(
      int nPageNoBegin0, @NonNull BufferedReaderEx reader
    )
    throws IOException, InterruptedException
    {
        // The result is true when the page filled and text was handed back to the reader, and
        // false when readLine returned null.
        boolean isFinalize = false;
        for(;;) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            String line = reader.readLine();
            if (line == null) {
                isFinalize = false;
                break;
            }

            // The line does not fit under the committed lines, so the longest fitting prefix is
            // committed and the rest goes back to the reader for the next page.
            if (!simulateSetText(nPageNoBegin0, line)) {
                int lines = getAppendTextLength(nPageNoBegin0, line);
                if (lines > 0) {
                    commitText(nPageNoBegin0, line.substring(0, lines));
                    if (line.length() != lines) {
                        reader.setOverFlowBuffer(line.substring(lines));
                    }
                }
                else {
                    // A search result of 0 or -1 means nothing fits, so the whole line waits for
                    // the next page.
                    reader.setOverFlowBuffer(line);
                }
                isFinalize = true;
                break;
            }

            // The newline makes commit reserve one more line; if that reserve no longer fits,
            // commit flushes and finalizes the page.
            commitText(nPageNoBegin0, line + "\n");

            // Once the page is finalized the loop reads one more line: simulateSetText then fails,
            // the search finds no room, and that line is handed back before true is returned.
            if (mTextViewData.getIsFinalize()) {
                if (!isFinalize)
                {
                    isFinalize = true;
                    continue;
                }
                break;
            }
        }

        return isFinalize;
    }

    // Binary search for the longest prefix of inputText that still fits on the page.
    private int getAppendTextLength(int nPageNoBegin0, @NonNull String inputText) throws IOException, InterruptedException
    {
        // Invariant: a prefix of length lower fits and one of length upper does not. Example with
        // 10 characters where 6 fit: it tries 4 (fits), 7 (no), 5 (fits) and 6 (fits), then
        // returns 6.
        int lower = -1;
        int upper = inputText.length() ;
        int loopCnt = 0;
        while ( upper - lower > 1 )
        {
            if ( loopCnt >= CHECK_HEIGHT_LOOP_CNT_MAX ) { break; }

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            int checkLength       =  (upper + lower) / 2 ;
            String checkInputText = inputText.substring( 0, checkLength );

            if (simulateSetText(nPageNoBegin0, checkInputText)) {
                lower = checkLength ;
            }
            else {
                upper = checkLength;
            }
            loopCnt++;
        }

        return lower;
    }

    private boolean simulateSetText(int nPageNoBegin0, @NonNull String text)
    {
        return mTextViewData.simulateSetText(text);
    }

    /**
     * Counts the text lines committed to the page and measures candidate text in the same
     * TextView; the view's content is scratch until flush puts the committed text back.
     */
    private static class TextViewData
    {
        /**
         * Stays 0 until invalidateLayout runs, and until then every height check fails.
         */
        private int mTextMaxHeight;
        private final int                    mTextLineHeight;
        private final TextView               mTextView;

        public boolean mIsFinalize = false;
        private StringBuffer mCommitText =  new StringBuffer( 4096 * 2 );
        private int mCommitLines = 0;
        /**
         * The line count from the latest simulateSetText; commit adds it to the total, so a commit
         * relies on the simulation just before it having measured the same text.
         */
        private int mAppendLines = 0;

        TextViewData(@NonNull TextView mTextView)
        {
            this.mTextView = mTextView ;
            mTextLineHeight = mTextView.getLineHeight();
        }

        void invalidateLayout()
        {
            this.mTextMaxHeight = mTextView.getHeight();
        }

        boolean getIsFinalize() {
            return mIsFinalize;
        }

        boolean simulateSetText( @NonNull String text)
        {
            if ( mIsFinalize ) { return false; }
            if ( text == null ) { return true; }

            mTextView.setText( text );
            // A trailing newline is not counted as a line of its own.
            mAppendLines = mTextView.getLineCount() - (text.endsWith("\n") ? 1 : 0);
            return (checkHeight( mAppendLines ));
        }

        boolean commit(@NonNull String text)
        {
            if ( mIsFinalize ) { return false; }

            boolean result;
            if ( text != null ) {
                mCommitText.append(text);
            }
            mCommitLines += mAppendLines;
            // Reserves one following line after text that ends in a newline; otherwise it checks
            // only what is committed.
            result = (checkHeight(text != null && text.endsWith("\n") ? 1 : 0));
            if (!result) {
                flush();
            }

            return result;
        }

        boolean checkHeight(final int reserveLineCount)
        {
            // Example: 10 committed lines of 20 px with 230 px available: one more line gives 220
            // < 230 and fits, while two give 240 and do not. The test is strict, so an exact fill
            // fails.
            return (mCommitLines + reserveLineCount ) * mTextLineHeight < mTextMaxHeight;
        }

        private void flush()
        {
            if ( this.mIsFinalize ) { return ; }

            this.mTextView.setText(mCommitText.toString());
            this.mIsFinalize = true ;
        }

        boolean isExistData(){
            return mCommitText.length() > 0;
        }

        void recycle()
        {
            mCommitText.delete(0, mCommitText.length());
        }

    }
}

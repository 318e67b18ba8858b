/*
 * Renders a form view off-screen to a bitmap sized to the paper, and fills its email header rows.
 * Params turns paper size in microns into pixels through its Dpi. invalidateLayout measures and
 * lays out the view at exactly that size, and measurements such as a TextView's height or line
 * count only hold after it. updateScale walks the view tree to scale margins, explicit sizes and
 * text sizes by the Dpi magnifications. printMailHeader fills the subject, sender, recipient and
 * date rows from EmailHeaderParams, and draw paints the view's current state into a new bitmap.
 */
package com.obvovan.mfc.brprint_usb.v2.conv.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public abstract class TextPrinterBase
{
    static private final String TAG = "" + TextPrinterBase.class.getSimpleName();

    private final Params params;
    /**
     * Subclasses look up their own child views in this root.
     */
    protected final View mView;

    private final Context context;

    protected View getView()
    {
        return this.mView ;
    }

    public TextPrinterBase(Context context, View view, @NonNull Params params)
    {
        this.params = params ;
        this.mView = view;
        this.context = context;
    }

    @UiThread
    protected void invalidateLayout() {
        // Both specs are EXACTLY, so the root always takes the full paper size whatever its layout
        // params say, and laying it out at the origin makes it match the bitmap in draw.
        final int paperWidthPixcels  = this.params.getPaperWidthPixcels();
        final int paperHeightPixcels = this.params.getPaperHeightPixcels();

        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(paperWidthPixcels,  View.MeasureSpec.EXACTLY);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(paperHeightPixcels, View.MeasureSpec.EXACTLY);
        this.mView.measure(widthMeasureSpec, heightMeasureSpec);
        this.mView.layout(0, 0, paperWidthPixcels, paperHeightPixcels);
        this.mView.invalidate();
    }

    protected void updateScale(@NonNull View view, @NonNull Dpi dpi)
    {

        // A view without layout params keeps its sizes, and only its content is scaled.
        LayoutParams layoutParams = view.getLayoutParams();
        if ( layoutParams != null )
        {
            if ( ! (layoutParams instanceof ViewGroup.MarginLayoutParams ) )
            {
                // Only margin-aware layout params can be scaled; any other kind aborts the whole
                // scaling pass.
                throw new ClassCastException("updateLayout:unsupported layout" + layoutParams.getClass());
            }

            // The same object is changed in place and set back, so the view requests a new layout.
            MarginLayoutParams newParams = updateLayout((MarginLayoutParams)layoutParams, dpi);
            view.setLayoutParams(newParams);
        }


        if ( view instanceof TextView) {
            TextView textView = (TextView)view;
            // The size is read and written in pixels, so it is multiplied once per call: 12 px
            // with a magnification of 2 becomes 24 px. Scaling the same tree again would multiply
            // it again.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * dpi.getTextSizeMagnification());
        }
        else if ( view instanceof ViewGroup) {
            // A TextView is not a ViewGroup, so recursion only reaches the children of containers.
            updateScale((ViewGroup)view, dpi);
        }

    }

    private void updateScale(@NonNull ViewGroup viewGroup, @NonNull Dpi dpi)
    {
        int childs = viewGroup.getChildCount();
        for( int i = 0 ; i < childs ; i++ )
        {
            View view = viewGroup.getChildAt( i );
                 // Null children are skipped.
                 if ( view != null ) { updateScale(view, dpi); }
        }
    }

    private MarginLayoutParams updateLayout(@NonNull MarginLayoutParams layoutParams, @NonNull Dpi dpi)
    {
        // The int cast truncates: a 33 px margin with a magnification of 1.5 gives 49 px.
        layoutParams.bottomMargin = (int) ( layoutParams.bottomMargin * dpi.getHeightMagnification() );
        // MATCH_PARENT and WRAP_CONTENT are negative flags, not sizes, so they are kept as they
        // are; multiplying them would give meaningless negative values.
        layoutParams.height       = ( isPresetLayoutParams(layoutParams.height) ? layoutParams.height : (int) ( layoutParams.height * dpi.getHeightMagnification() ) );
        layoutParams.leftMargin   = (int) ( layoutParams.leftMargin * dpi.getWidthMagnification() );
        layoutParams.rightMargin  = (int) ( layoutParams.rightMargin * dpi.getWidthMagnification() );
        layoutParams.topMargin    = (int) ( layoutParams.topMargin * dpi.getHeightMagnification() );
        layoutParams.width        = ( isPresetLayoutParams(layoutParams.width) ? layoutParams.width : (int) ( layoutParams.width * dpi.getWidthMagnification() ) );

        return layoutParams;
    }

    @NonNull
    protected TextPrinterBase printPageNo(@IntRange(from = 1)int pageNo)
    {
        // The id name is passed as the check's message.
        TextView pageNoText = Preconditions.checkNotNull(mView.findViewById(R.id.form_pageno_text), "R.id.form_pageno_text");
        pageNoText.setText(String.format("%d", pageNo));
        return this;
    }

    protected void printHeader(@Nullable String subjectText)
    {
        // A null subject hides the whole sender row; otherwise the row is shown with the text.
        if ( subjectText != null )
        {
            ((TextView)mView.findViewById(R.id.app_form_sender_sender)).setText(subjectText);
            mView.findViewById(R.id.app_form_sender).setVisibility(View.VISIBLE);
        }
        else
        {
            mView.findViewById(R.id.app_form_sender).setVisibility(View.GONE);
        }
    }

    protected void printMailHeader(@NonNull EmailHeaderParams params)
    {

        final String emailSubject = params.getEmailSubject();
        final String emailFrom    = params.getEmailFrom();
        final String[] emailTo     = params.getEmailTo();
        final String[] emailCc     = params.getEmailCc();
        final String[] emailBcc    = params.getEmailBcc();
        final String emailDateTx  = params.getEmailDateTx();
        final String emailDateRx  = params.getEmailDateRx();

        // The form is laid out before any row changes; combineEmailAddress lays it out again for
        // each address it measures.
        invalidateLayout();
        boolean check = false;

        // Unlike printHeader, a null subject leaves the sender row's visibility as it was.
        if ( emailSubject != null )
        {
            ((TextView)mView.findViewById(R.id.app_form_sender_sender)).setText(emailSubject);
            mView.findViewById(R.id.app_form_sender).setVisibility(View.VISIBLE);
        }
        // Shows the header block straight away; the later call with check cannot hide it, because
        // setVisibleEmailHeader only ever makes it visible.
        setVisibleEmailHeader(true);

        if ( emailFrom != null )
        {
            mView.findViewById(R.id.app_form_from).setVisibility(View.VISIBLE);
            ((TextView)mView.findViewById(R.id.form_import_Sender)).setText(emailFrom);
            check = true;
        }
        // Each non-null list shows its row and is filled line by line through combineEmailAddress;
        // a null list leaves its row at the layout default.
        if ( emailTo != null )
        {
            mView.findViewById(R.id.app_form_To).setVisibility(View.VISIBLE);
            TextView v = mView.findViewById(R.id.form_import_To);
            combineEmailAddress(
                Preconditions.checkNotNull(v)
              , emailTo
            );
            check = true;
        }

        if ( emailCc != null )
        {
            mView.findViewById(R.id.app_form_Cc).setVisibility(View.VISIBLE);
            TextView v = mView.findViewById(R.id.form_import_Cc);
            combineEmailAddress(
                Preconditions.checkNotNull(v)
              , emailCc
            );
            check = true;
        }

        if ( emailBcc != null )
        {
            mView.findViewById(R.id.app_form_Bcc).setVisibility(View.VISIBLE);
            TextView v = mView.findViewById(R.id.form_import_Bcc);
            combineEmailAddress(
                Preconditions.checkNotNull(v)
              , emailBcc
            );
            check = true;
        }

        // The date row is shared: the sent date wins, and the received date is used only when
        // there is no sent date; the label changes to match.
        if ( emailDateTx != null )
        {
            ((TextView)mView.findViewById(R.id.form_import_dateheader)).setText(this.context.getText(R.string.ida_title_date_transmiter));
            ((TextView)mView.findViewById(R.id.form_import_dateval)).setText(emailDateTx);
            mView.findViewById(R.id.app_form_Date).setVisibility(View.VISIBLE);
            check = true;
        }
        else if ( emailDateRx != null )
        {
            ((TextView)mView.findViewById(R.id.form_import_dateheader)).setText(this.context.getText(R.string.ida_title_date_receiver));
            ((TextView)mView.findViewById(R.id.form_import_dateval)).setText(emailDateRx);
            mView.findViewById(R.id.app_form_Date).setVisibility(View.VISIBLE);
            check = true;
        }

        setVisibleEmailHeader(check);
    }

    // Joins the addresses, starting a new line before an address that would wrap.
    private void combineEmailAddress(@NonNull  TextView emailAddressView, final String[] emailAddresses)
    {
        // A null array leaves the view's text unchanged.
        if ( emailAddresses == null ) { return; }

        StringBuffer combineEmailAddress = new StringBuffer();
        // Holds the line count of the previous trial text; it is 0 before the first address, so
        // the first address is never preceded by a newline.
        int before1Lines = 0;
        for ( String  emailAddress  : emailAddresses )
        {
            int before2Lines = before1Lines;
            emailAddress += " ; " ;
            // The trial text ends with one extra character so the count also covers room after the
            // separator, and the form is laid out again so getLineCount sees the new text.
            emailAddressView.setText(combineEmailAddress.toString() + emailAddress + "a" );
            invalidateLayout();

            int after1Lines = emailAddressView.getLineCount();

            // A changed line count means this address would wrap, so it starts on a new line.
            // Example with A, B, C where the trials give 1, 1 and 2 lines: the result is "A ; B ;
            // ", then a newline, then "C ; ". Every address keeps its separator, the last one
            // included.
            if ( before2Lines != after1Lines && before2Lines != 0)
            {
                combineEmailAddress.append("\n");
                combineEmailAddress.append(emailAddress);

            }
            else
            {
                combineEmailAddress.append(emailAddress);
            }

            // This count was measured without the inserted newline and is compared with the next
            // trial.
            before1Lines = after1Lines ;
        }

        // The joined text replaces the last trial text.
        emailAddressView.setText(combineEmailAddress.toString());
    }

    private void setVisibleEmailHeader(boolean check)
    {
        // false leaves the visibility as it was.
        if ( check )
        {
            mView.findViewById(R.id.app_form_sender_form).setVisibility(View.VISIBLE);
            mView.invalidate();
        }
    }

    @CheckResult
    public Bitmap draw()
    throws IOException
    {
        // These are the same sizes invalidateLayout lays out to, so the view fills the bitmap
        // exactly.
        int w = params.getPaperWidthPixcels();
        int h = params.getPaperHeightPixcels();
        Log.d(TAG, String.format("draw size=%d,%d", w, h));

        Bitmap bitmap = Bitmap.createBitmap(w, h, params.getCreateBitmapConfig());
        if ( bitmap == null )
        {
            throw new OutOfMemoryError(getClass().getName() + " draw() Bitmap.createBitmap returned null.");
        }

        // Paints the view with its current layout and content; the caller owns the returned
        // bitmap.
        this.mView.draw(new Canvas(bitmap));
        return bitmap ;
    }
    /**
     * Page geometry: paper size and margins in microns, the Dpi that turns them into pixels, nin1,
     * and the bitmap config used by draw, which defaults to ARGB_8888.
     */
    static public class Params implements Serializable {

        private SizeMicrons paperSize = new SizeMicrons();

        private RectMicrons margins = new RectMicrons();

        private Dpi dpi = new Dpi();

        private int nin1 = 1 ;

        private Bitmap.Config createBitmapConfig = Bitmap.Config.ARGB_8888;

        public Params()
        {
        }

        /**
         * Lets a subclass refuse equality with this class; TextPrinter.Params does not override
         * it, so a subclass instance and a base instance compare by their fields alone.
         */
        protected boolean canEqual(Object other) {
            return other instanceof Params;
        }

        @Override
        public boolean equals(Object o) {
            // Fields are compared null-safely in this order: paper size, margins, dpi, nin1 and
            // bitmap config.
            if (o == this) return true;
            if (!(o instanceof Params)) return false;
            Params other = (Params) o;
            if (!other.canEqual((Object)this)) return false;
            final Object this$paperSize = this.getPaperSize();
            final Object other$paperSize = other.getPaperSize();
            if (this$paperSize == null ? other$paperSize != null : !this$paperSize.equals(other$paperSize)) return false;
            final Object this$margins = this.getMargins();
            final Object other$margins = other.getMargins();
            if (this$margins == null ? other$margins != null : !this$margins.equals(other$margins)) return false;
            final Object this$dpi = this.getDpi();
            final Object other$dpi = other.getDpi();
            if (this$dpi == null ? other$dpi != null : !this$dpi.equals(other$dpi)) return false;
            if (this.getNin1() != other.getNin1()) return false;
            final Object this$createBitmapConfig = this.getCreateBitmapConfig();
            final Object other$createBitmapConfig = other.getCreateBitmapConfig();
            if (this$createBitmapConfig == null ? other$createBitmapConfig != null : !this$createBitmapConfig.equals(other$createBitmapConfig)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes the same fields as equals with multiplier 59, with 43 standing for a null
            // field, so equal objects hash alike.
            final int PRIME = 59;
            int result = 1;
            final Object $paperSize = this.getPaperSize();
            result = result * PRIME + ($paperSize == null ? 43 : $paperSize.hashCode());
            final Object $margins = this.getMargins();
            result = result * PRIME + ($margins == null ? 43 : $margins.hashCode());
            final Object $dpi = this.getDpi();
            result = result * PRIME + ($dpi == null ? 43 : $dpi.hashCode());
            result = result * PRIME + this.getNin1();
            final Object $createBitmapConfig = this.getCreateBitmapConfig();
            result = result * PRIME + ($createBitmapConfig == null ? 43 : $createBitmapConfig.hashCode());
            return result;
        }

        public SizeMicrons getPaperSize() {
            return this.paperSize;
        }

        public Params setPaperSize(SizeMicrons paperSize) {
            // The three object fields start non-null, and their setters reject null with the
            // field's name as message.
            if ( paperSize == null) throw new NullPointerException("paperSize");
            this.paperSize = paperSize;
            return this;
        }

        public RectMicrons getMargins() {
            return this.margins;
        }

        public Params setMargins(RectMicrons margins) {
            if ( margins == null) throw new NullPointerException("margins");
            this.margins = margins;
            return this;
        }

        public Dpi getDpi() {
            return this.dpi;
        }

        public Params setDpi(Dpi dpi) {
            if ( dpi == null) throw new NullPointerException("dpi");
            this.dpi = dpi;
            return this;
        }

        public int getNin1() {
            return this.nin1;
        }

        public Params setNin1(int nin1) {
            // nin1 is stored without any range check.
            this.nin1 = nin1;
            return this;
        }

        public Bitmap.Config getCreateBitmapConfig() {
            return this.createBitmapConfig;
        }

        public int getPaperWidthPixcels()
        {
            // Width uses the horizontal DPI and height the vertical one, so unequal DPIs still
            // give correct pixel sizes.
            return paperSize.getWidthPixcels(dpi.getWidthDpi());
        }

        public int getPaperHeightPixcels()
        {
            return paperSize.getHeightPixcels(dpi.getHeightDpi());
        }
    }

    /**
     * Email header values, each optional; null leaves that header row unfilled. Address arrays are
     * cloned on the way in and on the way out, so a caller's array and the stored one never share
     * slots.
     */
    public static class EmailHeaderParams implements Serializable {

        private String emailSubject;
        private String emailFrom;
        private String emailDateTx;
        private String emailDateRx;
        private String[] emailTo;
        private String[] emailCc;

        private String[] emailBcc;

        public EmailHeaderParams()
        {
        }

        protected boolean canEqual(Object other) {
            return other instanceof EmailHeaderParams;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof EmailHeaderParams)) return false;
            EmailHeaderParams other = (EmailHeaderParams) o;
            if (!other.canEqual((Object)this)) return false;
            final Object this$emailSubject = this.getEmailSubject();
            final Object other$emailSubject = other.getEmailSubject();
            if (this$emailSubject == null ? other$emailSubject != null : !this$emailSubject.equals(other$emailSubject)) return false;
            final Object this$emailFrom = this.getEmailFrom();
            final Object other$emailFrom = other.getEmailFrom();
            if (this$emailFrom == null ? other$emailFrom != null : !this$emailFrom.equals(other$emailFrom)) return false;
            // deepEquals compares array contents, which plain array equals does not.
            if (!Arrays.deepEquals(this.getEmailTo(), other.getEmailTo())) return false;
            if (!Arrays.deepEquals(this.getEmailCc(), other.getEmailCc())) return false;
            if (!Arrays.deepEquals(this.getEmailBcc(), other.getEmailBcc())) return false;
            final Object this$emailDateTx = this.getEmailDateTx();
            final Object other$emailDateTx = other.getEmailDateTx();
            if (this$emailDateTx == null ? other$emailDateTx != null : !this$emailDateTx.equals(other$emailDateTx)) return false;
            final Object this$emailDateRx = this.getEmailDateRx();
            final Object other$emailDateRx = other.getEmailDateRx();
            if (this$emailDateRx == null ? other$emailDateRx != null : !this$emailDateRx.equals(other$emailDateRx)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $emailSubject = this.getEmailSubject();
            result = result * PRIME + ($emailSubject == null ? 43 : $emailSubject.hashCode());
            final Object $emailFrom = this.getEmailFrom();
            result = result * PRIME + ($emailFrom == null ? 43 : $emailFrom.hashCode());
            // deepHashCode hashes array contents in the same way, and a null array counts as 0.
            result = result * PRIME + Arrays.deepHashCode(this.getEmailTo());
            result = result * PRIME + Arrays.deepHashCode(this.getEmailCc());
            result = result * PRIME + Arrays.deepHashCode(this.getEmailBcc());
            final Object $emailDateTx = this.getEmailDateTx();
            result = result * PRIME + ($emailDateTx == null ? 43 : $emailDateTx.hashCode());
            final Object $emailDateRx = this.getEmailDateRx();
            result = result * PRIME + ($emailDateRx == null ? 43 : $emailDateRx.hashCode());
            return result;
        }

        public String getEmailSubject() {
            return this.emailSubject;
        }

        public EmailHeaderParams setEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        public String getEmailFrom() {
            return this.emailFrom;
        }

        public EmailHeaderParams setEmailFrom(String emailFrom) {
            this.emailFrom = emailFrom;
            return this;
        }

        public String getEmailDateTx() {
            return this.emailDateTx;
        }

        public EmailHeaderParams setEmailDateTx(String emailDateTx) {
            this.emailDateTx = emailDateTx;
            return this;
        }

        public String getEmailDateRx() {
            return this.emailDateRx;
        }

        public EmailHeaderParams setEmailDateRx(String emailDateRx) {
            this.emailDateRx = emailDateRx;
            return this;
        }

        public EmailHeaderParams setEmailTo(String[] emailTo) {
            this.emailTo = (emailTo != null) ? emailTo.clone() : null;
            return this;
        }

        public EmailHeaderParams setEmailCc(String[] emailCc) {
            this.emailCc = (emailCc != null) ? emailCc.clone() : null;
            return this;
        }

        public EmailHeaderParams setEmailBcc(String[] emailBcc) {
            this.emailBcc = (emailBcc != null) ? emailBcc.clone() : null;
            return this;
        }

        public String[] getEmailTo() {
            return (this.emailTo != null) ? this.emailTo.clone() : null;
        }

        public String[] getEmailCc() {
            return (this.emailCc != null) ? this.emailCc.clone() : null;
        }

        public String[] getEmailBcc() {
            return (this.emailBcc != null) ? this.emailBcc.clone() : null;
        }

        @NonNull
        public static EmailHeaderParams fromBundle(@NonNull final Bundle bundle)
        {
            EmailHeaderParams params = new EmailHeaderParams();
            // Subject and address lists come from the standard Intent extras, while the sender and
            // both dates use app-specific keys; a key absent from the bundle gives null.
            params.setEmailSubject  (bundle.getString(Intent.EXTRA_SUBJECT))
            .setEmailFrom     (bundle.getString("com.obvovan.mfc.brprint.intent.extra.FROM"))
            .setEmailTo       (bundle.getStringArray(Intent.EXTRA_EMAIL))
            .setEmailCc       (bundle.getStringArray(Intent.EXTRA_CC))
            .setEmailBcc      (bundle.getStringArray(Intent.EXTRA_BCC))
            .setEmailDateTx   (bundle.getString("com.obvovan.mfc.brprint.intent.extra.DATE_TX"))
            .setEmailDateRx   (bundle.getString("com.obvovan.mfc.brprint.intent.extra.DATE_RX"));
            return params;
        }

        @NonNull
        public static EmailHeaderParams fromIntent(@NonNull Intent intent)
        {
            // getExtras returns null for an intent without extras, so the result is checked before
            // fromBundle reads it.
            return EmailHeaderParams.fromBundle(
              Preconditions.checkNotNull(intent.getExtras(), "bundle not found")
            );
        }
    }

    private boolean isPresetLayoutParams(int value)
    {
        // True only for the two layout flags that updateLayout must not scale.
        if (value == ViewGroup.LayoutParams.MATCH_PARENT) { return true; }
        if (value == ViewGroup.LayoutParams.WRAP_CONTENT) { return true; }
        return false;
    }
}

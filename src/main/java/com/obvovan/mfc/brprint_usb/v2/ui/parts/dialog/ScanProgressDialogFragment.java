/*
 * Adds a page count to the progress dialog and shows it as the progress number text. The
 * fragment's createDialog supplies ScanProgressDialog, which applies the usual keys and then the
 * page count from the same bundle. setPagesReaded on the fragment forwards to the live dialog.
 * Builder seeds a starting page count in the arguments, and the dialog's saved state carries the
 * current count.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;

public class ScanProgressDialogFragment extends ProgressDialogFragment {

    /**
     * Used both in the arguments bundle, written by Builder, and in the dialog's own saved-state
     * bundle.
     */
    private static final String SAVEKEY_PARES_READED = "SAVEKEY_PARES_READED." + ScanProgressDialog.class.getName();

    public ScanProgressDialogFragment() {
    }

    /**
     * Does nothing when no dialog exists yet, after onDestroy, or when the dialog is another type.
     */
    public void setPagesReaded(int page) {
        ProgressDialog dialog = getDialog();
        if (!(dialog instanceof ScanProgressDialog)) return;

        ((ScanProgressDialog) dialog).setPagesReaded(page);
    }

    public static class ScanProgressDialog extends MyProgressDialog {

        private int pagesReaded = 1;
        private final Context ctx;

        /**
         * The super constructor already calls the overridden commitArguments before ctx is
         * assigned, so code on that path uses getContext() instead of this field.
         */
        public ScanProgressDialog(Context context, Bundle args) {
            super(context, args);
            this.ctx = context;
        }

        @Override
        public MyProgressDialog commitArguments(Context ctx, Bundle args) {
            // The page text is applied after the super call, so it replaces any number format
            // replayed from the bundle.
            super.commitArguments(ctx, args);
            setPagesReaded(args);
            return this;
        }

        /**
         * Chooses the first string resource only for exactly one page and the second for every
         * other count, then formats it with the count. For example, 3 uses the second string with
         * 3 filled in. setProgressNumberFormat also stores the result in args.
         */
        public void setPagesReaded(int page) {
            this.pagesReaded = page;
            Context ctx = Preconditions.checkNotNull(super.getContext());

            if (pagesReaded == 1) {
                setProgressNumberFormat(String.format(ctx.getString(R.string.progress_dialog_56), this.pagesReaded));
            } else {
                setProgressNumberFormat(String.format(ctx.getString(R.string.progress_dialog_57), this.pagesReaded));
            }
        }

        public void setPagesReaded(Bundle savedInstanceState) {
            // Falls back to 1 page when the key is absent.
            setPagesReaded(savedInstanceState.getInt(SAVEKEY_PARES_READED, 1));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Bundle onSaveInstanceState() {
            Bundle ret = super.onSaveInstanceState();
            ret.putInt(SAVEKEY_PARES_READED, pagesReaded);
            return ret;
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            // A null bundle leaves the current page count unchanged.
            if (savedInstanceState == null) return;
            super.onRestoreInstanceState(savedInstanceState);
            setPagesReaded(savedInstanceState);
        }

    }

    public static class Builder extends ProgressDialogFragment.Builder {

        public Builder(Context context) {
            super(context);
            // Stores a single space as the number text. For a built dialog, commitArguments then
            // replaces it with the page text.
            setProgressNumberFormat(" ");
        }

        public ScanProgressDialogFragment.Builder setDefaultPageReaded(int page) {
            // Read by commitArguments through setPagesReaded(Bundle) when the dialog is created.
            // It returns this so calls can be chained.
            super.getArgs().putInt(SAVEKEY_PARES_READED, page);
            return this;
        }

        @Override
        public ScanProgressDialogFragment createDialog() {
            ScanProgressDialogFragment ret = new ScanProgressDialogFragment();
            ret.setArguments(getArgs());
            return ret;
        }

    }

    @Override
    protected ProgressDialog createDialog(Context ctx, Bundle args) {
        return new ScanProgressDialog(ctx, args);
    }

}

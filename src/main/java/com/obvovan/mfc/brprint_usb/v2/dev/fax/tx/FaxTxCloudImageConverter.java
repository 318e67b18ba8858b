/*
 * Runs a cloud conversion of one source Uri and saves the returned pages as JPEG cache files in
 * cacheDir through a FileOutputAdapter. On completion it either shows an error dialog or calls the
 * subclass hook setConvertedImageOnView to display the result. Errors are checked in order: a
 * stored throwable is shown first, then a null or empty page list is reported as
 * PageNotFoundException.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.obvovan.mfc.brprint_usb.v2.conv.CapabilityInterface;
import com.obvovan.mfc.brprint_usb.v2.conv.ClientAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConvertJobTicket;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudConverterTaskBase;
import com.obvovan.mfc.brprint_usb.v2.conv.FileOutputAdapter;
import com.obvovan.mfc.brprint_usb.v2.conv.PageNotFoundException;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.DialogFactory;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class FaxTxCloudImageConverter extends CloudConverterTaskBase {

    private final static String TAG = "" + FaxTxCloudImageConverter.class.getSimpleName();

    private final Context context;
    private final FragmentManager fragmentManager;

    /**
     * Registered on the output adapter in the constructor; its update does nothing.
     */
    private final Observer myObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object o) {
        }
    };

    public FaxTxCloudImageConverter(final Context context, final FragmentManager fragmentManager, final File cacheDir, final Uri dataUri, final String mimeType, final CloudConvertJobTicket cloudConvertJobTicket, final ClientAdapter<? extends CapabilityInterface> capability, final ProgressDialogFragment progressDialogFragment) {
        // The adapter starts from an empty Uri list and names output files from a pattern with a
        // three-digit zero-padded field.
        super(context, progressDialogFragment, dataUri, mimeType, cloudConvertJobTicket, new FileOutputAdapter(context, new ArrayList<Uri>(), cacheDir, "download.%03d.jpg.cache"), capability);
        this.context = context;
        this.fragmentManager = fragmentManager;

        super.setFragmentManager(fragmentManager);
        super.getOutputAdapter().addObserver(this.myObserver);
    }

    @Override
    protected void onCancelled(final List<Uri> result) {
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(final List<Uri> result) {
        // The base class runs first, so its own completion work is done before any dialog is
        // shown.
        super.onPostExecute(result);

        final Throwable throwable = getThrowable();
        if(throwable != null){
            DialogFactory.createCloudConvertError(context, throwable).show(fragmentManager, TAG);
            return;
        }

        if (result == null || result.isEmpty()) {
            DialogFactory.createCloudConvertError(context, new PageNotFoundException()).show(fragmentManager, TAG);
            return;
        }

        setConvertedImageOnView();
    }



    /**
     * Called only when the conversion produced at least one page and no error was stored.
     */
    protected abstract void setConvertedImageOnView();

}

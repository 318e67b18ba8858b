/*
 * Runs one cloud conversion in the background behind a progress dialog. doInBackground calls
 * CloudConverter.convert on the source and returns the output adapter's list of produced URIs, or
 * returns null after storing the failure for getThrowable. The task observes the FileOutputAdapter
 * it is given: each notification sets the progress maximum once from the page count, then
 * publishes how many outputs exist so far.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import android.content.Context;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.TheApp;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.ProgressDialogTaskBase;
import com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog.ProgressDialogFragment;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpException;
import org.json.JSONException;

public class CloudConverterTaskBase extends ProgressDialogTaskBase<Void, List<Uri>> implements Observer {
    protected final String TAG = "" + getClass().getSimpleName();

    private final Uri srcUri;
    private final String srcMime;
    private final CloudConvertJobTicket jobTicket;
    private final FileOutputAdapter outputAdapter;
    private final CloudConverter<CapabilityInterface, CloudConvertJobTicket> cloudConverter;
    private ClientAdapter<? extends CapabilityInterface> clientAdapter;

    private Throwable throwable = null;


    public CloudConverterTaskBase(
            Context context,
            ProgressDialogFragment diag,
            Uri srcUri,
            String srcMime,
            CloudConvertJobTicket jobTicket,
            FileOutputAdapter outputAdapter,
            ClientAdapter<? extends CapabilityInterface> clientAdapter) {
        super(diag);
        this.srcUri = srcUri;
        this.srcMime = srcMime;
        this.jobTicket = jobTicket;
        this.cloudConverter = new CloudConverter<>(context, clientAdapter, outputAdapter);
        this.clientAdapter = clientAdapter;
        this.outputAdapter = outputAdapter;
        // Registering here, before any conversion starts, lets notifications raised during convert
        // reach update.
        this.outputAdapter.addObserver(this);
    }

    /**
     * Same as the other constructor, but passes no dialog to the superclass.
     */
    public CloudConverterTaskBase(
            Context context,
            Uri srcUri,
            String srcMime,
            CloudConvertJobTicket jobTicket,
            FileOutputAdapter outputAdapter,
            ClientAdapter<? extends CapabilityInterface> clientAdapter) {
        this.srcUri = srcUri;
        this.srcMime = srcMime;
        this.jobTicket = jobTicket;
        this.cloudConverter = new CloudConverter<>(context, clientAdapter, outputAdapter);
        this.clientAdapter = clientAdapter;
        this.outputAdapter = outputAdapter;
        this.outputAdapter.addObserver(this);
    }

    public FileOutputAdapter getOutputAdapter() {
        return outputAdapter;
    }

    public ClientAdapter<? extends CapabilityInterface> getClientAdapter() {
        return clientAdapter;
    }

    public Uri getSrcUri() {
        return srcUri;
    }

    public String getSrcMime() {
        return srcMime;
    }

    public CloudConvertJobTicket getJobTicket() {
        return jobTicket;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    protected void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    protected List<Uri> doInBackground(Void... params) {
        try {
            cloudConverter.convert(srcUri, srcMime, jobTicket);
            return outputAdapter.getOutList();
        } catch (IOException e) {
            this.throwable = e;
        } catch (HttpException e) {
            this.throwable = e;
        } catch (JSONException e) {
            this.throwable = e;
        } catch (Throwable e) {
            TheApp.failThrowable(TAG, e);
            this.throwable = e;
        }
        return null;
    }

    /**
     * Set by the first notification that has page info, even when the maximum is skipped, so the
     * maximum is set at most once.
     */
    private boolean trueIfSetProgressMax = false;

    @Override
    public void update(Observable observable, Object data) {
        DocumentInfo info = outputAdapter.getDocumentInfo();
        if (!trueIfSetProgressMax && info != null) {
            // info.getPage == Integer.MAX の時、ProgressDialogの性質からsetProgressMaxしない
            if (info.getPages() != Integer.MAX_VALUE) {
                super.setProgressMax(info.getPages());
            }
            trueIfSetProgressMax = true;
        }
        super.publishProgress(outputAdapter.getOutList().size());
    }
}

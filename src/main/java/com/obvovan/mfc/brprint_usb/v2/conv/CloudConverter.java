/*
 * Drives one source file through a cloud conversion as a resumable sequence of steps. convert
 * creates a LocalParams that records progress, then calls doConvert up to 15 times; doConvert
 * skips every step whose result LocalParams already holds, so a retry resumes where the last
 * attempt stopped. A retry happens when a step asks to restart from the file id, or when the
 * server reports that a result is not ready yet, in which case convert sleeps first. onDone runs
 * in a finally block once onStart has returned.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import android.content.Context;
import android.net.Uri;

import com.obvovan.mfc.brprint_usb.generic.Log;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpException;
import org.json.JSONException;

@SuppressWarnings("unused")
public class CloudConverter<CAPABILITY extends CapabilityInterface, JOBTICKET extends CloudConvertJobTicket> {
    private static final String TAG = "" + CloudConverter.class.getSimpleName();
    /**
     * Counts restarts from the file id; this instance field is reset only by the constructor, so
     * its limit of 10 is shared by every convert call on the same instance.
     */
    private int cnt_retry = 0;

    private final Context context;
    private final ClientAdapter<? extends CapabilityInterface> clientAdapter;
    private final OutputAdapter outputAdapter;

    public CloudConverter(Context context, ClientAdapter<? extends CapabilityInterface> clientAdapter, OutputAdapter outputAdapter) {
        this.context = context;
        this.clientAdapter = clientAdapter;
        this.outputAdapter = outputAdapter;
        this.cnt_retry = 0;
    }

    /**
     * Per-call progress: a field still at null or -1 marks a step not yet done, so doConvert
     * repeats only those steps on a retry.
     */
    private static class LocalParams {
        final Uri srcUri;
        final String srcName;
        final String mime;
        final long srcSize;

        int waitTimeSumSec = 0;
        CapabilityInterface caps = null;
        long capMaxValue = -1;
        String fileId = null; // from clientAdapter.cmdGetFileId()
        DocumentInfo documentInfo = null;
        String convertId = null; // from clientAdapter.cmdStartConvert()
        int safetyCnt = 0;
        int pageno = 0;

        LocalParams(Uri srcUri, String mime) {
            /* non null */
            this.srcUri = srcUri;
            this.mime = mime;

            // Only a file URI yields a real name and size; any other scheme gets the name noname
            // and size -1, which passes the size check for any non-negative limit.
            if ("file".equals(srcUri.getScheme())) {
                // use the local path of the file URI, not the URI text
                String path = srcUri.getPath();
                File f = new File(path != null ? path : srcUri.toString());
                this.srcName = "" + f.getName();
                this.srcSize = f.length();
            } else {
                this.srcName = "noname";
                this.srcSize = -1;
            }
        }

        /**
         * Called after each step succeeds; it restarts both convert's 15-attempt count and its
         * 60-second wait budget, so both limits apply per step rather than per call.
         */
        void resetCnt(){
            safetyCnt = 0;
            waitTimeSumSec = 0;
        }
    }

    public void convert(Uri src, String mime, JOBTICKET cjt) throws IOException, HttpException, JSONException {
        final LocalParams lp = new LocalParams(src, mime);

        lp.fileId = cjt.getFileId();

        outputAdapter.onStart();
        try {
            for (lp.safetyCnt = 0; lp.safetyCnt < 15; lp.safetyCnt++) {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("detect isInterrupted=true");
                    }
                    doConvert(lp, cjt);
                    break;
                } catch (CloudConverter.LocalContinueException e) {
                    // Restart requests are retried until cnt_retry reaches 10; the eleventh
                    // propagates to the caller as an IOException.
                    if (cnt_retry >= 10) throw e;
                    cnt_retry ++;
                } catch (CloudClientException e) {
                    // Only a not-yet error is waited on: convert sleeps getLeftTime seconds, at
                    // least 1, and gives up once the summed waits pass 60; for example, waits of
                    // 30 and 30 followed by a third of 5 make 65, which throws without sleeping.
                    if (!e.isErrorNotYet()) throw e;
                    int leftTime = Math.max(e.getLeftTime(), 1);
                    lp.waitTimeSumSec += leftTime;
                    if (lp.waitTimeSumSec > 60) throw e;
                    waitSec(leftTime);
                }
            }
        } finally {
            // Runs on success too, so any conversion id that was obtained is cancelled before
            // onDone.
            if (lp.convertId != null) clientAdapter.cmdCancelProcess(lp.convertId);
            outputAdapter.onDone();
        }
    }

    private void doConvert(final LocalParams lp, JOBTICKET cjt) throws IOException, HttpException, JSONException {
        if (lp.caps == null) {
            lp.caps = clientAdapter.cmdGetCapability();
            lp.resetCnt();
        }

        // FileSizeByteレベルで確認
        if (lp.capMaxValue == -1) {
            // Here -1 means the limit has not been queried yet; Long.MAX_VALUE is the default
            // passed in, and a source larger than the limit fails with OutOfFileSizeException.
            lp.capMaxValue = Preconditions.checkNotNull(lp.caps).getMaxSize(Long.MAX_VALUE, lp.mime);
            if (lp.srcSize > lp.capMaxValue) {
                throw new OutOfFileSizeException().setFileSizeByte(lp.srcSize).setCapsSizeByte(lp.capMaxValue);
            }
            lp.resetCnt();
        }

        if (lp.fileId == null) {
            lp.fileId = clientAdapter.cmdGetFileId();
            // The new id is also stored in the caller's ticket.
            cjt.setFileId(lp.fileId);
            clientAdapter.cmdUpload(lp.fileId, lp.srcUri, lp.srcName, lp.mime);
            lp.resetCnt();
        }

        if (lp.documentInfo == null) {
            try {
                lp.documentInfo = clientAdapter.cmdGetPageCount(Preconditions.checkNotNull(lp.fileId), cjt);
                if (lp.documentInfo == null || lp.documentInfo.getPages() < 1) {
                    throw new PageNotFoundException();
                }
                outputAdapter.onAnalyze(lp.documentInfo);
                // Keeps a conversion id that already exists, otherwise takes the one from the page
                // count result; a non-null id skips cmdStartConvert below.
                lp.convertId = Uty.or(lp.convertId, lp.documentInfo.getConvertId());
                lp.resetCnt();
            } catch (CloudClientException e) {
                // A not-yet error with no server reply clears the file id, so the next attempt
                // gets a new id and uploads again; any other error propagates.
                if (!e.isErrorNotYet()) throw e;
                if (e.getServerResult() != null) throw e;
                lp.fileId = null;
                throw new LocalContinueException(); // 上位でFileId獲得をやり直す
            }
        }

        final DocumentInfo documentInfo = Preconditions.checkNotNull(lp.documentInfo);

        if (lp.convertId == null) {
            lp.convertId = clientAdapter.cmdStartConvert(Preconditions.checkNotNull(lp.fileId), documentInfo.getPages(), cjt);
            lp.resetCnt();
        }

        // Starts at the page last attempted, so a retry after a failed page fetches that page
        // again rather than starting over.
        for (int i = lp.pageno; i < documentInfo.getPages(); i++) {
            if (Thread.currentThread().isInterrupted()) {
                final String errReason = CloudConverter.class.getSimpleName() + " isInterrupted()=true. break.";
                throw new InterruptedIOException(errReason);
            }
            lp.pageno = i;
            try {
                clientAdapter.cmdGetConvertedData(outputAdapter, Preconditions.checkNotNull(lp.convertId), i);
                outputAdapter.onGetConvertedData(true, i);
                lp.resetCnt();
            } catch (EOFException e) {
                outputAdapter.onGetConvertedData(true, -1);
                return;
            } catch (IOException e) {
                outputAdapter.onGetConvertedData(false, i);
                throw e;
            } catch (HttpException e) {
                outputAdapter.onGetConvertedData(false, i);
                throw e;
            } catch (JSONException e) {
                outputAdapter.onGetConvertedData(false, i);
                throw e;
            }
        }
    }

    /**
     * Synchronized because Object.wait needs this object's monitor; an interrupt during the wait
     * becomes an IOException that ends convert.
     */
    private synchronized void waitSec(int sec) throws IOException {
        Log.i(TAG, "waitSec " + sec);
        final long wait_msec = (long) sec * 1000;
        try {
            this.wait(wait_msec);
        } catch (InterruptedException e) {
            throw new IOException("interruputed break");
        }
    }

    private static class LocalContinueException extends IOException {
    }
}

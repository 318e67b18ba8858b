package com.obvovan.mfc.brprint_usb.v2.dev.scan;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obvovan.mfc.brprint_usb.generic.FileUtility;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericScannerAdapter;
import com.obvovan.mfc.brprint_usb.v2.dev.GenericTaskProgressListener;
import com.obvovan.mfc.gcp.descriptor.CDD;
import com.obvovan.mfc.gcp.descriptor.GcpDescHelper;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.scanner.ScanPaperSource;
import com.obvovan.sdk.common.device.scanner.ScanType;
import com.obvovan.sdk.common.socket.scan.ScanImage;
import com.obvovan.sdk.common.socket.scan.ScanState;
import com.obvovan.sdk.scan.ScanJob;
import com.obvovan.sdk.scan.ScanJobController;
import com.obvovan.sdk.scan.ScanParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The implementation of a generic scanner adapter.
 */

public class WifiScannerAdapter implements GenericScannerAdapter {
    private Context context;
    private IConnector connector;
    private volatile ScanJob job = null;
    /**
     * Once cancel() sets this, every later scan on this adapter returns an empty list.
     */
    private volatile boolean isCanceled = false;
    private Job.JobState jobState = null;
    private ScanPaperSource scanPaperSource = ScanPaperSource.AUTO;
    /**
     * Overwritten by each corner callback, so it holds only the most recent page's corners, or
     * null before any.
     */
    private ScanImage.ImageCornerInfo lastCornerInfo;
    /**
     * Set when a page of the running scan could not be copied to the output folder.
     */
    private volatile boolean pageLost = false;

    public IConnector getConnector() {
        return connector;
    }

    public WifiScannerAdapter(final Context context, final IConnector connector) {
        this.context = context;
        this.connector = connector;
    }

    public ScanPaperSource getScanPaperSource() {
        return scanPaperSource;
    }

    public ScanImage.ImageCornerInfo getLastCornerInfo() {
        return lastCornerInfo;
    }

    /**
     * Runs one scan through connector.submit and returns one Uri per page copied. The job status
     * after submit decides the outcome: anything but Success, or a page that could not be copied,
     * throws BrScanException carrying the pages kept.
     */
    @Override
    public List<Uri> scan(SubmitParams params, GenericTaskProgressListener scanListener) throws BrScanException {
        // Uri list for return value.
        final List<Uri> scanResults = new ArrayList<>();
        pageLost = false;
        // A cancelled adapter returns at once without building a job.
        if (isCanceled) {
            return scanResults;
        }
        SubmitParams.FileOutputFormat outputFormat = Preconditions.checkNotNull(params.getFileOutputFormat());

        ScanJobController controller = new ScanJobController(Preconditions.checkNotNull(params.getFileOutputFormat()).getOutputDir()) {
            @Override
            public void onUpdateProcessProgress(int percentage) {
                if (scanListener != null) {
                    scanListener.onProgressChanged(percentage);
                    // a progress below 50 notifies that the next page has started
                    if (percentage > 0 && percentage < 50) {
                        // The value passed is the number of pages saved so far.
                        scanListener.onNextPageStarted(scanResults.size());
                    }
                }
            }

            @Override
            public void onNotifyProcessAlive() {
                if (scanListener != null) {
                    scanListener.onNotifyProcessAlive();
                }
            }

            @Override
            public void onImageReadToFile(String path, int page) {
                // A failed copy gives null: the page is left out of the results but is still
                // reported as completed, and the scan then fails.
                final File file = renameToFile(new File(path), outputFormat, page);
                if (file != null) {
                    scanResults.add(Uri.fromFile(file));
                } else {
                    pageLost = true;
                }
                if (scanListener != null) {
                    scanListener.onPageCompleted();
                }
            }

            @Override
            public void onAllOfPagesCompleted() {
                if (scanListener != null) {
                    scanListener.onAllOfPagesCompleted();
                }
            }

            @Override
            public void onCornerReadToFile(ScanImage.ImageCornerInfo info, int page) {
                Log.d("WiFiScannerAdapter", info.LeftTopX + "," + info.LeftTopY);
                WifiScannerAdapter.this.lastCornerInfo = info;
            }
        };
        ScanParameters parameters = new ScanParameters();
        parameters = GcpDescHelper.setToScanParameters(
                parameters, Preconditions.checkNotNull(Preconditions.checkNotNull(params.getCloudJobTicket()).getScan()),
                Preconditions.checkNotNull(connector));
        // Downgraded to BusinessCard when the device lists no landscape business card size.
        if (parameters.documentSize.equals(MediaSize.BusinessCardLandscape)) {
            parameters = adjustBusinessCardLandscapeOrientation(parameters);
        }
        job = new ScanJob(parameters, context, controller);
        if (isCanceled) {
            return scanResults;
        }
        jobState = Preconditions.checkNotNull(connector).submit(job);
        // Stored after submit so getScanPaperSource() reports this job's source instead of the
        // AUTO default.
        scanPaperSource = job.getScanPaperSource();

        // Duplex size too large: drop the last two scanned image files, and also throw exception.
        ScanState scanState = job.getStatus();
        if (scanState == ScanState.ErrorScanDuplexSizeTooLarge) {
            //here check the scanResults list of file size to avoid IndexOutOfBoundsException.
            int scanResultCount = scanResults.size();
            if (scanResultCount > 2) {
                //here the last two elements should be deleted.
                scanResults.remove(scanResultCount - 1);
                scanResults.remove(scanResultCount - 2);
            } else {
                // With two or fewer files, e.g. exactly 2, every file is dropped.
                scanResults.clear();
            }
        }

        // Also reached after the duplex trimming, so the exception carries the trimmed list.
        if (scanState != ScanState.Success || pageLost) {
            // The scan failed, so throw BrScanException.
            throwBrScanException(scanResults);
        }
        return scanResults;
    }

    /**
     * parameters.documentSize is changed to BusinessCard if documentSize is BusinessCardLandscape
     * and source is not capable of having Landscape information.
     *
     * @param parameters scanParameters
     * @return scanParameters
     */
    ScanParameters adjustBusinessCardLandscapeOrientation(ScanParameters parameters) {
        // Flatbed sizes are checked first and ADF simplex is the fallback. With neither, the
        // parameters pass through unchanged.
        HashMap<ScanType, List<MediaSize>> documentSizes =
                Preconditions.checkNotNull(connector).getDevice().scanner.capabilities.documentSizes;
        List<MediaSize> documentSizeRanges = documentSizes.get(ScanType.FlatbedScan);
        if (documentSizeRanges == null) {
            documentSizeRanges = documentSizes.get(ScanType.ADFSimplexScan);
            if (documentSizeRanges == null) {
                return parameters;
            }
        }

        if (!documentSizeRanges.contains(MediaSize.BusinessCardLandscape)) {
            parameters.documentSize = MediaSize.BusinessCard;
        }
        return parameters;

    }

    @Override
    public void cancel() {
        // Set before cancelling the job, so a scan started later returns at once. With no job yet,
        // only the flag changes.
        isCanceled = true;
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * Writes the page through FileUtility.copyFile to outputDir under format(startNumber + page).
     * E.g. start 10, page 2, scanfile%03d.jpg gives scanfile012.jpg. Returns null on IOException.
     */
    private static File renameToFile(File file, SubmitParams.FileOutputFormat outputFormat, int page) {
        File dest;
        try {
            dest = new File(outputFormat.getOutputDir(),
                    String.format(outputFormat.getFileNameFormat(), outputFormat.getStartNumber() + page));
            FileUtility.copyFile(dest, file);
        } catch (IOException e) {
            com.obvovan.mfc.brprint_usb.generic.Log.e("WifiScannerAdapter#renameToFile", e.getMessage());
            e.printStackTrace();
            return null;
        }
        return dest;
    }

    @Override
    public CDD.ScannerDescriptionSection getScannerDescriptionSection() {
        // Flatbed first, then ADF simplex when no flatbed section exists. The result can still be
        // null.
        CDD.ScannerDescriptionSection section = GcpDescHelper.getScannerDescriptionSection(Preconditions.checkNotNull(connector),
                ScanType.FlatbedScan);
        if (section == null) {
            section = GcpDescHelper.getScannerDescriptionSection(Preconditions.checkNotNull(connector),
                    ScanType.ADFSimplexScan);
        }
        return section;
    }

    @Override
    public CDD.ScannerDescriptionSection getDuplexScannerDescriptionSection() {
        return GcpDescHelper.getScannerDescriptionSection(Preconditions.checkNotNull(connector),
                ScanType.ADFDuplexScan);
    }

    /**
     * the method throw BrScanException
     *
     * @param uriList scanned files attached to the exception
     * @throws BrScanException always
     */
    void throwBrScanException(List<Uri> uriList) throws BrScanException {
        BrScanException brScanException = new BrScanException("ScanException");
        brScanException.setList(uriList);
        // Both values come from an earlier submit, so calling this before any scan fails these
        // null checks.
        brScanException.setJobState(Preconditions.checkNotNull(jobState));
        brScanException.setScanState(Preconditions.checkNotNull(job).getStatus());
        throw brScanException;
    }
}

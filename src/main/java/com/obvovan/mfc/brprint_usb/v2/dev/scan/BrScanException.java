/*
 * Exception for a failed scan that carries the page Uris kept, the final scan status and the job
 * state. Each value is filled by its setter after construction and stays null until set.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.scan;

import android.net.Uri;

import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.socket.scan.ScanState;

import java.util.List;

public class BrScanException extends Exception {
    List<Uri> list;
    ScanState scanState;
    Job.JobState jobState;

    public void setJobState(Job.JobState jobState) {
        this.jobState = jobState;
    }

    public ScanState getScanState() {
        return scanState;
    }

    public void setScanState(ScanState scanState) {
        this.scanState = scanState;
    }

    public List<Uri> getList() {
        return list;
    }

    public void setList(List<Uri> list) {
        this.list = list;
    }

    public BrScanException(String msg) {
        super(msg);
    }
}

package com.obvovan.mfc.firmupdate;

/**
 * Receives the outcome of CheckThread, posted through its Handler: whether the server offers newer
 * firmware and which, or the failure cause.
 */
public interface CheckCallbackIfc {
    void onCheckResultSuccess(boolean hasUpdate, NewVersionInfo newVersionInfo);
    void onCheckResultFailure(CheckException e);
}

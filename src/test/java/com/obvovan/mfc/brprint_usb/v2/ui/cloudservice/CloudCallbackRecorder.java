/*
 * Turns the Evernote service callbacks into [name, value] events on a blocking queue, so a test
 * can call a utility and then wait for the outcome with next(name). next only looks at the head of
 * the queue, so a test must consume events in the order they arrive. standin() starts one
 * CloudStandin lazily, shares it across tests, and reapplies its client settings on every call.
 * find picks an entity from a listing by file name.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice;

import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote.EvernoteServiceCallbackIfc;
import com.evernote.edam.type.Resource;

import standin.cloud.CloudStandin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records every callback as (name, value); next(name) waits for that one, failing on a failure callback. */
final class CloudCallbackRecorder implements EvernoteServiceCallbackIfc {
    /**
     * Static, so every recorder in the JVM shares it; only standin() reads or writes it, under the
     * class lock.
     */
    private static CloudStandin sStandin;
    /**
     * A LinkedBlockingQueue lets callbacks fired on background threads hand their events to the
     * waiting test thread.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    /**
     * One cloud stand-in for all tests of the run, with the settings pointing at it: Google's
     * token client keeps the first base URL it is built with.
     */
    static synchronized CloudStandin standin() throws IOException {
        if (sStandin == null) {
            // The server starts only on the first call; later calls reuse it.
            sStandin = CloudStandin.start(new File("stubs/standin/cloud/data"), 0);
        }
        // Client settings are applied on every call, not only the first, and the server is
        // returned.
        return sStandin.applyClientSettings();
    }

    @SuppressWarnings("unchecked")
    <T> T next(String name) throws InterruptedException {
        // Waits at most 20 seconds, so a callback that never comes fails with an AssertionError
        // naming the expected callback instead of hanging.
        Object[] event = events.poll(20, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no " + name);
        }
        // A different callback at the head fails at once, for example onListingFailed when
        // onListing was awaited. When its value is a Throwable, that value is attached as the
        // cause.
        if (!name.equals(event[0])) {
            throw new AssertionError("expected " + name + ", got " + event[0] + ": " + event[1],
                    event[1] instanceof Throwable ? (Throwable) event[1] : null);
        }
        // Unchecked cast: the caller's type argument must match what was recorded under that name,
        // such as List<Entity> for onListing, or the caller gets a ClassCastException.
        return (T) event[1];
    }

    private void add(String name, Object value) {
        events.add(new Object[]{name, value});
    }

    @Override public void onListing(List<Entity> entities) { add("onListing", entities); }
    @Override public void onListingFailed(Exception e) { add("onListingFailed", e); }
    /**
     * Callbacks without a payload record null as their value.
     */
    @Override public void onDownload() { add("onDownload", null); }
    @Override public void onDownloadFailed(Exception e) { add("onDownloadFailed", e); }
    /**
     * The error code is boxed into an Integer.
     */
    @Override public void onExceptionFailed(int errorCode) { add("onExceptionFailed", errorCode); }
    @Override public void onGetAccountInfo(String accountName) { add("onGetAccountInfo", accountName); }
    @Override public void onGetAccountInfoFailed(Exception e) { add("onGetAccountInfoFailed", e); }
    @Override public void onGetThumbnail(File file) { add("onGetThumbnail", file); }
    @Override public void onGetThumbnailFailed(Exception e) { add("onGetThumbnailFailed", e); }
    @Override public void onSearch(List<Entity> entities) { add("onSearch", entities); }
    @Override public void onSearchFailed(Exception e) { add("onSearchFailed", e); }
    @Override public void onLogout() { add("onLogout", null); }
    @Override public void onListingResources(List<Resource> resources) { add("onListingResources", resources); }
    @Override public void onListingResourcesFailed(Exception e) { add("onListingResourcesFailed", e); }
    /**
     * Only the local file is recorded; fileName is not kept.
     */
    @Override public void onDownloadNoteHasUrl(File localFile, String fileName) { add("onDownloadNoteHasUrl", localFile); }
    @Override public void onDownloadNoteHasUrlFailed(Exception e) { add("onDownloadNoteHasUrlFailed", e); }
    @Override public void onDownloadResource(File file) { add("onDownloadResource", file); }
    @Override public void onDownloadResourceFailed(Exception e) { add("onDownloadResourceFailed", e); }

    /**
     * Matches mFileName exactly, returns the first match, and fails the test when nothing matches.
     */
    static Entity find(List<Entity> entities, String name) {
        for (Entity e : entities) {
            if (name.equals(e.mFileName)) {
                return e;
            }
        }
        throw new AssertionError(name + " not in the listing");
    }
}

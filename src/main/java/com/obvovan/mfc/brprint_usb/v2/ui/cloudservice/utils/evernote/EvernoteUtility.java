/*
 * Connects the cloud storage screens to Evernote: it signs in over OAuth, lists notebooks and
 * notes, searches, and downloads note content, resources and thumbnails. Each result goes to the
 * StorageServiceCallbackIfc or EvernoteServiceCallbackIfc set beforehand. Most remote calls run on
 * the shared ThreadPoolManager executor, and the matching stop method cancels them through their
 * Future; note thumbnails run on a thread of their own. The sign-in answer is kept in private
 * shared preferences, and factory() builds fresh clients from it on every call. Shared state
 * chooses the note store for downloads: a shared-note link set by initServiceClientHasUrl comes
 * first, then a linked notebook recorded by setLinkedNotebookCache, then the own account. The two
 * static maps are filled by listings and read by later calls, so a linked notebook is only
 * recognised after a root listing has put it in sLinkedNotebooks.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.evernote;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrParcelable;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.BrStorageServiceGeneric;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.clients.ClientFactory;
import com.evernote.clients.NoteStoreClient;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.LinkedNotebook;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.userstore.AuthenticationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Evernote through its Thrift API (evernote-api). The root "/" lists the notebooks and the linked
 * (shared) notebooks; a notebook lists its notes in pages of 250. An Entity's path is
 * "guid/name": notebook guid and name for folders, note guid and title for notes (MIME type
 * "evernote/note"). A note is downloaded as its ENML content; its resources are listed and
 * downloaded on their own. Failures reach the callbacks as the Evernote exception itself.
 */
public class EvernoteUtility implements EvernoteServiceIfc {

    /** Evernote's base URL (sign-in and user store); the system property evernote.url replaces it. */
    private static final String SERVICE_URL = "https://www.evernote.com";
    /**
     * Name of the private preferences file that holds token, note_store_url, web_api_url_prefix
     * and user_id; logout clears all of it.
     */
    private static final String PREFS = "evernote_auth";
    /** Parent path of linked notebooks; BrStorageServiceGeneric marks them as shared folders. */
    private static final String SHARED_PARENT = "124ba75593ce4caeabf7fa225860f0e6";
    /**
     * Notes asked for per findNotesMetadata call; listing pages and the search loop both move
     * forward by this many or fewer.
     */
    private static final int PAGE_SIZE = 250;
    /** Key of the last search's total in sTotalCounts. */
    private static final String SEARCH_COUNT_KEY = "search";

    /** Linked notebooks seen in the last root listing, by guid. */
    private static final Map<String, LinkedNotebook> sLinkedNotebooks = new HashMap<>();
    /** Note count of each notebook, from its last listing. */
    private static final Map<String, Integer> sTotalCounts = new HashMap<>();

    /** True when the note being previewed belongs to a linked notebook (see getParcelable). */
    public boolean mIsGetLinkedNotes = false;

    /**
     * Application context when there is one, so the preference lookups don't keep the passed
     * activity alive.
     */
    private final Context mContext;
    /**
     * Each task copies the callback field into a local before it is submitted, so setting a new
     * callback later does not redirect work already queued.
     */
    private StorageServiceCallbackIfc mCallback;
    private EvernoteServiceCallbackIfc mEvernoteCallback;
    /**
     * The linked notebook the current notes belong to. listLinkedNoteResources and
     * initLinkedNoteParcelable replace it, setLinkedNotebookCache fills it, and linkedOrOwn reads
     * it.
     */
    private BrParcelable mParcelable = new BrParcelable();
    /**
     * Client for a shared-note link. urlNoteStore builds it lazily, and initServiceClientHasUrl
     * and resultUrl drop it; downloads use it only while mCurrentUrl is also set.
     */
    private NoteStoreClient mUrlNoteStore = null;
    private String mCurrentUrl = null;
    /**
     * mCurrentFuture is shared by account info, listing, search and download, so starting one
     * overwrites the handle of the previous task, and a stop cancels only the latest.
     */
    private Future<?> mCurrentFuture = null;
    private Future<?> mResourceFuture = null;
    private Future<?> mThumbnailFuture = null;
    private Future<?> mUrlFuture = null;
    /** False while a search still has batches to deliver. */
    private volatile boolean mIsSearchFinished = true;
    /** The thread of the running note thumbnail download; the explorer waits for it before starting another. */
    public Thread mNoteThumbDownloaderThread = null;

    public EvernoteUtility(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setEvernoteCallBack(EvernoteServiceCallbackIfc callback) {
        mEvernoteCallback = callback;
    }

    @Override
    public void setCallback(StorageServiceCallbackIfc callback) {
        mCallback = callback;
    }

    /**
     * Gets an access token from the OAuth endpoint ({evernote.url}/oauth) and keeps it with the
     * note store URL and web API prefix of the answer, then answers the activity's request 14390:
     * RESULT_OK, 2002 when the endpoint could not be reached, RESULT_FIRST_USER when it refused.
     */
    @Override
    public void startAuthentication(final String appKey, final String appSecret, final Activity activity) {
        // One-shot pending result with request code 14390; sending it delivers the code below to
        // the activity's onActivityResult, which is how the sign-in outcome reaches the UI.
        final PendingIntent result = activity.createPendingResult(14390, new Intent(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    // PLAINTEXT OAuth form: the signature is the consumer secret followed by an
                    // encoded '&' (%26) with no token secret after it, the timestamp is in
                    // seconds, and nanoTime serves as the nonce.
                    String body = "oauth_consumer_key=" + appKey + "&oauth_signature=" + appSecret + "%26"
                            + "&oauth_signature_method=PLAINTEXT&oauth_timestamp="
                            + (System.currentTimeMillis() / 1000) + "&oauth_nonce=" + System.nanoTime();
                    HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl() + "/oauth").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // Only HTTP 200 is parsed and saved; any other status gives RESULT_FIRST_USER
                    // and leaves the stored values untouched.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String answer;
                        try (InputStream in = connection.getInputStream()) {
                            answer = new String(readAll(in), StandardCharsets.UTF_8);
                        }
                        EvernoteAuth auth = EvernoteAuth.parseOAuthResponse(EvernoteService.PRODUCTION, answer);
                        // Token, note store URL, web API prefix and user id are saved together, so
                        // factory() and getThumbnail always read values from the same sign-in.
                        saveAuth(auth.getToken(), auth.getNoteStoreUrl(), auth.getWebApiUrlPrefix(), auth.getUserId());
                        code = Activity.RESULT_OK;
                    } else {
                        code = Activity.RESULT_FIRST_USER;
                    }
                } catch (IOException e) {
                    // An IOException (failing to connect, write or read) maps to 2002, and any
                    // other runtime failure maps to RESULT_FIRST_USER.
                    code = 2002;
                } catch (RuntimeException e) {
                    code = Activity.RESULT_FIRST_USER;
                }
                // If the pending result has been cancelled, the code is dropped silently; a token
                // saved above still counts for later isSuccessAuthentication calls.
                try {
                    if (result != null) {
                        result.send(activity, code, null);
                    }
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        });
    }

    @Override
    public boolean isSuccessAuthentication() {
        // Signed in just means a non-empty stored token; whether the token is still valid only
        // shows on the next remote call.
        return !getToken().isEmpty();
    }

    @Override
    public void finishAuthentication() {
    }

    @Override
    public boolean isHasAuthed(String appKey, String appSecret, Activity activity) {
        // Ignores its arguments and gives the same answer as isSuccessAuthentication.
        return !getToken().isEmpty();
    }

    @Override
    public void getAccountInfo() {
        final StorageServiceCallbackIfc callback = mCallback;
        mCurrentFuture = submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // factory() points the user store client at serviceUrl()/edam/user; only the
                    // username is reported.
                    callback.onGetAccountInfo(factory().createUserStoreClient().getUser().getUsername());
                } catch (Exception e) {
                    callback.onGetAccountInfoFailed(e);
                }
            }
        });
    }

    @Override
    public int listDirectory(String folderPath) {
        return listDirectoryByOffset(folderPath, 0);
    }

    /** "/" lists notebooks and linked notebooks; a notebook path lists 250 notes from offset. */
    @Override
    public int listDirectoryByOffset(final String folderPath, final int offset) {
        final StorageServiceCallbackIfc callback = mCallback;
        mCurrentFuture = submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Entity> entities = new ArrayList<>();
                    // Null and "/" both mean the root. Linked notebooks get SHARED_PARENT as their
                    // parent instead of "/", which sets them apart from own notebooks.
                    if (folderPath == null || "/".equals(folderPath)) {
                        NoteStoreClient noteStore = noteStore();
                        for (Notebook notebook : noteStore.listNotebooks()) {
                            entities.add(folder(notebook.getGuid(), notebook.getName(), "/"));
                        }
                        // The map is rebuilt under its lock, so a notebook no longer linked stops
                        // counting as linked. The remote call runs inside the lock, so
                        // noteStoreFor and setLinkedNotebookCache wait for it to end.
                        synchronized (sLinkedNotebooks) {
                            sLinkedNotebooks.clear();
                            for (LinkedNotebook linked : noteStore.listLinkedNotebooks()) {
                                sLinkedNotebooks.put(linked.getGuid(), linked);
                                entities.add(folder(linked.getGuid(), linked.getShareName(), SHARED_PARENT));
                            }
                        }
                    } else {
                        String guid = BrStorageServiceGeneric.getEvernoteGuid(folderPath);
                        NoteFilter filter = new NoteFilter();
                        // A linked notebook's client is already scoped to that notebook, so no
                        // notebook filter is set. For an own notebook, the filter narrows the
                        // account-wide store to the guid taken from the path.
                        NoteStoreClient noteStore = noteStoreFor(guid);
                        if (noteStore == null) {
                            noteStore = noteStore();
                            filter.setNotebookGuid(guid);
                        }
                        // findNotes also stores the notebook's total note count under its guid,
                        // and getTotalCount returns that value.
                        entities.addAll(findNotes(noteStore, filter, offset, guid, folderPath));
                    }
                    // Any exception, including one caused by stopListDirectory's interrupt, goes
                    // to onListingFailed.
                    callback.onListing(entities);
                } catch (Exception e) {
                    callback.onListingFailed(e);
                }
            }
        });
        // Returned before the task has run, so the value says nothing about the listing's outcome.
        return 0;
    }

    @Override
    public int getTotalCount(String folderPath) {
        // Gives 0 for null, and also for a notebook not listed yet, because the map has no entry
        // for it.
        if (folderPath == null) {
            return 0;
        }
        Integer count;
        synchronized (sTotalCounts) {
            count = sTotalCounts.get(BrStorageServiceGeneric.getEvernoteGuid(folderPath));
        }
        return count == null ? 0 : count;
    }

    /** Notes whose text matches key: in the notebook of path, or in all own notebooks for "/". */
    @Override
    public int search(final String path, final String key) {
        final StorageServiceCallbackIfc callback = mCallback;
        mCurrentFuture = submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NoteFilter filter = new NoteFilter();
                    filter.setWords(key);
                    NoteStoreClient noteStore = null;
                    String guid = null;
                    // As in listing, a linked notebook is searched through its own client and an
                    // own notebook through the filter; null or "/" searches the whole own account.
                    if (path != null && !"/".equals(path)) {
                        guid = BrStorageServiceGeneric.getEvernoteGuid(path);
                        noteStore = noteStoreFor(guid);
                        if (noteStore == null) {
                            filter.setNotebookGuid(guid);
                        }
                    }
                    if (noteStore == null) {
                        noteStore = noteStore();
                    }
                    int offset = 0;
                    List<Entity> batch;
                    // Delivers results in batches: each pass fetches up to 250 notes from offset
                    // and stores the total under SEARCH_COUNT_KEY. Example: 600 matches come as
                    // 250, 250 and 100; after the third batch, offset 600 >= 600 ends the loop,
                    // and mIsSearchFinished stays false between batches.
                    do {
                        batch = findNotes(noteStore, filter, offset, SEARCH_COUNT_KEY, path == null ? "/" : path);
                        // After stopSearch interrupts, the batch just fetched is not delivered,
                        // and mIsSearchFinished keeps the value from the previous pass.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        offset += batch.size();
                        synchronized (sTotalCounts) {
                            // The total under SEARCH_COUNT_KEY was just put by findNotes. An empty
                            // batch also ends the loop, so a total that shrinks during paging
                            // cannot keep it running.
                            mIsSearchFinished = batch.isEmpty() || offset >= sTotalCounts.get(SEARCH_COUNT_KEY);
                        }
                        callback.onSearch(batch);
                    } while (!mIsSearchFinished);
                } catch (Exception e) {
                    // Marks the search finished so getIsSearchFinished does not stay false after a
                    // failure.
                    mIsSearchFinished = true;
                    callback.onSearchFailed(e);
                }
            }
        });
        return 0;
    }

    /** Writes the ENML content of the note remotePath (a note guid or "guid/title") to localPath. */
    @Override
    public int download(final String remotePath, final String localPath) {
        final StorageServiceCallbackIfc callback = mCallback;
        mCurrentFuture = submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String guid = BrStorageServiceGeneric.getEvernoteGuid(remotePath);
                    // The shared-link client is used only once urlNoteStore has built it;
                    // otherwise linkedOrOwn picks the linked notebook of mParcelable or the own
                    // account.
                    NoteStoreClient noteStore = mCurrentUrl != null && mUrlNoteStore != null
                            ? mUrlNoteStore : linkedOrOwn();
                    // Fetches only the ENML markup; resources come separately through
                    // listNoteResources and downloadResourceByHash.
                    String content = noteStore.getNoteContent(guid);
                    BrStorageServiceGeneric.writeFileToSD(content.getBytes(StandardCharsets.UTF_8), localPath);
                    callback.onDownload();
                } catch (Exception e) {
                    // Deletes any partial file, so a failed download leaves nothing at localPath.
                    new File(localPath).delete();
                    callback.onDownloadFailed(e);
                }
            }
        });
        return 0;
    }

    /** The note's thumbnail from the web API ({webApiUrlPrefix}thm/note/{guid}.png). */
    @Override
    public int getThumbnail(final String remotePath, final String thumbPath) {
        final StorageServiceCallbackIfc callback = mCallback;
        // Runs on its own thread rather than the executor, so none of the stop methods cancel it.
        mNoteThumbDownloaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String guid = BrStorageServiceGeneric.getEvernoteGuid(remotePath);
                    // The web API prefix saved at sign-in. The URL is that prefix plus
                    // thm/note/{guid}.png, and the token goes in the POST body as auth=token.
                    String prefix = prefs().getString("web_api_url_prefix", "");
                    HttpURLConnection connection = (HttpURLConnection) new URL(prefix + "thm/note/" + guid + ".png").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(("auth=" + getToken()).getBytes(StandardCharsets.UTF_8));
                    }
                    // A non-200 answer becomes an IOException, so it reaches onGetThumbnailFailed
                    // and the thumbnail file is deleted.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("thumbnail: HTTP " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        callback.onGetThumbnail(BrStorageServiceGeneric.writeFileToSD(readAll(in), thumbPath));
                    }
                } catch (Exception e) {
                    new File(thumbPath).delete();
                    callback.onGetThumbnailFailed(e);
                }
            }
        });
        mNoteThumbDownloaderThread.start();
        return 0;
    }

    /** Lists the resources (without data) of an own note. */
    public int listNoteResources(final String noteGuid) {
        mResourceFuture = submit(new Runnable() {
            @Override
            public void run() {
                listResources(noteGuid, null);
            }
        });
        return 0;
    }

    /** Lists the resources of a note of the linked notebook that parcelable names. */
    public int listLinkedNoteResources(final String noteGuid, final BrParcelable parcelable) {
        // A null parcelable keeps the one already held, for example one filled by
        // setLinkedNotebookCache.
        if (parcelable != null) {
            mParcelable = parcelable;
        }
        mResourceFuture = submit(new Runnable() {
            @Override
            public void run() {
                // Reads mParcelable when the task runs, not the argument, so a parcelable set in
                // the meantime is the one used.
                listResources(noteGuid, mParcelable);
            }
        });
        return 0;
    }

    private void listResources(String noteGuid, BrParcelable parcelable) {
        EvernoteServiceCallbackIfc callback = mEvernoteCallback;
        try {
            // Picks the store: the shared-link client first; for a linked note, linkedOrOwn, which
            // still falls back to the own store while mIsGetLinkedNotes is false; for an own note,
            // the own store.
            NoteStoreClient noteStore = mCurrentUrl != null && mUrlNoteStore != null ? mUrlNoteStore
                    : parcelable != null ? linkedOrOwn() : noteStore();
            // Fetches the note without content or resource data, so the listed Resources carry
            // metadata and hashes only; a note without resources is reported as an empty list, not
            // null.
            Note note = noteStore.getNote(noteGuid, false, false, false, false);
            List<Resource> resources = note.getResources();
            callback.onListingResources(resources == null ? new ArrayList<Resource>() : resources);
        } catch (Exception e) {
            callback.onListingResourcesFailed(e);
        }
    }

    /** Writes the data of the note's resource with that body hash to localPath. */
    public int downloadResourceByHash(final String noteGuid, final byte[] hash, final String localPath) {
        final EvernoteServiceCallbackIfc callback = mEvernoteCallback;
        mResourceFuture = submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NoteStoreClient noteStore = mCurrentUrl != null && mUrlNoteStore != null ? mUrlNoteStore : linkedOrOwn();
                    // Only withData is true, so the body holds the resource's bytes; the hash is
                    // the resource's body hash as returned by the listing.
                    Resource resource = noteStore.getResourceByHash(noteGuid, hash, true, false, false);
                    callback.onDownloadResource(BrStorageServiceGeneric.writeFileToSD(resource.getData().getBody(), localPath));
                } catch (Exception e) {
                    new File(localPath).delete();
                    callback.onDownloadResourceFailed(e);
                }
            }
        });
        return 0;
    }

    /** Writes the data of the image resource to pathNoExt + ".png", the file the preview looks for. */
    public int getImageThumbnail(final String resourceGuid, final String pathNoExt) {
        final StorageServiceCallbackIfc callback = mCallback;
        mThumbnailFuture = submit(new Runnable() {
            @Override
            public void run() {
                // The extension is always .png, whatever the resource's MIME type.
                String path = pathNoExt + ".png";
                try {
                    NoteStoreClient noteStore = mCurrentUrl != null && mUrlNoteStore != null ? mUrlNoteStore : linkedOrOwn();
                    Resource resource = noteStore.getResource(resourceGuid, true, false, false, false);
                    callback.onGetThumbnail(BrStorageServiceGeneric.writeFileToSD(resource.getData().getBody(), path));
                } catch (Exception e) {
                    new File(path).delete();
                    callback.onGetThumbnailFailed(e);
                }
            }
        });
        return 0;
    }

    /**
     * For a shared note link ".../shard/{shard}/sh/{noteGuid}/{noteKey}": a note store client of
     * that shard, authenticated to the note.
     */
    public void initServiceClientHasUrl(String url) {
        // Only records the link and drops the client of any earlier link; urlNoteStore builds the
        // new client on first use, on a worker thread.
        mCurrentUrl = url;
        mUrlNoteStore = null;
    }

    /** Downloads the shared note of url into dir as {noteGuid}.txt and reports it with its title. */
    public void downloadNoteHasUrl(final String url, final String dir) {
        initServiceClientHasUrl(url);
        final EvernoteServiceCallbackIfc callback = mEvernoteCallback;
        mUrlFuture = submit(new Runnable() {
            @Override
            public void run() {
                try {
                    NoteStoreClient noteStore = urlNoteStore(url);
                    String guid = BrStorageServiceGeneric.getNoteGuid(url);
                    // Fetches the note with its content, since its ENML is written to the file and
                    // its title is reported.
                    Note note = noteStore.getNote(guid, true, false, false, false);
                    File file = BrStorageServiceGeneric.writeFileToSD(
                            note.getContent().getBytes(StandardCharsets.UTF_8), dir + File.separator + guid + ".txt");
                    callback.onDownloadNoteHasUrl(file, note.getTitle());
                } catch (Exception e) {
                    callback.onDownloadNoteHasUrlFailed(e);
                }
            }
        });
    }

    private NoteStoreClient urlNoteStore(String url) throws Exception {
        // Built once per link and reused until initServiceClientHasUrl or resultUrl clears it.
        if (mUrlNoteStore == null) {
            // Splits the link at /shard/. Example: for X/shard/s1/sh/G/K the shard id is s1, base
            // is X/shard/s1/, and the note store is base + notestore.
            int shard = url.indexOf("/shard/");
            String shardId = url.substring(shard + "/shard/".length()).split("/")[0];
            String base = url.substring(0, shard) + "/shard/" + shardId + "/";
            // The first client, built with no token, only calls authenticateToSharedNote; the
            // token that call returns is the one the second client uses.
            NoteStoreClient anonymous = new ClientFactory(new EvernoteAuth(EvernoteService.PRODUCTION, "",
                    base + "notestore", base, 0)).createNoteStoreClient();
            // Passes the note guid and share key read from the link, together with the signed-in
            // user's own token.
            AuthenticationResult result = anonymous.authenticateToSharedNote(BrStorageServiceGeneric.getNoteGuid(url),
                    BrStorageServiceGeneric.getNoteSharedKey(url), getToken());
            mUrlNoteStore = new ClientFactory(new EvernoteAuth(EvernoteService.PRODUCTION,
                    result.getAuthenticationToken(), base + "notestore", base, 0)).createNoteStoreClient();
        }
        return mUrlNoteStore;
    }

    /** The shared note link the current download came from, or null for an own note. */
    public String getCurrentDownloadNote() {
        return mCurrentUrl;
    }

    /** Back from the preview of a linked note: the next calls use the own account again. */
    public void resultUrl() {
        mCurrentUrl = null;
        mUrlNoteStore = null;
    }

    /** The linked notebook of the current note, for the preview screen. */
    public BrParcelable getParcelable() {
        return mParcelable;
    }

    public void initLinkedNoteParcelable() {
        mParcelable = new BrParcelable();
        // With the flag false, linkedOrOwn goes back to the own account for later resource and
        // download calls.
        mIsGetLinkedNotes = false;
    }

    /** Remembers the linked notebook guid names (if it is one) for the notes opened next. */
    public void setLinkedNotebookCache(String notebookGuid) {
        LinkedNotebook linked;
        synchronized (sLinkedNotebooks) {
            linked = sLinkedNotebooks.get(notebookGuid);
        }
        // Does nothing for an own notebook, so mParcelable and mIsGetLinkedNotes keep whatever
        // they held before.
        if (linked != null) {
            mParcelable.mMap.put("guid", linked.getGuid());
            mParcelable.mMap.put("shareName", linked.getShareName());
            mParcelable.mLinkedNotestoreUrl = linked.getNoteStoreUrl();
            mParcelable.mLinkedNoteShareKey = linked.getShareKey();
            mIsGetLinkedNotes = true;
        }
    }

    @Override
    public void logout(Activity activity) {
        final StorageServiceCallbackIfc callback = mCallback;
        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Clearing the preferences drops the token, so isSuccessAuthentication turns
                // false; no request is sent to Evernote.
                prefs().edit().clear().apply();
                callback.onLogout();
            }
        });
    }

    @Override
    public void stopListDirectory() {
        // stopDownload, stopSearch and stopUpload do the same, because all of these tasks share
        // mCurrentFuture.
        mCurrentFuture = cancel(mCurrentFuture);
    }

    @Override
    public void stopDownload() {
        mCurrentFuture = cancel(mCurrentFuture);
    }

    @Override
    public void stopSearch() {
        mCurrentFuture = cancel(mCurrentFuture);
    }

    @Override
    public void stopUpload() {
        mCurrentFuture = cancel(mCurrentFuture);
    }

    /** True once the last batch of the running search has been delivered. */
    public boolean getIsSearchFinished() {
        return mIsSearchFinished;
    }

    public void stopDownloadResource() {
        mResourceFuture = cancel(mResourceFuture);
    }

    public void stopImageThumbnail() {
        mThumbnailFuture = cancel(mThumbnailFuture);
    }

    public void stopDownloadNoteHasUrl() {
        mUrlFuture = cancel(mUrlFuture);
    }

    private List<Entity> findNotes(NoteStoreClient noteStore, NoteFilter filter, int offset, String countKey,
                                   String parentPath) throws Exception {
        // Sorts by update time so the pages come in a fixed order; the spec asks only for the
        // fields copied into Entity below.
        filter.setOrder(NoteSortOrder.UPDATED.getValue());
        NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
        spec.setIncludeTitle(true);
        spec.setIncludeUpdated(true);
        spec.setIncludeContentLength(true);
        spec.setIncludeNotebookGuid(true);
        NotesMetadataList list = noteStore.findNotesMetadata(filter, offset, PAGE_SIZE, spec);
        // countKey is a notebook guid for listings and SEARCH_COUNT_KEY for searches; each call
        // overwrites the previous total under that key.
        if (countKey != null) {
            synchronized (sTotalCounts) {
                sTotalCounts.put(countKey, list.getTotalNotes());
            }
        }
        List<Entity> entities = new ArrayList<>();
        for (NoteMetadata note : list.getNotes()) {
            Entity entity = new Entity();
            // Same guid/name form as folders, with the title as the name; mModifiedTime is the
            // decimal string of the note's updated timestamp.
            entity.mPath = note.getGuid() + "/" + note.getTitle();
            entity.mFileName = note.getTitle();
            entity.mFileSize = note.getContentLength();
            entity.mModifiedTime = String.valueOf(note.getUpdated());
            entity.mMimeType = "evernote/note";
            entity.mParentFolder = parentPath;
            entity.mIsDir = false;
            entities.add(entity);
        }
        return entities;
    }

    private static Entity folder(String guid, String name, String parent) {
        Entity entity = new Entity();
        entity.mPath = guid + "/" + name;
        entity.mFileName = name;
        entity.mParentFolder = parent;
        entity.mIsDir = true;
        return entity;
    }

    /** The note store of a linked notebook, authenticated to it; null if guid is an own notebook. */
    private NoteStoreClient noteStoreFor(String notebookGuid) throws Exception {
        LinkedNotebook linked;
        synchronized (sLinkedNotebooks) {
            linked = sLinkedNotebooks.get(notebookGuid);
        }
        // Builds a fresh linked client on every call, with nothing cached between calls.
        return linked == null ? null : factory().createLinkedNoteStoreClient(linked).getClient();
    }

    /** The linked notebook's note store when the parcelable names one, else the own one. */
    private NoteStoreClient linkedOrOwn() throws Exception {
        // Uses the linked store only when setLinkedNotebookCache found a linked notebook and a
        // share key was stored; the LinkedNotebook is rebuilt from those two saved fields.
        if (mIsGetLinkedNotes && !"".equals(mParcelable.mLinkedNoteShareKey)) {
            LinkedNotebook linked = new LinkedNotebook();
            linked.setNoteStoreUrl(mParcelable.mLinkedNotestoreUrl);
            linked.setShareKey(mParcelable.mLinkedNoteShareKey);
            return factory().createLinkedNoteStoreClient(linked).getClient();
        }
        return noteStore();
    }

    private NoteStoreClient noteStore() throws Exception {
        return factory().createNoteStoreClient();
    }

    private ClientFactory factory() {
        SharedPreferences prefs = prefs();
        // Reads the auth from preferences on every call, so a new sign-in or a logout takes effect
        // on the next request; the user store URL is overridden to follow serviceUrl().
        EvernoteAuth auth = new EvernoteAuth(EvernoteService.PRODUCTION, getToken(),
                prefs.getString("note_store_url", null), prefs.getString("web_api_url_prefix", null),
                prefs.getInt("user_id", 0)) {
            @Override
            public String getUserStoreUrl() {
                return serviceUrl() + "/edam/user";
            }
        };
        return new ClientFactory(auth);
    }

    private static String serviceUrl() {
        // Only the OAuth request and the user store use this base; note stores use the URL saved
        // at sign-in.
        return System.getProperty("evernote.url", SERVICE_URL);
    }

    private Future<?> submit(Runnable task) {
        // Casts the shared executor to ExecutorService to get a Future, which the stop methods
        // need to cancel the task.
        return ((ExecutorService) ThreadPoolManager.getExecutor()).submit(task);
    }

    private static Future<?> cancel(Future<?> future) {
        if (future != null) {
            // cancel(true) interrupts a running task; returning null lets callers clear their
            // field in the same statement.
            future.cancel(true);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads to the end of the stream in 8 KiB chunks and holds the whole body in memory.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String getToken() {
        String token = prefs().getString("token", "");
        // Never returns null, so callers can call isEmpty on the result directly.
        return token == null ? "" : token;
    }

    private void saveAuth(String token, String noteStoreUrl, String webApiUrlPrefix, int userId) {
        // Writes all four values in one apply, so they are replaced together.
        prefs().edit().putString("token", token).putString("note_store_url", noteStoreUrl)
                .putString("web_api_url_prefix", webApiUrlPrefix).putInt("user_id", userId).apply();
    }
}

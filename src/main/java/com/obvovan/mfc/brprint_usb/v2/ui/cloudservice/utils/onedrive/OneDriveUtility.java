/*
 * Implements the app's storage-service interface for OneDrive, using OkHttp calls to Microsoft
 * Graph run on the shared thread pool. The listing, search, download and thumbnail operations
 * capture the current callback, submit a task and return 0 at once. The task fetches JSON or
 * content, turns items into Entity objects, and reports success or a wrapped failure through the
 * callback. The bearer token lives in SharedPreferences: startAuthentication writes it, each Graph
 * request reads it, and logout blanks it. The stop methods cancel the latest submitted task by
 * interrupting it, and the listing and saving loops check for that interrupt.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.onedrive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.Entity;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceCallbackIfc;
import com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.common.StorageServiceIfc;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OneDrive through the Microsoft Graph REST API. Folders and files are addressed by item ID: an
 * Entity's path is the item's ID, "/" and its name (SearchFiles matches the name at the path's
 * end), its parent folder the parent's ID; "/" is the drive root.
 * Failures reach the callback as an Exception whose cause is the Graph ClientException (or the
 * IOException of the connection).
 */
public class OneDriveUtility implements StorageServiceIfc {

    /** Graph's base URL; the system property onedrive.graph.url replaces it. */
    private static final String GRAPH_URL = "https://graph.microsoft.com/v1.0";
    /** The sign-in token endpoint; the system property onedrive.oauth.url replaces it. */
    private static final String OAUTH_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    /**
     * Space-separated scope list, sent in the token request's form body.
     */
    private static final String SCOPES = "Files.Read User.Read offline_access";
    /**
     * SharedPreferences file holding the single "access_token" key.
     */
    private static final String PREFS = "onedrive_auth";

    private final Context mContext;
    private final String mClientId;
    private final OkHttpClient mHttpClient = new OkHttpClient();
    /**
     * Each operation reads this once before submitting its task, so a later setCallback does not
     * redirect a task already queued.
     */
    private StorageServiceCallbackIfc mCallback;
    /**
     * Future of the last task passed to execute. Each new submission replaces it.
     */
    private Future<?> mCurrentFuture = null;

    public OneDriveUtility(Context context, String clientId) {
        // Keeps the application context when there is one, so the instance does not hold on to the
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mClientId = clientId;
    }

    /**
     * Asks the token endpoint for a token and stores it, then answers the activity's request 100:
     * RESULT_OK, 2002 when the endpoint could not be reached, RESULT_FIRST_USER when it refused.
     */
    @Override
    public void startAuthentication(String appKey, String appSecret, final Activity activity) {
        // The result goes to the activity's onActivityResult under request code 100. It is sent
        // from the pool thread once the token request ends.
        final PendingIntent result = activity.createPendingResult(100, new Intent(),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // OkHttp's execute blocks, so the request runs on the pool rather than the caller's
        // thread.
        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    Request request = new Request.Builder().url(System.getProperty("onedrive.oauth.url", OAUTH_URL)).post(new FormBody.Builder()
                            .add("client_id", mClientId)
                            .add("scope", SCOPES)
                            .add("grant_type", "client_credentials")
                            .build()).build();
                    try (Response response = mHttpClient.newCall(request).execute()) {
                        // The body is parsed before the status is checked. A non-JSON body makes
                        // Gson throw a RuntimeException, which is reported below as
                        // RESULT_FIRST_USER.
                        JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                        if (response.isSuccessful() && body.has("access_token")) {
                            saveAccessToken(body.get("access_token").getAsString());
                            code = Activity.RESULT_OK;
                        } else {
                            code = Activity.RESULT_FIRST_USER;
                        }
                    }
                } catch (IOException e) {
                    // The endpoint could not be reached, or the reply could not be read.
                    code = 2002;
                } catch (RuntimeException e) {
                    code = Activity.RESULT_FIRST_USER;
                }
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
        // getAccessToken never returns null, and logout stores "". An empty string therefore means
        // not signed in.
        return !getAccessToken().isEmpty();
    }

    @Override
    public void finishAuthentication() {
    }

    @Override
    public boolean isHasAuthed(String appKey, String appSecret, Activity activity) {
        // The arguments are not used; only the stored token decides.
        return !getAccessToken().isEmpty();
    }

    @Override
    public void setCallback(StorageServiceCallbackIfc callback) {
        mCallback = callback;
    }

    @Override
    public int listDirectory(final String folderPath) {
        final StorageServiceCallbackIfc callback = mCallback;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: folderPath "01ABC/Photos" lists .../me/drive/items/01ABC/children,
                    // and "/" lists the root's children.
                    callback.onListing(listItems(itemUrl(folderPath) + "/children"));
                } catch (Exception e) {
                    callback.onListingFailed(wrap(e));
                }
            }
        });
        // The 0 only means the task was queued. The listing or the failure arrives later through
        // the callback.
        return 0;
    }

    @Override
    public int search(final String path, final String key) {
        final StorageServiceCallbackIfc callback = mCallback;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Single quotes are doubled so the key stays inside the quoted query, e.g.
                    // Bob's becomes search(q='Bob''s').
                    String query = "/search(q='" + key.replace("'", "''") + "')";
                    callback.onSearch(listItems(itemUrl(path) + query));
                } catch (Exception e) {
                    callback.onSearchFailed(wrap(e));
                }
            }
        });
        return 0;
    }

    @Override
    public int download(final String remotePath, final String localPath) {
        final StorageServiceCallbackIfc callback = mCallback;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    save(itemUrl(remotePath) + "/content", localPath);
                    callback.onDownload();
                } catch (Exception e) {
                    callback.onDownloadFailed(wrap(e));
                }
            }
        });
        return 0;
    }

    @Override
    public int getThumbnail(final String remotePath, final String thumbPath) {
        final StorageServiceCallbackIfc callback = mCallback;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches the medium size of the item's first thumbnail set and hands the
                    // written File to the callback.
                    callback.onGetThumbnail(save(itemUrl(remotePath) + "/thumbnails/0/medium/content", thumbPath));
                } catch (Exception e) {
                    callback.onGetThumbnailFailed(wrap(e));
                }
            }
        });
        return 0;
    }

    @Override
    public void getAccountInfo() {
        final StorageServiceCallbackIfc callback = mCallback;
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject me = getJson(graphUrl() + "/me");
                    // If neither field is present, get returns null and getAsString throws. The
                    // catch below reports that as a failure.
                    String name = me.has("displayName") ? me.get("displayName").getAsString()
                            : me.get("userPrincipalName").getAsString();
                    callback.onGetAccountInfo(name);
                } catch (Exception e) {
                    callback.onGetAccountInfoFailed(wrap(e));
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        final StorageServiceCallbackIfc callback = mCallback;
        // This task is not passed to execute, so the stop methods cannot cancel it.
        ThreadPoolManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                saveAccessToken("");
                callback.onLogout();
            }
        });
    }

    @Override
    public void stopListDirectory() {
        // All four stop methods cancel the same tracked task. stopDownload therefore stops a
        // listing if that was submitted last.
        stopCurrent();
    }

    @Override
    public void stopDownload() {
        stopCurrent();
    }

    @Override
    public void stopSearch() {
        stopCurrent();
    }

    @Override
    public void stopUpload() {
        stopCurrent();
    }

    @Override
    public int getTotalCount(String folderPath) {
        // Makes no request. listItems already follows every page of a listing.
        return 0;
    }

    @Override
    public int listDirectoryByOffset(String folderPath, int offset) {
        return 0;
    }

    private void execute(Runnable task) {
        // submit needs an ExecutorService, so the cast throws ClassCastException if the pool's
        // executor is not one.
        mCurrentFuture = ((ExecutorService) ThreadPoolManager.getExecutor()).submit(task);
    }

    private void stopCurrent() {
        if (mCurrentFuture != null) {
            // A task that has not started never runs. A running one is interrupted, and the
            // interrupt checks in listItems and save turn it into an IOException reported through
            // the failure callback.
            mCurrentFuture.cancel(true);
        }
        mCurrentFuture = null;
    }

    private static String graphUrl() {
        return System.getProperty("onedrive.graph.url", GRAPH_URL);
    }

    /** The drive root for "/" (or an empty path), otherwise the item with the path's ID. */
    private static String itemUrl(String path) {
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return graphUrl() + "/me/drive/root";
        }
        // Only the ID before the first "/" is used, e.g. "01ABC/report.pdf" addresses items/01ABC.
        // A path without "/" is used whole.
        return graphUrl() + "/me/drive/items/" + path.split("/")[0];
    }

    /** All pages of a collection, following @odata.nextLink. */
    private List<Entity> listItems(String url) throws IOException {
        List<Entity> entities = new ArrayList<>();
        String next = url;
        while (next != null) {
            JsonObject page = getJson(next);
            JsonArray items = page.getAsJsonArray("value");
            for (JsonElement item : items) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("interrupted");
                }
                entities.add(createEntity(item.getAsJsonObject()));
            }
            // nextLink is a full URL, so it is fetched as is, with the same bearer header.
            next = page.has("@odata.nextLink") ? page.get("@odata.nextLink").getAsString() : null;
        }
        return entities;
    }

    private static Entity createEntity(JsonObject item) {
        Entity entity = new Entity();
        // Prefixing the ID lets itemUrl recover it from the path. The name after it serves only
        // for display and name matching.
        entity.mPath = item.get("id").getAsString() + "/" + item.get("name").getAsString();
        entity.mFileName = item.get("name").getAsString();
        // Graph marks folders by the presence of a "folder" object.
        entity.mIsDir = item.has("folder");
        if (item.has("parentReference") && item.getAsJsonObject("parentReference").has("id")) {
            entity.mParentFolder = item.getAsJsonObject("parentReference").get("id").getAsString();
        }
        if (item.has("lastModifiedDateTime")) {
            entity.mModifiedTime = item.get("lastModifiedDateTime").getAsString();
        }
        // Folders keep the Entity defaults for size and MIME type.
        if (!entity.mIsDir) {
            entity.mFileSize = item.has("size") ? item.get("size").getAsLong() : 0;
            if (item.has("file") && item.getAsJsonObject("file").has("mimeType")) {
                entity.mMimeType = item.getAsJsonObject("file").get("mimeType").getAsString();
            }
        }
        return entity;
    }

    private Response call(String url) throws IOException {
        HttpUrl httpUrl = HttpUrl.get(url);
        Request request = new Request.Builder().url(httpUrl)
                .header("Authorization", "Bearer " + getAccessToken()).build();
        Response response = mHttpClient.newCall(request).execute();
        // ClientException is unchecked, so it can be thrown here although only IOException is
        // declared. The finally closes the response whether or not reading the error body
        // succeeds.
        if (!response.isSuccessful()) {
            try {
                throw toClientException(response.code(), response.body().string());
            } finally {
                response.close();
            }
        }
        // The caller owns the returned response and must close it.
        return response;
    }

    private JsonObject getJson(String url) throws IOException {
        try (Response response = call(url)) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Writes the body of url into a new file at path; a partial file is deleted. */
    private File save(String url, String path) throws IOException {
        File file = new File(path);
        // try-with-resources closes the output, input and response before the catch runs, so the
        // file is already closed when it is deleted.
        try (Response response = call(url);
             InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked once per 8 KiB read, so a cancel stops the copy between chunks.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("interrupted");
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Graph's error body {"error":{"code":..., "message":...}} as a ClientException; a 401 whose
     * code is not one of GraphErrorCodes (e.g. an expired token) counts as Unauthenticated.
     */
    private static ClientException toClientException(int status, String body) {
        String code = null;
        String message = "HTTP " + status;
        // Any parse problem leaves code null and the message "HTTP <status>", e.g. "HTTP 503".
        // This covers a non-JSON body, a missing error object, or a missing code.
        try {
            JsonObject error = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("error");
            code = error.get("code").getAsString();
            message = error.has("message") ? error.get("message").getAsString() : message;
        } catch (RuntimeException ignored) {
        }
        GraphErrorCodes errorCode = GraphErrorCodes.fromServiceCode(code);
        if (errorCode == GraphErrorCodes.GeneralException && status == 401) {
            errorCode = GraphErrorCodes.Unauthenticated;
        }
        return new ClientException(message, null, errorCode);
    }

    private static Exception wrap(Exception e) {
        // Example: a ClientException from a failed request reaches the callback as an Exception
        // with the same message, and the ClientException is its getCause().
        return new Exception(e.getMessage(), e);
    }

    private String getAccessToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("access_token", "");
        // Guards a stored null, so callers can call isEmpty without a null check.
        return token == null ? "" : token;
    }

    private void saveAccessToken(String token) {
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate getAccessToken already sees the new value.
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", token).apply();
    }
}

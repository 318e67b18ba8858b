/*
 * Posts requests through one pooled Apache HTTP client and turns each reply into either a JSON
 * object or bytes copied into a caller's stream. A request goes from executeGetJson or
 * executeGetStream to execute, which retries, and then to doExecute, which adds the optional
 * User-Agent and Accept-Language headers and accepts only status 200. The reply is then handled by
 * its Content-Type. JSON is decoded with charset and gzip handling and read fully into memory,
 * octet-stream is copied in 4 KB chunks, and anything else is drained and rejected. Static helpers
 * build the header values from the platform release, the app version and the default locale.
 */
package com.obvovan.mfc.brprint_usb.v2.conv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudHttpClient {
    private String uaString;
    private String alString;
    private DefaultHttpClient client;
    /**
     * Total attempts per request, not extra retries: with 3, a request is sent at most three
     * times.
     */
    private int reteryMax = 3;

    /**
     * Holds each post while executeGetJson or executeGetStream works on it; their finally blocks
     * remove it again whether the call returns or throws.
     */
    private final Set<HttpPost> executeSet = new HashSet<>();

    /**
     * Builds the pooled client at once, since client is still null when getHttpClient runs here.
     */
    public CloudHttpClient(HttpClient dummyHttpClient) {
        uaString = null;
        alString = null;
        setClient(getHttpClient());
    }

    public void setUaString(String uaString) {
        this.uaString = uaString;
    }

    public String getUaString() {
        return uaString;
    }

    public void setAlString(String alString) {
        this.alString = alString;
    }

    public String getAlString() {
        return alString;
    }

    private synchronized void setClient(DefaultHttpClient client) {
        this.client = client;
    }

    private synchronized DefaultHttpClient getClient() {
        return client;
    }

    /**
     * Returns the stored client if there is one, so repeated calls share one connection pool;
     * otherwise builds a client whose thread-safe connection manager lets concurrent requests
     * share it. The connect timeout is 8 s and the socket read timeout is 30 s.
     */
    private synchronized DefaultHttpClient getHttpClient() {
        if (client != null) {
            return client;
        }

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        return new DefaultHttpClient(connectionManager, httpParams);
    }

    private HttpEntity doExecute(HttpPost post, String operation) throws IOException, HttpException {
        // The constructor has already stored a client, so this normally stores the same instance
        // again.
        setClient(getHttpClient());

        // setHeader replaces any earlier value, so a retry of the same post does not stack
        // duplicate headers; null or empty values leave the post unchanged.
        if (uaString != null && !uaString.isEmpty()) {
            post.setHeader("User-Agent", uaString);
        }
        if (alString != null && !alString.isEmpty()) {
            post.setHeader("Accept-Language", alString);
        }

        HttpResponse response = getClient().execute(post);
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();
        // Only 200 counts as success; any other code, including other 2xx codes such as 204,
        // becomes an HttpStatusException.
        switch (statusCode) {
        case 200:
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new HttpException("no entity");
            }
            // On success the caller owns the entity and has to read or consume its content.
            return entity;
        default:
            HttpEntity errorEntity = response.getEntity();
            if (errorEntity != null) {
                // Draining the body releases the pooled connection before throwing.
                errorEntity.consumeContent();
            }
            throw new HttpStatusException(operation)
                    .setStatusCode(statusCode);
        }
    }

    /**
     * Retries on IOException and HttpException alike, and HttpStatusException is an HttpException,
     * so a non-200 reply is sent again too. With reteryMax 3, attempts 1 and 2 fail and loop, and
     * attempt 3 fails with count 3 and rethrows that last exception. Other exceptions leave at
     * once, and attempts follow each other with no delay.
     */
    private HttpEntity execute(HttpPost post, String operation) throws IOException, HttpException {
        int count = 1;
        while (true) {
            try {
                return doExecute(post, operation);
            } catch (IOException e) {
                if (count >= reteryMax) {
                    throw e;
                }
            } catch (HttpException e) {
                if (count >= reteryMax) {
                    throw e;
                }
            }
            ++count;
        }
    }

    /**
     * Unlike getHeaderString, an empty header value is returned as is rather than replaced by the
     * default.
     */
    private String notNull(Header header, String defValue) {
        if (header == null) {
            return defValue;
        }
        String value = header.getValue();
        if (value == null) {
            return defValue;
        }
        return value;
    }

    public JSONObject executeGetJson(HttpPost post, String operation) throws IOException, HttpException, JSONException {
        try {
            executeSet.add(post);
            HttpEntity entity = execute(post, operation);
            // Lowercased with a fixed locale so "Application/JSON; charset=UTF-8" still matches; a
            // missing header yields "" and fails. A wrong type is not retried, because it is
            // checked only after execute returns.
            String ret = notNull(entity.getContentType(), "").toLowerCase(Locale.ENGLISH);
            if (!ret.contains("application/json")) {
                entity.consumeContent();
                throw new HttpException("wrong content type " + ret);
            }
            return getJsonObject(entity);
        } finally {
            executeSet.remove(post);
        }
    }

    private JSONObject getJsonObject(HttpEntity entity) throws IOException, HttpException, JSONException {
        // The charset comes from the Content-Type parameter, with UTF-8 as the fallback.
        String encoding = EntityUtils.getContentCharSet(entity);
        if (encoding == null) {
            encoding = "utf-8";
        }
        String contentEncoding = getHeaderString(entity.getContentEncoding(), "").toLowerCase(Locale.ENGLISH);
        try (InputStream inputStream = Preconditions.checkNotNull(entity.getContent())) {
            // Only gzip is decoded, found by substring in Content-Encoding; any other encoding is
            // read raw.
            InputStream replyStream = contentEncoding.contains("gzip") ? new GZIPInputStream(inputStream) : inputStream;
            // Closing the reader also closes the wrapped streams; the outer try still closes the
            // raw stream if building the wrapper throws.
            try (Reader replyReader = new InputStreamReader(replyStream, encoding)) {
                StringBuffer buffer = new StringBuffer();
                // The whole body is buffered as text before parsing, so a large reply is held in
                // memory in full.
                return new JSONObject(copy(buffer, replyReader).toString());
            }
        }
    }

    public OutputStream executeGetStream(OutputStream buffer, HttpPost post, String operation) throws IOException, HttpException, JSONException {
        try {
            executeSet.add(post);
            HttpEntity entity = execute(post, operation);

            String ret = notNull(entity.getContentType(), "").toLowerCase(Locale.ENGLISH);
            // A JSON reply here is parsed and thrown inside a CloudClientException as the server
            // result instead of being returned as data. JSON is tested first, so a type that names
            // both JSON and octet-stream takes this branch.
            if (ret.contains("application/json")) {
                JSONObject jsonObject = getJsonObject(entity);
                throw new CloudClientException("get stream error")
                        .setServerResult(jsonObject);
            } else if (ret.contains("application/octet-stream")) {
                try (InputStream inputStream = Preconditions.checkNotNull(entity.getContent())) {
                    // Bytes are appended to the caller's stream, which is returned neither flushed
                    // nor closed.
                    return copy(buffer, inputStream);
                }
            } else {
                entity.consumeContent();
                throw new HttpException("unknown content type " + ret);
            }

        } finally {
            executeSet.remove(post);
        }
    }

    /**
     * Reads 4096 bytes at a time until end of stream. The interrupt flag is checked before each
     * read, not during it, so a read that blocks is not cut short by this check. Once the flag is
     * seen, IOException is thrown and the flag stays set.
     */
    private OutputStream copy(OutputStream buffer, InputStream from) throws IOException {
        byte[] tmp = new byte[4096];
        while (!Thread.currentThread().isInterrupted()) {
            int len = from.read(tmp);
            if (len < 0) {
                return buffer;
            }
            buffer.write(tmp, 0, len);
        }
        throw new IOException(CloudHttpClient.class.getSimpleName()
            + ": isInterrupted=true detected1.");
    }

    /**
     * Same loop as the byte copy, for characters.
     */
    private StringBuffer copy(StringBuffer buffer, Reader from) throws IOException {
        char[] tmp = new char[4096];
        while (!Thread.currentThread().isInterrupted()) {
            int len = from.read(tmp);
            if (len < 0) {
                return buffer;
            }
            buffer.append(tmp, 0, len);
        }
        throw new IOException(CloudHttpClient.class.getSimpleName()
            + ": isInterrupted=true detected2.");
    }

    /**
     * A missing header, a null value and an empty value all give defaultValue.
     */
    private String getHeaderString(Header header, String defaultValue) {
        if (header == null) {
            return defaultValue;
        }
        String value = header.getValue();
        if (value == null || value.length() < 1) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Carries the Android release and the app's version name, or "N/A" when the package info can't
     * be read.
     */
    public static String formatUaString(Context context) {
        PackageInfo packageInfo = getMyPackageInfo(context);
        return String.format("Protocol/1.0 Vendor/BIL Device/android(%s) Application/iPS(%s)",
                Build.VERSION.RELEASE,
                (packageInfo != null) ? packageInfo.versionName : "N/A");
    }

    public static String formatAlString() {
        // Turns the underscore form of Locale.toString into hyphens, e.g. en_US becomes en-US.
        return Locale.getDefault().toString().replace('_', '-');
    }

    /**
     * Returns null instead of throwing when the package manager or package name is missing or the
     * package is not found; flag 0 asks for no extra details.
     */
    public static PackageInfo getMyPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (packageManager == null || packageName == null) {
            return null;
        }
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

}

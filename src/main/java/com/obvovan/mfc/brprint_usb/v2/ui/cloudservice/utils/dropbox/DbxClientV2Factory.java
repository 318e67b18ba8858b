/*
 * Holds one process-wide Dropbox client, built on demand from an access token. init creates it
 * only while none exists, and getDbxClientV2 returns it or throws. clearDbxClientV2 drops it so
 * that a later init can build a new one, possibly with a different token.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class DbxClientV2Factory {

    private static DbxClientV2 sDbxClientV2;

    public static void init(String accessToken) {
        // A later call with another token keeps the existing client until clearDbxClientV2 resets
        // the field.
        if (sDbxClientV2 == null) {
            String userAgent = "com.obvovan.mfc.brprint";
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(userAgent)
                    .withHttpRequestor(new OkHttp3Requestor(withBaseUrl(OkHttp3Requestor.defaultOkHttpClient())))
                    .build();
            sDbxClientV2 = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /** With the system property dropbox.url set, every request goes to that base URL instead. */
    private static OkHttpClient withBaseUrl(OkHttpClient client) {
        final String url = System.getProperty("dropbox.url");
        // Only the request's encoded path is resolved against the configured URL, so the scheme
        // and host come from the property while the path is kept.
        return url == null ? client : client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(HttpUrl.get(url).resolve(chain.request().url().encodedPath())).build())).build();
    }

    public static DbxClientV2 getDbxClientV2() {
        // Throws until init has run, and again after clearDbxClientV2.
        if (sDbxClientV2 == null) {
            throw new IllegalStateException("Client is null");
        }
        return sDbxClientV2;
    }
    public static void clearDbxClientV2() { sDbxClientV2 = null;
    }
}

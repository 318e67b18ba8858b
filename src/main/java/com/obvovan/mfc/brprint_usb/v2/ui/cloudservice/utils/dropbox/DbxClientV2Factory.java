package com.obvovan.mfc.brprint_usb.v2.ui.cloudservice.utils.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DbxClientV2Factory {

    private static DbxClientV2 sDbxClientV2;

    public static void init(String accessToken) {
        if (sDbxClientV2 == null) {
            String userAgent = "com.obvovan.mfc.brprint";
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(userAgent)
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            String host = System.getProperty("dropbox.host");
            sDbxClientV2 = host == null ? new DbxClientV2(requestConfig, accessToken)
                    : new DbxClientV2(requestConfig, accessToken, new DbxHost(host, host, host, host));
        }
    }

    public static DbxClientV2 getDbxClientV2() {
        if (sDbxClientV2 == null) {
            throw new IllegalStateException("Client is null");
        }
        return sDbxClientV2;
    }
    public static void clearDbxClientV2() { sDbxClientV2 = null;
    }
}

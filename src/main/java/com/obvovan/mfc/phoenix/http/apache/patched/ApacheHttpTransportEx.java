/*
 * Bridges google-http-client's low-level request and response API to an Apache HttpClient.
 * buildRequest wraps the method name and URL in a Method, Request puts headers, timeouts and the
 * streaming body on it, and execute hands it to the shared client. Response then reads the status,
 * headers and body from the Apache response. Each Request and its Response share the same Method
 * object, which disconnect aborts, and the transport closes the client on shutdown when it is
 * Closeable.
 */
package com.obvovan.mfc.phoenix.http.apache.patched;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.AbstractHttpEntity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * google-http-client transport over an Apache HttpClient 4.5 (google's ApacheHttpTransport is
 * final and built for the older client API). Every method is sent as is, with or without a body.
 */
public class ApacheHttpTransportEx extends HttpTransport {

    /**
     * Shared by every request this transport builds; it is closed only through shutdown.
     */
    private final HttpClient httpClient;

    public ApacheHttpTransportEx(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public static PhoenixDefaultHttpClient newDefaultHttpClientForPhoenix() {
        return PhoenixDefaultHttpClient.newDefaultHttpClientForPhoenix();
    }

    @Override
    public boolean supportsMethod(String method) {
        // Any method name is accepted because Method reports whatever string it was built with.
        return true;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
        // URI.create throws IllegalArgumentException on a malformed URL, not IOException.
        return new Request(httpClient, new Method(method, URI.create(url)));
    }

    @Override
    public void shutdown() throws IOException {
        // A client that is not Closeable is left as is, so shutdown then does nothing.
        if (httpClient instanceof Closeable) {
            ((Closeable) httpClient).close();
        }
    }

    /** Any method name; the body goes out when the request has one. */
    private static final class Method extends HttpEntityEnclosingRequestBase {
        private final String method;

        Method(String method, URI uri) {
            this.method = method;
            setURI(uri);
        }

        @Override
        public String getMethod() {
            return method;
        }
    }

    private static final class Request extends LowLevelHttpRequest {
        private final HttpClient client;
        private final Method request;

        Request(HttpClient client, Method request) {
            this.client = client;
            this.request = request;
        }

        @Override
        public void addHeader(String name, String value) {
            request.addHeader(name, value);
        }

        @Override
        public void setTimeout(int connectTimeout, int readTimeout) {
            // The connect timeout also bounds the wait for a pooled connection, and the read
            // timeout becomes the socket timeout.
            request.setConfig(RequestConfig.custom()
                    .setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connectTimeout)
                    .setSocketTimeout(readTimeout)
                    .build());
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {
            // Requests without content get no entity, so methods such as GET go out with no body.
            final StreamingContent content = getStreamingContent();
            if (content != null) {
                AbstractHttpEntity entity = new AbstractHttpEntity() {
                    @Override
                    public boolean isRepeatable() {
                        // Not repeatable, because the streaming content is written only once and
                        // HttpClient therefore must not resend it by itself.
                        return false;
                    }

                    @Override
                    public long getContentLength() {
                        // Passes on google-http-client's length, which may be -1 when the length
                        // is unknown.
                        return Request.this.getContentLength();
                    }

                    @Override
                    public InputStream getContent() {
                        // HttpClient sends the body through writeTo, so the content is never
                        // pulled as a stream here.
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void writeTo(OutputStream out) throws IOException {
                        content.writeTo(out);
                        out.flush();
                    }

                    @Override
                    public boolean isStreaming() {
                        return true;
                    }
                };
                // Type and encoding come from the google-http-client request, so they must be set
                // there before execute.
                entity.setContentType(getContentType());
                entity.setContentEncoding(getContentEncoding());
                request.setEntity(entity);
            }
            // The same Method object goes into the Response, so disconnect can abort this
            // exchange.
            return new Response(request, client.execute(request));
        }
    }

    private static final class Response extends LowLevelHttpResponse {
        private final Method request;
        private final HttpResponse response;
        private final Header[] headers;

        Response(Method request, HttpResponse response) {
            this.request = request;
            this.response = response;
            // Headers are taken once here, so the count and the index getters always see the same
            // array; valid indexes run from 0 to the count minus one.
            this.headers = response.getAllHeaders();
        }

        @Override
        public InputStream getContent() throws IOException {
            HttpEntity entity = response.getEntity();
            // Returns null rather than throwing when the response has no body, for example a 204
            // reply.
            return entity == null ? null : entity.getContent();
        }

        @Override
        public String getContentEncoding() {
            HttpEntity entity = response.getEntity();
            Header header = entity == null ? null : entity.getContentEncoding();
            return header == null ? null : header.getValue();
        }

        @Override
        public long getContentLength() {
            HttpEntity entity = response.getEntity();
            // Returns -1 both when there is no entity and when the entity does not know its
            // length.
            return entity == null ? -1 : entity.getContentLength();
        }

        @Override
        public String getContentType() {
            HttpEntity entity = response.getEntity();
            Header header = entity == null ? null : entity.getContentType();
            return header == null ? null : header.getValue();
        }

        @Override
        public String getStatusLine() {
            return response.getStatusLine().toString();
        }

        @Override
        public int getStatusCode() {
            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String getReasonPhrase() {
            return response.getStatusLine().getReasonPhrase();
        }

        @Override
        public int getHeaderCount() {
            return headers.length;
        }

        @Override
        public String getHeaderName(int index) {
            return headers[index].getName();
        }

        @Override
        public String getHeaderValue(int index) {
            return headers[index].getValue();
        }

        /** Closes the connection; google-http-client has already read or skipped the body. */
        @Override
        public void disconnect() {
            // Aborting works whether or not the body stream was ever opened.
            request.abort();
        }
    }
}

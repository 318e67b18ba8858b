package com.obvovan.mfc.phoenix.http.apache.patched;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The Apache HTTP client the device controls send through.
 * <ul>
 * <li>https accepts the device's own (self-signed) certificate; the device is addressed by its IP
 * address, so the host name is not checked. (httpclient's SSLConnectionSocketFactory is not used:
 * Android's own org.apache.http.conn.ssl classes shadow the ones it needs.)</li>
 * <li>No retries, redirects or authentication here: google-http-client's HttpRequest does them
 * (the digest answer is AuthDigestResponseHandler's).</li>
 * <li>gzip and deflate replies are decoded here (the requests offer both).</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
public class PhoenixDefaultHttpClient extends CloseableHttpClient {

    private final CloseableHttpClient client;

    PhoenixDefaultHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    public static PhoenixDefaultHttpClient newDefaultHttpClientForPhoenix() {
        SSLContext sslContext;
        try {
            sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no TLS context", e);
        }
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory(sslContext.getSocketFactory()))
                .build();
        return new PhoenixDefaultHttpClient(HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry))
                .disableAutomaticRetries()
                .disableRedirectHandling()
                .disableAuthCaching()
                .useSystemProperties()
                .build());
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    /** TLS over a plain socket, with the trust of the given factory and no host name check. */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory factory;

        TlsSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            ssl.startHandshake();
            return ssl;
        }
    }
}

/*
 * Client for a device's Phoenix HTTP interface: it reads capabilities, reads and updates the
 * received-fax list, downloads fax images and reads phone books. Each operation builds a fresh URL
 * under the configured node name and sends it through one of four request factories, each tied to
 * the XML namespace of the reply it parses. The public fax and phone-book methods call
 * dispatchWhenFetchIntervalComming first and only then take this object's lock in a synchronized
 * worker method. Every worker adds session_id from getSessionIdOrException to its query and
 * releases the response in a finally block. Capabilities are cached in mCap until invalidated or
 * fetched again.
 */
package com.obvovan.mfc.phoenix;

import com.obvovan.mfc.phoenix.capabilities.Capabilities;
import com.obvovan.mfc.phoenix.capabilities.model.MfpCapabilities;
import com.obvovan.mfc.phoenix.fax.FaxEntry;
import com.obvovan.mfc.phoenix.fax.FaxFeed;
import com.obvovan.mfc.phoenix.serio.AuthDigestResponseHandler;
import com.obvovan.mfc.phoenix.serio.AuthorizationHeader;
import com.obvovan.mfc.phoenix.serio.SerioControl;
import com.obvovan.mfc.phoenix.vcards.PhoneBookType;
import com.obvovan.mfc.phoenix.vcards.Responses;
import com.obvovan.mfc.phoenix.vcards.Vcards;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.xml.XmlHttpContent;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * phoenixAPIを制御する
 */
public class PhoenixControl extends SerioControl {

    public static final Capabilities NULL_CAPS = new NullCapabilities();

    /**
     * Cached capabilities; null means not yet fetched or invalidated. Only a successful
     * executeGetMfpCapabilities sets it.
     */
    private MfpCapabilities mCap = null;

    /**
     * Each factory's parser knows only its own namespace dictionary. The fax PUT therefore goes
     * through responsesFactory, because its reply is a Responses document rather than a FaxFeed.
     */
    private final HttpRequestFactory capsFactory;

    private final HttpRequestFactory vcardFactory;

    private final HttpRequestFactory responsesFactory;

    private final HttpRequestFactory faxFactory;

    private String URI_BASE() throws IOException {
        return String.format(getHTTP_PREFIX() + "%s/phoenix", config.getPhoenixNodeName());
    }

    /**
     * Each URL method returns a new GenericUrl, so query parameters set by one request never carry
     * over to another.
     */
    private final GenericUrl URL_CAPABILITIES() throws IOException {
        return new GenericUrl(URI_BASE() + "/capabilities");
    }

    // PBのvcardの取得
    private final GenericUrl URL_PB_DIALS() throws IOException {
        return new GenericUrl(URI_BASE() + "/address_book/dials");
    }

    private final GenericUrl URL_PB_GROUPS() throws IOException {
        return new GenericUrl(URI_BASE() + "/address_book/groups");
    }
    // PBのvcardの取得　//

    private final GenericUrl URL_FAX_RX_INDEX() throws IOException {
        return new GenericUrl(URI_BASE() + "/faxes/rx/index");
    }

    private final GenericUrl URL_FAX_RX_IMAGES() throws IOException {
        return new GenericUrl(URI_BASE() + "/faxes/rx/images");
    }

    /**
     * The factories read this.transport, the field kept by the superclass, rather than the
     * argument, which the single-argument constructor passes as null.
     */
    public PhoenixControl(ConfigInterface ci, HttpTransport transport) {
        super(ci, transport);

        capsFactory = createMyRequestFactory(this.transport, MfpCapabilities.NAMESPACE_DICTIONARY);
        vcardFactory = createMyRequestFactory(this.transport, Vcards.NAMESPACE_DICTIONARY);
        responsesFactory = createMyRequestFactory(this.transport, Responses.NAMESPACE_DICTIONARY);
        faxFactory = createMyRequestFactory(this.transport, FaxFeed.NAMESPACE_DICTIONARY);
    }

    public PhoenixControl(String ipOrNodeName, String UA, Config config, HttpTransport transport) {
        // A null config is replaced by a new Config before the node name and user agent are set on
        // it.
        this((config == null ? new Config() : config)
                     .setNodeName(ipOrNodeName)
                     .setUA(UA), transport);
    }

    public PhoenixControl(ConfigInterface ci) {
        this(ci, (HttpTransport) null);
    }

    /**
     * The initializer runs for each request the factory builds, so getUA() and the credentials are
     * read at request time, not when the factory is created.
     */
    private HttpRequestFactory createMyRequestFactory(HttpTransport trans, final XmlNamespaceDictionary ns) {
        return trans.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                request.setParser(new XmlObjectParser(ns));
                HttpHeaders headers = request.getHeaders();
                headers.setAccept("*/*; q=0.5");
                headers.setAcceptEncoding("gzip, deflate");
                headers.setUserAgent(getUA());

                // 1 * 60 * 1000 = 60000 ms, a one-minute read timeout.
                request.setReadTimeout(1 * 60 * 1000);
                // Up to three retries, which also cover IOExceptions thrown while the request is
                // executed.
                request.setNumberOfRetries(3);
                request.setRetryOnExecuteIOException(true);

                // The digest handler is installed only when both username and password pass
                // isNullString; otherwise an unsuccessful response gets no authentication retry.
                if (config != null
                            && !AuthorizationHeader.isNullString(config.getPhoenixUsername())
                            && !AuthorizationHeader.isNullString(config.getPhoenixPassword())) {
                    request.setUnsuccessfulResponseHandler(new AuthDigestResponseHandler(config.getPhoenixUsername(), config.getPhoenixPassword()));
                }
            }
        });
    }

    /**
     * Performs no setup; it only returns this so that calls can be chained.
     */
    public synchronized PhoenixControl init() throws IOException {

        return this;
    }

    /**
     * Holding the lock across the cache check and the fetch stops two threads from both fetching
     * when the cache is empty.
     */
    public synchronized Capabilities getMfpCapabilities() throws IOException {

        if (mCap != null) {
            return mCap;
        }

        return executeGetMfpCapabilities();
    }

    public synchronized void invalidateMfpCapabilities() {
        mCap = null;
    }

    /**
     * Always fetches, even when a cached value exists, and replaces the cache only after the
     * result reports success and updateChild has run.
     */
    public synchronized Capabilities executeGetMfpCapabilities() throws IOException {
        HttpResponse res = null;
        try {
            res = exeucteGet(capsFactory, URL_CAPABILITIES());
            MfpCapabilities caps = res.parseAs(MfpCapabilities.class);
            if (!caps.isSuccess()) {
                throw new PhoenixIOException("capabilities result error");
            }
            ConstrainedHelper.updateChild(caps);
            return mCap = caps;
        } catch (NullPointerException e) {
            throw new PhoenixIOException("parse error \n" + e.toString());
        } catch (IllegalArgumentException e) {
            throw new PhoenixIOException("maybe wrong response format", e);
        } finally {
            // Runs on every path, including when exeucteGet threw and res is still null.
            safeDisconnect(res);
        }
    }

    /**
     * dispatchWhenFetchIntervalComming runs before the lock is taken; the request itself runs
     * inside the synchronized worker.
     */
    public FaxFeed executeGetFaxFeed() throws IOException {
        dispatchWhenFetchIntervalComming();
        return doExecuteGetFaxFeed();
    }

    public synchronized FaxFeed doExecuteGetFaxFeed() throws IOException {
        // The session id is obtained before any request is opened, so a failure here sends
        // nothing.
        int session_id = getSessionIdOrException();

        HttpResponse res = null;
        try {
            GenericUrl url = URL_FAX_RX_INDEX();
            url.set("session_id", String.valueOf(session_id));
            res = exeucteGet(faxFactory, url);
            return res.parseAs(FaxFeed.class);
        } catch (IllegalArgumentException e) {
            throw new PhoenixIOException("maybe wrong response format", e);
        } finally {
            safeDisconnect(res);
        }
    }

    public Responses executeUpdateFaxFeed(FaxFeed fax) throws IOException {
        dispatchWhenFetchIntervalComming();
        return doExecuteUpdateFaxFeed(fax);
    }

    public synchronized Responses doExecuteUpdateFaxFeed(FaxFeed feed) throws IOException {
        int session_id = getSessionIdOrException();

        HttpResponse res = null;
        try {
            GenericUrl url = URL_FAX_RX_INDEX();
            url.set("session_id", String.valueOf(session_id));
            // The feed is serialized as an XML body with root element "feed" in the FaxFeed
            // namespaces.
            XmlHttpContent json = new XmlHttpContent(FaxFeed.NAMESPACE_DICTIONARY, "feed", feed);

            res = exeuctePut(responsesFactory, url, json);
            return res.parseAs(Responses.class);
        } catch (IllegalArgumentException e) {
            throw new PhoenixIOException("maybe wrong response format", e);
        } finally {
            safeDisconnect(res);
        }
    }

    public void executeGetFaxImage(final OutputStream out, final FaxEntry fax) throws IOException {
        dispatchWhenFetchIntervalComming();
        doExecuteGetFaxImage(out, fax);
    }

    private synchronized void doExecuteGetFaxImage(final OutputStream out, final FaxEntry fax) throws IOException {
        // Arguments are checked before a session id is requested, so bad input never reaches the
        // device.
        if (out == null || fax == null) {
            throw new IllegalArgumentException("args=null");
        }
        String image_id = fax.getImageId();
        if (image_id == null) {
            throw new PhoenixIOException("FaxEntry#getImageId()=null");
        }

        int session_id = getSessionIdOrException();
        HttpResponse res = null;
        try {
            GenericUrl url = URL_FAX_RX_IMAGES();
            url.set("session_id", String.valueOf(session_id));
            url.set("image_id", image_id);
            res = exeucteGet(faxFactory, url);

            String type = res.getContentType();
            // The match is exact apart from case, so a content type with parameters such as
            // "image/tiff; x=y" is rejected before any bytes are copied.
            if (type == null || !type.equalsIgnoreCase("image/tiff")) {
                throw new PhoenixIOException("wrong content type=" + (type == null ? "null" : type));
            }

            InputStream in = res.getContent();
            // 10 * 1024 = 10240-byte copy buffer.
            final byte[] buf = new byte[10 * 1024];
            for (; ; ) {
                int bytes = in.read(buf);
                // read returns -1 at end of stream; a read of 0 bytes loops again without writing.
                if (bytes < 0) {
                    break;
                }
                if (bytes > 0) {
                    // Bytes are written as they arrive, so a failure mid-stream leaves partial
                    // data in out. The caller owns out, and it is neither flushed nor closed here.
                    out.write(buf, 0, bytes);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new PhoenixIOException("maybe wrong response format", e);
        } finally {
            safeDisconnect(res);
        }
    }

    public Vcards executeGetPhoneBook(PhoneBookType pb) throws IOException {
        dispatchWhenFetchIntervalComming();
        return doExecuteGetPhoneBook(pb);
    }

    private synchronized Vcards doExecuteGetPhoneBook(PhoneBookType pb) throws IOException {
        if (pb == null) {
            throw new IllegalArgumentException("args=null");
        }

        int session_id = getSessionIdOrException();
        HttpResponse res = null;
        try {
            // A group book is read from the groups URL and any other book from the dials URL. The
            // type and name filters are added only when non-null.
            GenericUrl url = pb.isGroup() ? URL_PB_GROUPS() : URL_PB_DIALS();
            url.set("session_id", String.valueOf(session_id));
            if (pb.getType() != null) {
                url.set("type", pb.getType());
            }
            if (pb.getName() != null) {
                url.set("name", pb.getName());
            }
            res = exeucteGet(vcardFactory, url);
            final Vcards book = res.parseAs(Vcards.class);
            // Tags the parsed book with the request that produced it, so callers can tell which
            // book it holds.
            book.setPhoneBookType(pb);
            return book;
        } catch (IllegalArgumentException e) {
            throw new PhoenixIOException("maybe wrong response format", e);
        } finally {
            safeDisconnect(res);
        }
    }
}

/*
 * Opens, polls and closes a device session over HTTP against a node-specific serio_smp base URL.
 * createSession posts, reads a "session_id=N" reply and builds a SessionControl in idle mode;
 * executeFetch polls events for that id and parses a multipart reply into a SerioEvent;
 * deleteSession shuts the SessionControl down and posts the delete. Two request factories share
 * one transport: one for session calls, and one for event fetches that adds an XML parser and
 * Connection: close. Both retry up to 3 times and attach digest auth per request when username and
 * password are set. createSession must run before executeFetch, which otherwise throws.
 */
package com.obvovan.mfc.phoenix.serio;

import com.obvovan.mfc.phoenix.http.apache.patched.ApacheHttpTransportEx;
import com.obvovan.mfc.phoenix.http.apache.patched.MultipartContent;
import com.obvovan.mfc.phoenix.http.apache.patched.MultipartHttpResponse;
import com.obvovan.mfc.phoenix.http.apache.patched.PhoenixDefaultHttpClient;
import com.obvovan.mfc.phoenix.serio.event.SerioEventException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SerioControl extends HttpControl {

    /**
     * Scheme prefix shared by every instance; the URL helpers read it on each call, so changing it
     * affects later URLs of all instances.
     */
    private static String HTTP_PREFIX;

    /**
     * セッションが作成されていない場合に送る Exception。
     */
    protected static final SerioIOException SESSION_NOT_FOUND_EXCEPTION = new SerioIOException("session has not been created. please call #createSession .");

    static {
        // Runs once at class load, so URLs default to https until setSecureConnection(false) is
        // called.
        setSecureConnection(true);
    }

    /**
     * Single transport behind both request factories, fixed at construction.
     */
    protected final HttpTransport transport;
    protected ConfigInterface config;

    private final HttpRequestFactory sessionFactory;
    /**
     * Assigned the same factory object as sessionFactory in the constructor, so it carries the
     * same retry, auth and header settings.
     */
    private final HttpRequestFactory ioJobFactory;
    private final HttpRequestFactory eventFactory;

    private SerioShutdownListener shutdownListener = null;
    private SerioEventListener serioEventListener = null;

    /**
     * Current session; null means no session, which getSessionId reports as -1.
     */
    private SessionControl mSessionControl = null;
    /** true if session lock (deleteSession without force keeps the session) */
    private boolean mTrueIfSessionLock = false;

    private boolean trueIfShutdowned = false;

    public SerioControl(ConfigInterface config, HttpTransport transport) {
        super(config.getPhoenixUA());
        this.config = config;

        // A null transport is replaced by a default Apache-based transport from
        // ApacheHttpTransportEx.
        if (transport != null) {
            this.transport = transport;
        } else {
            PhoenixDefaultHttpClient client = ApacheHttpTransportEx.newDefaultHttpClientForPhoenix();
            this.transport = new ApacheHttpTransportEx(client);
        }
        // The factories are built only after the transport field is set, because each one is
        // created from it.
        this.sessionFactory = createSessionFactory(this.transport);
        this.ioJobFactory = sessionFactory;
        this.eventFactory = createEventFactory(this.transport);
    }

    protected static String getHTTP_PREFIX() {
        return HTTP_PREFIX;
    }

    private final String URI_BASE() throws IOException {
        return String.format(HTTP_PREFIX + "%s/serio_smp", config.getPhoenixNodeName());
    }

    private GenericUrl URL_CREATE_SESSION() throws IOException {
        return new GenericUrl(URI_BASE() + "/create_session");
    }

    private GenericUrl URL_DELETE_SESSION() throws IOException {
        return new GenericUrl(URI_BASE() + "/session/delete");
    }

    private final GenericUrl URL_FETCH() throws IOException {
        return new GenericUrl(URI_BASE() + "/session/event/fetch");
    }

    public static void setSecureConnection(boolean secure) {
        HTTP_PREFIX = secure ? "https://" : "http://";
    }

    private HttpRequestFactory createSessionFactory(HttpTransport transport) {
        HttpRequestFactory requestFactory = transport.createRequestFactory(new HttpRequestInitializer() {

            public void initialize(HttpRequest request) throws IOException {
                // Up to 3 retries, including when execute itself throws an IOException.
                request.setNumberOfRetries(3);
                request.setRetryOnExecuteIOException(true);

                if (config != null) {
                    // Both credentials must pass AuthorizationHeader.isNullString; a fresh digest
                    // handler is attached to each request, so credential changes in config apply
                    // to the next request.
                    if (!AuthorizationHeader.isNullString(config.getPhoenixUsername()) && !AuthorizationHeader.isNullString(config.getPhoenixPassword())) {
                        // Sendするごとに認証Handlerを登録
                        request.setUnsuccessfulResponseHandler(new AuthDigestResponseHandler(config.getPhoenixUsername(), config.getPhoenixPassword()));
                    }
                }

                HttpHeaders headers = request.getHeaders();
                // Accept and Accept-Encoding match the event factory's settings.
                headers.setAccept("*/*; q=0.5");
                headers.setAcceptEncoding("gzip, deflate");

                //
                // User-Agent
                //
                headers.setUserAgent(getUA());
            }
        });

        return requestFactory;
    }

    /**
     * params of: XML event parser, 3 retry, connection:close
     */
    private HttpRequestFactory createEventFactory(HttpTransport transport) {
        HttpRequestFactory requestFactory = transport.createRequestFactory(new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest request) throws IOException {

                // The default parser reads XML with SerioEvent's namespaces, matching the
                // dictionary executeFetch uses for Event parts.
                XmlNamespaceDictionary dict = SerioEvent.NAMESPACE_DICTIONARY;
                XmlObjectParser parser = new XmlObjectParser(dict);
                request.setParser(parser);

                request.setNumberOfRetries(3);
                request.setRetryOnExecuteIOException(true);

                if (config != null) {
                    if (!AuthorizationHeader.isNullString(config.getPhoenixUsername()) && !AuthorizationHeader.isNullString(config.getPhoenixPassword())) {
                        // Sendするごとに認証Handlerを登録
                        request.setUnsuccessfulResponseHandler(new AuthDigestResponseHandler(config.getPhoenixUsername(), config.getPhoenixPassword()));
                    }
                }

                final HttpHeaders headers = request.getHeaders();
                headers.setAccept("*/*; q=0.5");
                headers.setAcceptEncoding("gzip, deflate");
                //
                // User-Agent
                //
                String ua = getUA();
                headers.setUserAgent(ua);

                // Asks the server to close the connection after each event response.
                headers.set("Connection", "close");

            }
        });

        return requestFactory;
    }

    /*
     * primitives...
     */

    private synchronized SessionControl getSessionControl() {
        return mSessionControl;
    }

    /**
     * Returns -1 when no session exists; createSession, deleteSession and getSessionIdOrException
     * all treat -1 as "no session".
     */
    int getSessionId() {
        SessionControl sessionControl = getSessionControl();
        if (sessionControl != null) {
            // if already created session
            return sessionControl.getSessionId();
        }
        return -1;
    }

    /**
     * Creates a session, or returns the current session id if one exists.
     *
     * @param lockSession if true, deleteSession() without force keeps the session
     * @return session id
     * @throws IOException
     */
    public synchronized int createSession(boolean lockSession) throws IOException {
        // An existing session is returned as is, and lockSession is then ignored, so the lock flag
        // is not changed.
        if (getSessionId() != -1) {
            return getSessionId();
        }

        // Each new session waits 1 s first; since the method is synchronized, concurrent callers
        // queue behind the sleep.
        wait1sForHwBug();

        HttpResponse response = null;
        BufferedReader reader = null;
        try {
            HttpRequest request = sessionFactory.buildPostRequest(URL_CREATE_SESSION(), null);
            response = request.execute();

            setResponseForAbort(response);
            if (!response.isSuccessStatusCode()) {
                throw new SerioIOException("createSession status=" + response.getStatusCode(), response);
            }

            //
            // form-urlencoded 以外の応答はエラーとする
            //
            if (!response.getContentType().equals("application/x-www-form-urlencoded")) {
                // The match is exact, so a value such as "application/x-www-form-urlencoded;
                // charset=UTF-8" is rejected.
                throw new SerioIOException("createSession error contenttype=" + response.getContentType(), response);
            }

            // e.g.
            // session_id=30
            StringBuilder builder;
            {
                InputStream is = response.getContent();
                reader = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()));
                // Only the first line is read; on an empty body readLine gives null, "" + null
                // becomes "null", which splits into one element and fails the length check below.
                builder = new StringBuilder("" + reader.readLine());
            }

            // E.g. "session_id=30" splits into ["session_id","30"] and yields 30; the key check
            // uses contains, not equality.
            String[] splited = builder.toString().split("=");
            if (splited.length < 2) {
                throw new SerioIOException("createSession not exist content", response);
            }
            if (!splited[0].contains("session_id")) {
                throw new SerioIOException("createSession not exist 'session_id'", response);
            }

            int sessionId;
            try {
                sessionId = Integer.parseInt(splited[1]);
            } catch (NumberFormatException e) {
                throw new SerioIOException("createSession illigal session_id value", response);
            }

            // The listener is passed to the constructor and set again on the new SessionControl.
            mSessionControl = new SessionControl(this, sessionId, this.serioEventListener);
            mSessionControl.setOnSerioEventListener(this.serioEventListener);
            mSessionControl.setIdleMode();

            // success
            if (lockSession) {
                // The lock is set only on a new session; it is cleared again only by a
                // deleteSession that goes through.
                mTrueIfSessionLock = true;
            }
            return sessionId;

        } finally {
            // Runs on every exit, including the throws above, so the reader and the response are
            // always released.
            safeClose(reader);
            safeDisconnect(response);
        }
    }

    public synchronized int createSession() throws IOException {
        return createSession(false);
    }

    /**
     * Waits 1000ms before creating a session, as a workaround for the device.
     *
     * @throws SerioIOException if interrupted
     */
    private void wait1sForHwBug() throws SerioIOException {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            // Interruption is reported as a SerioIOException, and no session is created.
            throw new SerioIOException("intterupt", e);
        }
    }

    /**
     * No-op without a session; an unforced call also returns while the session is locked.
     */
    public synchronized void deleteSession(boolean force) throws IOException {
        int sessionId = getSessionId();
        if (sessionId == -1) {
            return;
        }
        if (!force) {
            // locked sessions are only deleted when forced
            if (mTrueIfSessionLock) {
                return;
            }
        }

        // Local state is cleared before the HTTP call, so if the post below throws, this object
        // already has no session.
        if (mSessionControl != null) {
            mSessionControl.shutdown();
            mSessionControl = null;
        }
        mTrueIfSessionLock = false;

        GenericUrl url = URL_DELETE_SESSION();
        // The id goes in the query string as session_id.
        url.set("session_id", String.valueOf(sessionId));
        HttpRequest buildPostRequest = sessionFactory.buildPostRequest(url, null);
        HttpResponse response = buildPostRequest.execute();
        // The response status is not checked; ignore() discards the body.
        response.ignore();
    }

    public synchronized void deleteSession() throws IOException {
        deleteSession(false);
    }

    /**
     * Throws the shared static SESSION_NOT_FOUND_EXCEPTION instance instead of returning -1.
     */
    protected int getSessionIdOrException() throws SerioIOException {
        int sessionId = getSessionId();
        if (sessionId == -1) {
            // sessionId not created
            throw SESSION_NOT_FOUND_EXCEPTION;
        }
        return sessionId;
    }

    /**
     * Returns null for a non-success status, for 204, or when no Event part arrives; missing
     * session throws instead.
     */
    synchronized SerioEvent executeFetch() throws IOException {
        final int sessionId = getSessionIdOrException();

        HttpResponse response = null;
        BufferedReader reader = null;
        try {
            //
            // Event の取得
            //
            GenericUrl url = URL_FETCH();
            url.set("session_id", sessionId);
            response = exeucteGet(eventFactory, url);

            if (!response.isSuccessStatusCode()) {
                return null;
            }
            // 204 counts as success, so it is tested after the success check to mean no event is
            // pending.
            if (response.getStatusCode() == 204) {
                // if event not exists
                return null;
            }

            SerioEvent serioEvent = null;
            int newSessionId = -1;
            // Parts are read in order; if several Event parts arrive, the last one parsed wins.
            MultipartContent multipart = new MultipartContent(response.getContent(), response.getContentType());
            while (multipart.hasNext()) {
                MultipartHttpResponse part = multipart.next();
                String bodyName = part.getBodyName();
                // Unnamed parts are skipped.
                if (bodyName == null) {
                    continue;
                }
                else if (bodyName.equalsIgnoreCase("Event")) {
                    // A new parser is built per part so the part's own charset is used.
                    XmlObjectParser xmlObjectParser = new XmlObjectParser(SerioEvent.NAMESPACE_DICTIONARY);
                    Charset contentCharset = part.getContentCharset();
                    serioEvent = xmlObjectParser.parseAndClose(part.getContent(), contentCharset, SerioEvent.class);
                }
                else if (bodyName.equals("session_id")) {
                    // The part name is matched case-sensitively here, while the key inside the
                    // line is matched ignoring case; e.g. "session_id=42" sets newSessionId to 42.
                    reader = new BufferedReader(new InputStreamReader(part.getContent(), Charset.defaultCharset()));
                    String line = reader.readLine();

                    if (line == null) {
                        continue;
                    }

                    String[] splited = line.split("=");
                    if (splited.length < 2) {
                        continue;
                    }
                    if (!splited[0].equalsIgnoreCase("session_id")) {
                        continue;
                    }

                    try {
                        // A non-numeric value leaves newSessionId unchanged.
                        newSessionId = Integer.parseInt(splited[1]);
                    } catch (NumberFormatException e) {
                        // illigal value
                    }
                }
            }
            if (serioEvent != null) {
                // The event keeps its parsed session id unless a valid session_id part was
                // present.
                if (newSessionId != -1) {
                    serioEvent.setSessionId(newSessionId);
                }
                return serioEvent;
            }
        } finally {
            safeClose(reader);
            safeDisconnect(response);
        }

        // Reached when the body held no Event part.
        return null;
    }

    protected void dispatchWhenFetchIntervalComming() {
        // The field is read once into a local, so the null check and the call use the same object;
        // with no session this does nothing.
        SessionControl sessionControl = mSessionControl;
        if (sessionControl == null) {
            return;
        }
        sessionControl.dispatchWhenFetchIntervalComming();
    }

    /*
     * intarfaces
     */

    public interface ConfigInterface {

        String getPhoenixUsername();

        String getPhoenixPassword();

        String getPhoenixNodeName() throws IOException;

        String getPhoenixUA();
    }

    /**
     * Plain holder with public fields; the two setters return this for chaining, while username
     * and password are set through the fields.
     */
    public static class Config implements ConfigInterface {
        public String username;
        public String password;
        public String nodeName;
        public String UA;

        @Override
        public String getPhoenixUsername() {
            return username;
        }

        @Override
        public String getPhoenixPassword() {
            return password;
        }

        @Override
        public String getPhoenixNodeName() {
            return nodeName;
        }

        @Override
        public String getPhoenixUA() {
            return UA;
        }

        public Config setNodeName(String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public Config setUA(String UA) {
            this.UA = UA;
            return this;
        }

    }

    /**
     * Declares no methods; the shutdownListener field holds a value of this type.
     */
    public interface SerioShutdownListener {

    }

    /**
     * Serio Event通知機能。
     */
    public interface SerioEventListener {
        /**
         * Events are delivered as SerioEventException objects.
         */
        public void onSerioEvent(SerioEventException event);
    }

}

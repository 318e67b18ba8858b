/*
 * Stand-in for a real printer/scanner/fax device (not rebuilt): its web servers. HTTP (80): the
 * device's own web page, the firmware-update page and the icons. HTTPS (443, a self-signed
 * certificate made at start with the JDK's keytool): the device web API (/serio_smp sessions and
 * events, /phoenix capabilities, received faxes, fax images, address book) behind HTTP digest
 * authentication; the same API also answers over HTTP, as the app's client can be switched to it.
 */
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

final class WebServers {
    private static final String NS_FAX = "http://schemas.brother.info/mfc/controller/phx/2013/04/faxschemakeywords";
    private static final String NS_BDI = "http://schemas.brother.info/mfc/controller/phx/2013/04/deviceinfoschemakeywords";
    private static final String NS_BA = "http://schemas.brother.info/mfc/controller/phx/2013/04/addressbookschemakeywords";
    private static final String NS_PSF = "http://schemas.microsoft.com/windows/2003/08/printing/printschemaframework";
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final StandinDevice device;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-device-web");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Open sessions of the web API and the events waiting for each. */
    private final Map<Integer, ArrayDeque<String>> sessions = new LinkedHashMap<>();
    private final AtomicInteger sessionIds = new AtomicInteger(0);
    private final Map<Integer, byte[]> faxImages = new ConcurrentHashMap<>();

    WebServers(StandinDevice device, InetAddress address, int httpPort, int httpsPort) throws IOException {
        this.device = device;
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/serio_smp/", ex -> serve(ex, this::serio));
            s.createContext("/phoenix/", ex -> serve(ex, this::phoenix));
            s.setExecutor(executor);
        }
        http.createContext("/", ex -> serve(ex, this::page));
        http.start();
        https.start();
    }

    int httpPort() {
        return http.getAddress().getPort();
    }

    int httpsPort() {
        return https.getAddress().getPort();
    }

    void close() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /** A self-signed certificate for the device's address, made by the JDK's keytool. */
    private SSLContext sslContext() throws IOException {
        File dir = Files.createTempDirectory("standin-device-tls").toFile();
        File store = new File(dir, "device.p12");
        char[] pass = "standin".toCharArray();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        // This stub makes a new key pair and self-signed certificate on every start and deletes
        // the keystore afterwards, so clients see a different certificate after each restart,
        // unlike a real device, which keeps its certificate across restarts.
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "device", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + device.get("node.name", "device"),
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass));
        pb.redirectErrorStream(true);
        try {
            Process p = pb.start();
            String out = new String(RawPort.readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            store.delete();
            dir.delete();
        }
    }

    /** An answer: status, content type, body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status) {
            return new Reply(status, null, new byte[0]);
        }
    }

    private interface Handler {
        Reply handle(String method, String path, Map<String, String> query, byte[] body) throws Exception;
    }

    private void serve(HttpExchange ex, Handler h) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = RawPort.readAll(ex.getRequestBody());
            boolean api = path.startsWith("/serio_smp/") || path.startsWith("/phoenix/");
            if (api && !authorized(ex)) {
                String nonce = new BigInteger(96, random).toString(16);
                nonces.add(nonce);
                r = Reply.text(401, "text/html", "<html><body>401 Unauthorized</body></html>");
                r.headers.put("WWW-Authenticate", "Digest realm=\"" + realm() + "\", nonce=\"" + nonce
                        + "\", qop=\"auth\", algorithm=MD5");
            } else {
                r = h.handle(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            StandinDevice.log(ex.getRequestMethod() + " " + path + " failed: " + e);
            r = Reply.text(500, "text/plain", String.valueOf(e));
        }
        if (r.type != null) {
            ex.getResponseHeaders().set("Content-Type", r.type);
        }
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            ex.getResponseHeaders().set(e.getKey(), e.getValue());
        }
        boolean noBody = r.status == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private String realm() {
        return device.get("web.realm", "device");
    }

    /** HTTP digest authentication (RFC 2617, MD5, qop auth or none) with the device's user. */
    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        Matcher m = DIGEST_PARAM.matcher(header.substring(7));
        while (m.find()) {
            p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String user = device.get("web.user", "");
        if (!user.equals(p.get("username")) || !nonces.contains(p.get("nonce")) || p.get("uri") == null) {
            return false;
        }
        String ha1 = md5(user + ":" + realm() + ":" + device.get("web.password", ""));
        String ha2 = md5(ex.getRequestMethod() + ":" + p.get("uri"));
        String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop")
                + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // ---- serio: sessions and events ----

    private Reply serio(String method, String path, Map<String, String> q, byte[] body) {
        switch (path) {
            case "/serio_smp/create_session": {
                if (!"POST".equals(method)) return Reply.status(405);
                int id = sessionIds.incrementAndGet();
                synchronized (sessions) {
                    sessions.put(id, new ArrayDeque<>());
                }
                return Reply.text(200, "application/x-www-form-urlencoded", "session_id=" + id);
            }
            case "/serio_smp/session/delete": {
                if (!"POST".equals(method)) return Reply.status(405);
                Integer id = sessionId(q);
                synchronized (sessions) {
                    if (id == null || sessions.remove(id) == null) return Reply.status(404);
                }
                return Reply.text(200, "application/x-www-form-urlencoded", "session_id=" + id);
            }
            case "/serio_smp/session/event/fetch": {
                if (!"GET".equals(method)) return Reply.status(405);
                Integer id = sessionId(q);
                String event;
                synchronized (sessions) {
                    ArrayDeque<String> queue = id == null ? null : sessions.get(id);
                    if (queue == null) return Reply.status(404);
                    event = queue.poll();
                }
                if (event == null) return Reply.status(204);
                String boundary = "standin" + Long.toHexString(random.nextLong());
                String multipart = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"session_id\"\r\n\r\n"
                        + "session_id=" + id + "\r\n"
                        + "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"Event\"\r\n"
                        + "Content-Type: application/xml; charset=UTF-8\r\n\r\n"
                        + event + "\r\n"
                        + "--" + boundary + "--\r\n";
                return Reply.text(200, "multipart/form-data; boundary=" + boundary, multipart);
            }
            default:
                return Reply.status(404);
        }
    }

    private Integer sessionId(Map<String, String> q) {
        try {
            return Integer.valueOf(q.get("session_id"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean sessionOpen(Map<String, String> q) {
        Integer id = sessionId(q);
        synchronized (sessions) {
            return id != null && sessions.containsKey(id);
        }
    }

    /** Queues a DeviceStatusChanged event with the device's alert for every open session. */
    void statusChanged() {
        StandinDevice.Status st = device.effectiveStatus();
        int severity = st.error ? 3 : st.hrDeviceStatus == 3 ? 4 : 1;
        String event = "<Event version=\"1.0\"><DeviceStatusChanged><Statuses><Status priority=\"1\">"
                + "<StsItem name=\"prtAlertSeverityLevel\">" + severity + "</StsItem>"
                + "<StsItem name=\"prtAlertLocation\">" + st.alertCode + "</StsItem>"
                + "<StsItem name=\"prtAlertCode\">" + st.alertCode + "</StsItem>"
                + "</Status></Statuses></DeviceStatusChanged></Event>";
        synchronized (sessions) {
            for (ArrayDeque<String> q : sessions.values()) {
                q.add(event);
            }
        }
    }

    // ---- phoenix: capabilities, faxes, address book ----

    private Reply phoenix(String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.equals("/phoenix/capabilities")) {
            return "GET".equals(method) ? xml(capabilities()) : Reply.status(405);
        }
        if (!sessionOpen(q)) {
            return Reply.status(404);
        }
        switch (path) {
            case "/phoenix/faxes/rx/index":
                if ("GET".equals(method)) return xml(faxFeed());
                if ("PUT".equals(method) || "POST".equals(method)) return xml(updateFaxFeed(body));
                return Reply.status(405);
            case "/phoenix/faxes/rx/images": {
                if (!"GET".equals(method)) return Reply.status(405);
                StandinDevice.Fax fax;
                try {
                    fax = device.fax(Integer.parseInt(q.get("image_id")));
                } catch (NumberFormatException e) {
                    fax = null;
                }
                if (fax == null) return Reply.status(404);
                final StandinDevice.Fax f = fax;
                // In this stub the TIFF for a fax is drawn from only its caller and page count,
                // made on the first request and then kept per image id, unlike a real device,
                // which sends back the image it actually received.
                byte[] tiff = faxImages.computeIfAbsent(f.imageId, k -> {
                    try {
                        return Images.faxTiff(f.caller, f.pages);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return new Reply(200, "image/tiff", tiff);
            }
            case "/phoenix/address_book/dials":
                return "GET".equals(method) ? xml(dials(q.get("type"))) : Reply.status(405);
            case "/phoenix/address_book/groups":
                return "GET".equals(method) ? xml(groups()) : Reply.status(405);
            default:
                return Reply.status(404);
        }
    }

    private static Reply xml(String s) {
        return Reply.text(200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s);
    }

    private String capabilities() {
        StringBuilder b = new StringBuilder();
        b.append("<bdi:Capabilities xmlns:bdi=\"").append(NS_BDI).append("\" xmlns:psf=\"").append(NS_PSF)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">");
        // a lock on the device restricts what lies below it: the secure function lock all
        // functions, an address book locked by the administrator the address books
        b.append(device.getBool("sfl") ? "<bdi:General bdi:constrained=\"bdi:SecureFunctionLock\">" : "<bdi:General>")
                .append(device.getBool("address.book.locked") ? "<bdi:AddressBook bdi:constrained=\"bdi:Forbidden\">"
                        : "<bdi:AddressBook>").append("<bdi:GeneralBooks>");
        for (String type : new String[]{"speed", "onetouch"}) {
            if (device.data.getProperty("dial." + type + ".1") != null) {
                b.append("<bdi:GeneralBook bdi:name=\"standard\" bdi:type=\"").append(type).append("\">")
                        .append("<psf:ParameterDef name=\"bdi:Name\"/>")
                        .append("<psf:ParameterDef name=\"bdi:PhoneNumber\"><psf:Property name=\"bdi:PauseSymbol\">")
                        .append("<psf:Value xsi:type=\"xs:string\">P</psf:Value></psf:Property></psf:ParameterDef>")
                        .append("</bdi:GeneralBook>");
            }
        }
        b.append("</bdi:GeneralBooks>");
        if (device.data.getProperty("group.1") != null) {
            b.append("<bdi:GroupBooks><bdi:GroupBook bdi:name=\"standard\">")
                    .append("<psf:ParameterDef name=\"bdi:Name\"/></bdi:GroupBook></bdi:GroupBooks>");
        }
        b.append("</bdi:AddressBook>");
        if (device.getBool("fax.supported")) {
            b.append("<bdi:Fax/>");
        }
        b.append("</bdi:General></bdi:Capabilities>");
        return b.toString();
    }

    private String faxFeed() {
        StringBuilder b = new StringBuilder();
        b.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:bf=\"").append(NS_FAX).append("\">");
        b.append("<id>urn:").append(esc(device.get("node.name", ""))).append(":faxes:rx</id>");
        String updated = "1970-01-01T00:00:00Z";
        List<StandinDevice.Fax> list;
        synchronized (device.faxes) {
            list = new ArrayList<>(device.faxes);
        }
        for (StandinDevice.Fax f : list) {
            if (f.received.compareTo(updated) > 0) updated = f.received;
        }
        b.append("<updated>").append(updated).append("</updated>");
        String mode = device.get("fax.receive.mode", "2");
        for (StandinDevice.Fax f : list) {
            b.append("<entry><id>urn:").append(esc(device.get("node.name", ""))).append(":faxes:rx:")
                    .append(f.imageId).append("</id>")
                    .append("<title>").append(esc(f.caller)).append("</title>")
                    .append("<updated>").append(esc(f.received)).append("</updated>")
                    .append("<bf:imageId>").append(f.imageId).append("</bf:imageId>")
                    .append("<bf:totalPages>").append(f.pages).append("</bf:totalPages>")
                    .append("<bf:MemoryReceiveMode>").append(esc(mode)).append("</bf:MemoryReceiveMode>")
                    .append("<bf:isRead>").append(f.read ? "bf:read" : "bf:unread").append("</bf:isRead>")
                    .append("</entry>");
        }
        b.append("</feed>");
        return b.toString();
    }

    /** Takes a feed whose entries carry the new read flags; answers one response per entry. */
    private String updateFaxFeed(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        NodeList entries = doc.getElementsByTagNameNS("*", "entry");
        StringBuilder b = new StringBuilder();
        int overall = 100;
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            String id = text(e, "imageId");
            String read = text(e, "isRead");
            StandinDevice.Fax fax = null;
            try {
                fax = id == null ? null : device.fax(Integer.parseInt(id.trim()));
            } catch (NumberFormatException ignored) {
                // no such fax
            }
            int status;
            if (fax == null) {
                status = 404;
            } else if (read != null && read.trim().endsWith(":read")) {
                fax.read = true;
                status = 100;
            } else if (read != null && read.trim().endsWith(":unread")) {
                fax.read = false;
                status = 100;
            } else {
                status = 400;
            }
            if (fax != null && status == 100) {
                StandinDevice.log("fax " + fax.imageId + " marked " + (fax.read ? "read" : "unread"));
            }
            if (overall == 100) {
                overall = status;
            }
            b.append("<response><location>").append(i).append("</location><status>").append(status)
                    .append("</status></response>");
        }
        return "<Responses xmlns:ba=\"" + NS_BA + "\"><status>" + overall + "</status>" + b + "</Responses>";
    }

    private static String text(Element e, String localName) {
        NodeList l = e.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    private String dials(String type) {
        StringBuilder b = vcardsStart();
        for (String t : type == null ? new String[]{"speed", "onetouch"} : new String[]{type}) {
            for (int i = 1; device.data.getProperty("dial." + t + "." + i) != null; i++) {
                String[] f = device.data.getProperty("dial." + t + "." + i).split("\\|");
                b.append("<vcard ba:dial-id=\"").append(i).append("\"><fn><text>").append(esc(f[0].trim()))
                        .append("</text></fn><ba:sort-string><text>")
                        .append(esc(f[0].trim().toLowerCase(Locale.ROOT))).append("</text></ba:sort-string>");
                for (int k = 1; k < f.length; k++) {
                    b.append("<tel ba:index=\"").append(k).append("\"><text>").append(esc(f[k].trim()))
                            .append("</text></tel>");
                }
                b.append("</vcard>");
            }
        }
        return b.append("</vcards>").toString();
    }

    private String groups() {
        StringBuilder b = vcardsStart();
        for (int i = 1; device.data.getProperty("group." + i) != null; i++) {
            String[] f = device.data.getProperty("group." + i).split("\\|");
            b.append("<vcard ba:group-id=\"").append(i).append("\"><fn><text>").append(esc(f[0].trim()))
                    .append("</text></fn><ba:members>");
            if (f.length > 1) {
                for (String member : f[1].split(",")) {
                    b.append("<ba:member>").append(esc(member.trim())).append("</ba:member>");
                }
            }
            b.append("</ba:members></vcard>");
        }
        return b.append("</vcards>").toString();
    }

    private StringBuilder vcardsStart() {
        return new StringBuilder("<vcards xmlns=\"urn:ietf:params:xml:ns:vcard-4.0\" xmlns:ba=\"" + NS_BA
                + "\" ba:model=\"" + esc(device.model()) + "\">");
    }

    // ---- the device's own web page and icons (HTTP) ----

    private Reply page(String method, String path, Map<String, String> q, byte[] body) throws IOException {
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            return Reply.status(405);
        }
        Matcher icon = Pattern.compile("/(?:icons/device|ipp/printer)-icons-(\\d+)\\.png").matcher(path);
        if (icon.matches()) {
            int size = Integer.parseInt(icon.group(1));
            return size < 16 || size > 1024 ? Reply.status(404) : new Reply(200, "image/png", Images.iconPng(size));
        }
        StandinDevice.Status st = device.effectiveStatus();
        if (path.equals("/") || path.equals("/index.html")) {
            StringBuilder b = new StringBuilder("<html><head><title>").append(esc(device.model()))
                    .append("</title></head><body><h1>").append(esc(device.model())).append("</h1><table>");
            row(b, "Node name", device.get("node.name", ""));
            row(b, "Serial number", device.get("serial", ""));
            row(b, "Status", st.text);
            row(b, "Page counter", String.valueOf(device.pageCount()));
            for (String c : device.colorants()) {
                row(b, "Ink " + c, device.getInt("ink." + c, 0) + " %");
            }
            row(b, "Faxes in memory", device.faxes.size() + " (" + device.unreadFaxes() + " unread)");
            row(b, "Firmware", device.get("firmware.main.version", ""));
            b.append("</table><p><a href=\"/admin/firmwareupdate.html\">Firmware update</a></p></body></html>");
            return Reply.text(200, "text/html; charset=UTF-8", b.toString());
        }
        if (path.equals("/admin/firmwareupdate.html")) {
            StringBuilder b = new StringBuilder("<html><head><title>Firmware update</title></head><body>")
                    .append("<h1>Firmware update</h1><table>");
            for (String part : device.get("firmware.parts", "").split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) row(b, part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            b.append("</table></body></html>");
            return Reply.text(200, "text/html; charset=UTF-8", b.toString());
        }
        return Reply.text(404, "text/html", "<html><body>404 Not Found</body></html>");
    }

    private static void row(StringBuilder b, String k, String v) {
        b.append("<tr><th>").append(esc(k)).append("</th><td>").append(esc(v)).append("</td></tr>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Stand-in for the maker's firmware version-notice server (the URL in CheckClient), which is not
 * available. It answers CheckThread's notice request with the XML ResponseHandler reads, computed
 * from the request's model and firmware versions and the data file stubs/notice-models.txt.
 * HTTPS with a self-signed certificate for 127.0.0.1 made by keytool at start. See README.
 */
package com.obvovan.server.notice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionNoticeServer {
    public static final String PATH = "/KNE_NOTICE_SSL/version.asmx/notice";
    private static final char[] PASSWORD = "notice".toCharArray();

    private final HttpsServer server;
    private final Map<String, List<String>> models;
    private final KeyStore trustStore;

    /**
     * Starts on 127.0.0.1 at port (0: any free port).
     */
    public VersionNoticeServer(int port, File dataFile) throws Exception {
        models = readModels(dataFile);
        File keyFile = File.createTempFile("notice-key", ".p12");
        keyFile.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "notice", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, PASSWORD);
            }
            Certificate cert = keyStore.getCertificate("notice");
            trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("notice", cert);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext(PATH, this::handle);
            server.start();
        } finally {
            keyFile.delete();
        }
    }

    /** The URL to give the app as the mfc.notice.url system property. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** A socket factory that trusts this server's certificate. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            body = answer(in.readAllBytes()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The answer to a request: Name and Spec as asked, and for each firmware of the model that has
     * a newer version, its Id and NewVersion. Written without whitespace between elements.
     */
    String answer(byte[] request) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        String model = text(doc.getDocumentElement(), "Name");
        List<String> ids = models.get(model);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><NoticeResponse><Model>");
        sb.append("<Name>").append(escape(model)).append("</Name>");
        sb.append("<Spec>").append(escape(text(doc.getDocumentElement(), "Spec"))).append("</Spec>");
        NodeList firms = doc.getElementsByTagName("Firm");
        for (int i = 0; i < firms.getLength(); i++) {
            Element firm = (Element) firms.item(i);
            String id = text(firm, "Id");
            if (ids != null && (ids.contains("*") || ids.contains(id))) {
                sb.append("<Firm><Id>").append(escape(id)).append("</Id><NewVersion>")
                        .append(escape(nextVersion(text(firm, "Version")))).append("</NewVersion></Firm>");
            }
        }
        return sb.append("</Model></NoticeResponse>").toString();
    }

    /**
     * The version after v in its own scheme: its last number + 1 keeping its width ("1.09" gives
     * "1.10", "Z0101" gives "Z0102"); without digits its last letter + 1 ("K" gives "L").
     */
    static String nextVersion(String v) {
        Matcher m = Pattern.compile("(\\d+)(?!.*\\d)").matcher(v);
        if (m.find()) {
            String digits = m.group(1);
            StringBuilder next = new StringBuilder(new BigInteger(digits).add(BigInteger.ONE).toString());
            while (next.length() < digits.length()) {
                next.insert(0, '0');
            }
            return v.substring(0, m.start()) + next + v.substring(m.end());
        }
        for (int i = v.length() - 1; i >= 0; i--) {
            char c = v.charAt(i);
            if (Character.isLetter(c) && c != 'z' && c != 'Z') {
                return v.substring(0, i) + (char) (c + 1) + v.substring(i + 1);
            }
        }
        return v + "1";
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, List<String>> readModels(File dataFile) throws IOException {
        Map<String, List<String>> ret = new HashMap<String, List<String>>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.lastIndexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            ret.put(line.substring(0, eq).trim(), Arrays.asList(line.substring(eq + 1).trim().split("\\s*,\\s*")));
        }
        return ret;
    }

    /**
     * Usage: VersionNoticeServer [port [data file]] (defaults 8443, stubs/notice-models.txt). Writes
     * the certificate to a trust store the app is started with, and prints the settings to use.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "stubs/notice-models.txt");
        VersionNoticeServer s = new VersionNoticeServer(port, data);
        File trust = new File("target/notice-truststore.p12");
        trust.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(trust)) {
            s.trustStore.store(out, PASSWORD);
        }
        System.out.println("version-notice server at " + s.url());
        System.out.println("start the app with: -Dmfc.notice.url=" + s.url()
                + " -Djavax.net.ssl.trustStore=" + trust.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + new String(PASSWORD)
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }
}

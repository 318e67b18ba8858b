/*
 * Stand-in for the cloud print queue server (the print queue of the account's cloud printers),
 * which is not available. It lists the account's printers from a data file
 * (stubs/cloudprint-printers.txt) and takes submitted jobs, storing each in a folder. HTTP on
 * 127.0.0.1 only. See README.
 */
package com.obvovan.server.cloudprint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls (each needs an "Authorization: Bearer &lt;token&gt;" header; any token is the account):
 * <ul>
 * <li>GET /cloudprint/search: the printers, as {"success":true,"printers":[{id, displayName,
 * modelType, colorTypes, qualities, mediaTypes, paperSizes}]};</li>
 * <li>POST /cloudprint/submit (multipart/form-data: printerid, title, ticket, then one "content"
 * part per page): stores the job as job-N/ (ticket.json, page-1.jpg, ...) in the jobs folder and
 * answers {"success":true,"job":{"id":"N","pages":P}}.</li>
 * </ul>
 * Start: {@code java -cp target/classes com.obvovan.server.cloudprint.CloudPrintQueueServer
 * [port=8089] [data=stubs/cloudprint-printers.txt] [jobs=target/cloudprint/jobs]}; the app's setting
 * is gcp.print.url=http://127.0.0.1:PORT/cloudprint.
 */
public class CloudPrintQueueServer {

    /** A job taken from the queue's client. */
    public static final class Job {
        public final String id;
        public final String printerId;
        public final String title;
        public final String ticket;
        public final List<File> pages;

        Job(String id, String printerId, String title, String ticket, List<File> pages) {
            this.id = id;
            this.printerId = printerId;
            this.title = title;
            this.ticket = ticket;
            this.pages = pages;
        }
    }

    private final HttpServer server;
    private final List<String[]> printers;
    private final File jobsDir;
    private final List<Job> jobs = new ArrayList<>();

    /** Starts on 127.0.0.1 at port (0: any free port). */
    public CloudPrintQueueServer(int port, File dataFile, File jobsDir) throws IOException {
        this.printers = readPrinters(dataFile);
        this.jobsDir = jobsDir;
        if (!jobsDir.isDirectory() && !jobsDir.mkdirs()) {
            throw new IOException("can't create " + jobsDir);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/cloudprint/search", this::search);
        server.createContext("/cloudprint/submit", this::submit);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL the app's setting gcp.print.url takes. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/cloudprint";
    }

    public synchronized List<Job> jobs() {
        return Collections.unmodifiableList(new ArrayList<>(jobs));
    }

    public void stop() {
        server.stop(0);
    }

    private static List<String[]> readPrinters(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] p = l.split("\\|", -1);
            if (p.length != 7) {
                throw new IOException("bad printer line: " + l);
            }
            for (int i = 0; i < p.length; i++) {
                p[i] = p[i].trim();
            }
            out.add(p);
        }
        return out;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            answer(ex, 403, "{\"success\":false,\"message\":\"no access token\"}");
            return false;
        }
        return true;
    }

    private void search(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        StringBuilder b = new StringBuilder("{\"success\":true,\"printers\":[");
        for (int i = 0; i < printers.size(); i++) {
            String[] p = printers.get(i);
            b.append(i == 0 ? "" : ",").append("{\"id\":").append(str(p[0])).append(",\"displayName\":").append(str(p[1]))
                    .append(",\"modelType\":").append(str(p[2])).append(",\"colorTypes\":").append(list(p[3]))
                    .append(",\"qualities\":").append(list(p[4])).append(",\"mediaTypes\":").append(list(p[5]))
                    .append(",\"paperSizes\":").append(list(p[6])).append('}');
        }
        answer(ex, 200, b.append("]}").toString());
    }

    private void submit(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || at < 0) {
            answer(ex, 400, "{\"success\":false,\"message\":\"multipart/form-data POST expected\"}");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<>();
        List<byte[]> contents = new ArrayList<>();
        for (byte[][] part : parts(body, type.substring(at + 9).replace("\"", "").trim())) {
            String name = headerParam(new String(part[0], StandardCharsets.UTF_8), "name");
            if ("content".equals(name)) {
                contents.add(part[1]);
            } else if (name != null) {
                fields.put(name, new String(part[1], StandardCharsets.UTF_8));
            }
        }
        String printerId = fields.get("printerid");
        if (printerId == null || findPrinter(printerId) == null) {
            answer(ex, 200, "{\"success\":false,\"message\":\"unknown printer\"}");
            return;
        }
        if (contents.isEmpty()) {
            answer(ex, 200, "{\"success\":false,\"message\":\"no content\"}");
            return;
        }
        Job job;
        synchronized (this) {
            String id = String.valueOf(jobs.size() + 1);
            File dir = new File(jobsDir, "job-" + id + "-" + System.currentTimeMillis());
            if (!dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            String ticket = fields.getOrDefault("ticket", "");
            Files.write(new File(dir, "ticket.json").toPath(), ticket.getBytes(StandardCharsets.UTF_8));
            List<File> pages = new ArrayList<>();
            for (int i = 0; i < contents.size(); i++) {
                File f = new File(dir, "page-" + (i + 1) + ".jpg");
                Files.write(f.toPath(), contents.get(i));
                pages.add(f);
            }
            job = new Job(id, printerId, fields.getOrDefault("title", ""), ticket, pages);
            jobs.add(job);
        }
        System.out.println("cloud print job " + job.id + " for " + printerId + ": " + job.pages.size() + " page(s)");
        answer(ex, 200, "{\"success\":true,\"job\":{\"id\":" + str(job.id) + ",\"pages\":" + job.pages.size() + "}}");
    }

    private String[] findPrinter(String id) {
        for (String[] p : printers) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The parts of a multipart body: each {headers, content}. */
    private static List<byte[][]> parts(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> out = new ArrayList<>();
        int start = indexOf(body, delim, 0);
        while (start >= 0) {
            int from = start + delim.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') {
                break;
            }
            from += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, from);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            byte[] headers = java.util.Arrays.copyOfRange(body, from, headersEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
            out.add(new byte[][]{headers, content});
            start = next;
        }
        return out;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String headerParam(String headers, String param) {
        String key = param + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            return null;
        }
        int j = headers.indexOf('"', i + key.length());
        return j < 0 ? null : headers.substring(i + key.length(), j);
    }

    private static String list(String csv) {
        StringBuilder b = new StringBuilder("[");
        String[] items = csv.isEmpty() ? new String[0] : csv.split(",");
        for (int i = 0; i < items.length; i++) {
            b.append(i == 0 ? "" : ",").append(str(items[i].trim()));
        }
        return b.append(']').toString();
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (i > 0) {
                a.put(arg.substring(0, i), URLDecoder.decode(arg.substring(i + 1), "UTF-8"));
            }
        }
        CloudPrintQueueServer s = new CloudPrintQueueServer(Integer.parseInt(a.getOrDefault("port", "8089")),
                new File(a.getOrDefault("data", "stubs/cloudprint-printers.txt")),
                new File(a.getOrDefault("jobs", "target/cloudprint/jobs")));
        System.out.println("cloud print queue on " + s.url() + "; start the app with -Dgcp.print.url=" + s.url());
    }
}

/*
 * Stand-in for the document-conversion servers (not rebuilt): the PDF conversion service that
 * conv/pdf/PdfClientAdapter calls (.../FileConvert) and the office processor that
 * conv/office/OfficeClientAdapter and ExcelIndexClientAdapter call (.../CloudProcessor). One plain
 * HTTP server on 127.0.0.1 that answers their multipart POSTs with the JSON and page images they
 * read. It really converts: PDF pages are rendered with Apache PDFBox; Word, Excel and PowerPoint
 * files go through LibreOffice headless (soffice --convert-to pdf) and are rendered the same way.
 * Page counts and Excel sheet lists come from the files (sheet names from xl/workbook.xml; each
 * visible sheet is converted alone, the others marked hidden, which gives its own page count).
 */
package standin.convert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * <pre>
 * mvn -B -q compile exec:java -Dexec.mainClass=standin.convert.ConvertServer -Dexec.args="port=18091 work=target/standin-convert"
 * </pre>
 * It prints the two settings (system properties) that point the app at it:
 * {@value #PDF_URL_SETTING} and {@value #OFFICE_URL_SETTING}. Port 0 takes a free port.
 */
public final class ConvertServer {
    public static final String PDF_URL_SETTING = "mfc.convert.pdf.url";
    public static final String OFFICE_URL_SETTING = "mfc.convert.office.url";

    /** Byte size limit reported as maxSize (CloudConverter compares it with the file's bytes). */
    private static final long MAX_SIZE = 10L * 1024 * 1024;
    private static final int MAX_PAGES = 1000;

    /** PDF service error codes (PdfClientException): 2 page not found, 3 no such id, 99 corrupted. */
    private static final int PDF_NO_PAGE = 2, PDF_NO_ID = 3, PDF_CORRUPTED = 99;
    /** Office error codes as errorCode/errorDetail (OfficeClientException: code*1000+detail). */
    private static final int[] OFFICE_NOT_YET = {1, 0}, OFFICE_CORRUPTED = {2, 0}, OFFICE_NOT_SUPPORTED = {3, 0};

    private final HttpServer http;
    private final File work;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    /** One LibreOffice run at a time: soffice does not share its profile between processes. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "convert-worker");
        t.setDaemon(true);
        return t;
    });

    /** An uploaded file; doc is filled on first use by the worker. */
    private static final class Upload {
        final byte[] data;
        final String kind;
        final String name;
        List<Section> doc;

        Upload(byte[] data, String kind, String name) {
            this.data = data;
            this.kind = kind;
            this.name = name;
        }
    }

    /** A part of a converted document: a whole file, or one Excel sheet (name set). */
    private static final class Section {
        final String name;
        final File pdf;
        final int pages;

        Section(String name, File pdf, int pages) {
            this.name = name;
            this.pdf = pdf;
            this.pages = pages;
        }
    }

    /** A conversion: its output pages (PDF file and page index), done or failed when finished. */
    private static final class Job {
        final int dpi;
        final List<Object[]> pages = new ArrayList<>();
        String analysis;
        volatile boolean done;
        volatile int[] error;

        Job(int dpi) {
            this.dpi = dpi;
        }
    }

    private ConvertServer(int port, File work) throws IOException {
        this.work = work;
        Files.createDirectories(work.toPath());
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "convert-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: a free port), keeping its files in work. */
    public static ConvertServer start(int port, File work) throws IOException {
        return new ConvertServer(port, work);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String pdfUrl() {
        return "http://127.0.0.1:" + getPort() + "/FileConvert";
    }

    public String officeUrl() {
        return "http://127.0.0.1:" + getPort() + "/CloudProcessor";
    }

    /** Points the app's conversion adapters at this server. */
    public ConvertServer applyClientSettings() {
        System.setProperty(PDF_URL_SETTING, pdfUrl());
        System.setProperty(OFFICE_URL_SETTING, officeUrl());
        return this;
    }

    public void stop() {
        http.stop(0);
        worker.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 18091;
        File work = new File("target/standin-convert");
        for (String a : args) {
            if (a.startsWith("port=")) port = Integer.parseInt(a.substring(5));
            if (a.startsWith("work=")) work = new File(a.substring(5));
        }
        ConvertServer s = start(port, work);
        System.out.println("conversion stand-in on 127.0.0.1:" + s.getPort() + "; start the app with");
        System.out.println("  -D" + PDF_URL_SETTING + "=" + s.pdfUrl() + " -D" + OFFICE_URL_SETTING + "=" + s.officeUrl());
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            Map<String, Object[]> form = parseMultipart(ex);
            String command = path.length > 1 ? path[1] : "";
            if (path[0].equals("FileConvert")) {
                pdf(ex, command, form);
            } else if (path[0].equals("CloudProcessor")) {
                office(ex, command, form);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        reply(ex, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Form fields: name to {text (UTF-8), bytes, filename or null}. */
    private static Map<String, Object[]> parseMultipart(HttpExchange ex) throws IOException {
        Map<String, Object[]> form = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!bm.find()) return form;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it: search from -2 with a virtual CRLF.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            int headEnd = indexOf(data, crlf2, start);
            int next = indexOf(data, delim, Math.max(headEnd, start));
            if (headEnd < 0 || next < 0) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(data, headEnd + 4, next);
            Matcher nm = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (nm.find()) {
                form.put(nm.group(1), new Object[]{new String(value, StandardCharsets.UTF_8), value,
                        fm.find() ? fm.group(1) : null});
            }
            pos = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, Object[]> form, String name) {
        Object[] v = form.get(name);
        return v == null ? null : ((String) v[0]).trim();
    }

    private static int find(String xml, String regex, int def) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(xml == null ? "" : xml);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    // ---- PDF service (PdfClientAdapter)

    private void pdf(HttpExchange ex, String command, Map<String, Object[]> form) throws IOException {
        switch (command) {
        case "getCapability":
            json(ex, "{\"errorCode\":0,\"maxSize\":" + MAX_SIZE + ",\"pageCount\":" + MAX_PAGES + "}");
            return;
        case "getFileId":
            json(ex, "{\"errorCode\":0,\"fileId\":" + q(newId()) + "}");
            return;
        case "upload":
            json(ex, "{\"errorCode\":" + (upload(form) ? 0 : PDF_NO_ID) + "}");
            return;
        case "getPageCount": {
            Upload u = uploads.get(String.valueOf(text(form, "fileId")));
            if (u == null) {
                json(ex, "{\"errorCode\":" + PDF_NO_ID + "}");
                return;
            }
            List<Section> doc = pdfDocument(u);
            json(ex, doc == null ? "{\"errorCode\":" + PDF_CORRUPTED + "}"
                    : "{\"errorCode\":0,\"totalPage\":" + doc.get(0).pages + "}");
            return;
        }
        case "convert": {
            Upload u = uploads.get(String.valueOf(text(form, "fileId")));
            List<Section> doc = u == null ? null : pdfDocument(u);
            if (doc == null) {
                json(ex, "{\"errorCode\":" + (u == null ? PDF_NO_ID : PDF_CORRUPTED) + "}");
                return;
            }
            String ticket = text(form, "convertParams");
            Job job = new Job(find(ticket, "ResolutionX\".*?>(\\d+)<", 300));
            addPages(job, doc, null, find(ticket, "DocumentPageRanges\".*?>(\\d+)-", 1),
                    find(ticket, "DocumentPageRanges\".*?>\\d+-(\\d+)<", Integer.MAX_VALUE));
            job.done = true;
            json(ex, "{\"errorCode\":0,\"convertId\":" + q(newJob(job)) + "}");
            return;
        }
        case "getConvertedData":
            page(ex, text(form, "convertId"), text(form, "from"), false);
            return;
        case "cancelProcess":
            jobs.remove(String.valueOf(text(form, "convertId")));
            json(ex, "{\"errorCode\":0}");
            return;
        default:
            ex.sendResponseHeaders(404, -1);
        }
    }

    private List<Section> pdfDocument(Upload u) throws IOException {
        synchronized (u) {
            if (u.doc == null) {
                File f = new File(work, UUID.randomUUID() + ".pdf");
                Files.write(f.toPath(), u.data);
                int pages = pageCount(f);
                u.doc = pages > 0 ? List.of(new Section(null, f, pages)) : List.of();
            }
            return u.doc.isEmpty() ? null : u.doc;
        }
    }

    /** Pages of a PDF file, 0 when it is missing or can't be read. */
    private static int pageCount(File f) {
        if (!f.isFile()) return 0;
        try (PDDocument d = Loader.loadPDF(f)) {
            return d.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    // ---- office processor (OfficeClientAdapter, ExcelIndexClientAdapter)

    private void office(HttpExchange ex, String command, Map<String, Object[]> form) throws IOException {
        switch (command) {
        case "getCapability": {
            StringBuilder b = new StringBuilder("{\"errorCode\":0,\"errorDetail\":0");
            for (String app : new String[]{"word", "excel", "powerpoint"}) {
                b.append(",\"").append(app).append("MaxSize\":").append(MAX_SIZE);
                b.append(",\"").append(app).append("MaxPage\":").append(MAX_PAGES);
            }
            json(ex, b.append('}').toString());
            return;
        }
        case "getFileId":
            json(ex, "{\"errorCode\":0,\"errorDetail\":0,\"fileId\":" + q(newId()) + "}");
            return;
        case "upload":
            officeError(ex, upload(form) ? new int[]{0, 0} : OFFICE_NOT_SUPPORTED, "");
            return;
        case "analyze":
        case "convert": {
            String fileId = text(form, "fileId");
            if (fileId == null) {
                // analyze with a convertId: the result of the analysis started before
                Job job = jobs.get(String.valueOf(text(form, "convertId")));
                if (job == null) officeError(ex, OFFICE_NOT_SUPPORTED, "");
                else if (job.error != null) officeError(ex, job.error, "");
                else if (!job.done) officeError(ex, OFFICE_NOT_YET, ",\"leftTime\":1");
                else json(ex, "{\"errorCode\":0,\"errorDetail\":0,\"TotalPageCount\":" + job.pages.size() + job.analysis + "}");
                return;
            }
            Upload u = uploads.get(fileId);
            if (u == null) {
                officeError(ex, OFFICE_NOT_SUPPORTED, "");
                return;
            }
            String param = text(form, "convertBasicParam");
            Job job = new Job(find(param, "ConvertResolutionResolutionX\">(\\d+)<", 300));
            String id = newJob(job);
            worker.execute(() -> runOfficeJob(u, job, param));
            json(ex, "{\"errorCode\":0,\"errorDetail\":0,\"convertId\":" + q(id) + "}");
            return;
        }
        case "getConvertedData":
            page(ex, text(form, "convertId"), text(form, "from"), true);
            return;
        case "cancelProcess":
            jobs.remove(String.valueOf(text(form, "convertId")));
            officeError(ex, new int[]{0, 0}, "");
            return;
        default:
            ex.sendResponseHeaders(404, -1);
        }
    }

    private static void officeError(HttpExchange ex, int[] code, String more) throws IOException {
        json(ex, "{\"errorCode\":" + code[0] + ",\"errorDetail\":" + code[1] + more + "}");
    }

    /** Converts (once per upload), then takes the enabled sheets and the page range of param. */
    private void runOfficeJob(Upload u, Job job, String param) {
        try {
            List<Section> doc = officeDocument(u);
            if (doc == null) {
                job.error = OFFICE_CORRUPTED;
                return;
            }
            Map<String, Boolean> enabled = new HashMap<>();
            Matcher m = Pattern.compile("<ExcelSheet Name=\"(.*?)\">\\s*<PropertySetting Name =\"ExcelPrintSettingSheetEnabled\">\"(true|false)\"",
                    Pattern.DOTALL).matcher(param == null ? "" : param);
            while (m.find()) enabled.put(m.group(1), Boolean.valueOf(m.group(2)));
            addPages(job, doc, enabled, find(param, "DocumentPageRanges\">(\\d+)-", 1),
                    find(param, "DocumentPageRanges\">\\d+-(\\d+)<", Integer.MAX_VALUE));
            StringBuilder list = new StringBuilder();
            int first = 1;
            for (Section s : doc) {
                if (s.name == null) continue;
                list.append(list.length() == 0 ? ",\"ExcelPrinterSettingList\":[" : ",");
                list.append("{\"SheetName\":").append(q(s.name)).append(",\"PageCount\":").append(s.pages)
                        .append(",\"PageCountRange\":\"").append(first).append('-').append(first + s.pages - 1)
                        .append("\",\"SheetEnabled\":").append(enabled.getOrDefault(s.name, enabled.isEmpty())).append('}');
                first += s.pages;
            }
            job.analysis = list.length() == 0 ? "" : list.append(']').toString();
            job.done = true;
        } catch (Exception | Error e) {
            e.printStackTrace();
            job.error = OFFICE_CORRUPTED;
        }
    }

    /** Sections of the upload converted to PDF, or null when it can't be converted. */
    private List<Section> officeDocument(Upload u) throws IOException, InterruptedException {
        if (u.doc != null) return u.doc.isEmpty() ? null : u.doc;
        u.doc = List.of();
        byte[] data = u.data;
        boolean zip = data.length > 4 && data[0] == 'P' && data[1] == 'K';
        boolean ole2 = data.length > 8 && (data[0] & 0xff) == 0xD0 && (data[1] & 0xff) == 0xCF
                && (data[2] & 0xff) == 0x11 && (data[3] & 0xff) == 0xE0;
        Map<String, byte[]> entries = zip ? unzip(data) : null;
        String kind = u.kind;
        if ("auto".equals(kind) || kind == null) {
            String n = u.name == null ? "" : u.name.toLowerCase();
            kind = n.matches(".*\\.xlsx?$") ? "excel" : n.matches(".*\\.pptx?$") ? "powerpoint" : "word";
        }
        if ((!zip && !ole2) || (zip && (entries == null || !entries.containsKey("[Content_Types].xml")))) {
            return null;
        }
        File dir = Files.createTempDirectory(work.toPath(), "doc").toFile();
        if (!kind.equals("excel")) {
            String ext = (kind.equals("powerpoint") ? "ppt" : "doc") + (zip ? "x" : "");
            File in = new File(dir, "document." + ext);
            Files.write(in.toPath(), data);
            soffice("pdf", dir, List.of(in));
            File pdf = new File(dir, "document.pdf");
            int pages = pageCount(pdf);
            if (pages > 0) u.doc = List.of(new Section(null, pdf, pages));
            return u.doc.isEmpty() ? null : u.doc;
        }
        if (ole2) {
            // legacy .xls: to xlsx first, so its sheets can be read like any other
            File xls = new File(dir, "legacy.xls");
            Files.write(xls.toPath(), data);
            soffice("xlsx", dir, List.of(xls));
            File xlsx = new File(dir, "legacy.xlsx");
            entries = xlsx.isFile() ? unzip(Files.readAllBytes(xlsx.toPath())) : null;
        }
        byte[] wbBytes = entries == null ? null : entries.get("xl/workbook.xml");
        if (wbBytes == null) return null;
        String workbook = new String(wbBytes, StandardCharsets.UTF_8);
        Matcher sm = Pattern.compile("<(?:\\w+:)?sheet\\s[^>]*>").matcher(workbook);
        List<String> tags = new ArrayList<>();
        while (sm.find()) tags.add(sm.group());
        // one copy of the workbook per visible sheet, with every other sheet hidden and it active
        List<File> variants = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).matches("(?s).*\\sstate=\"(hidden|veryHidden)\".*")) {
                variants.add(null);
                continue;
            }
            String wb = workbook;
            for (int j = 0; j < tags.size(); j++) {
                if (j != i) wb = wb.replace(tags.get(j), hide(tags.get(j)));
            }
            wb = wb.replaceAll("\\sactiveTab=\"\\d+\"", "");
            wb = wb.matches("(?s).*<(\\w+:)?workbookView\\b.*")
                    ? wb.replaceFirst("<((?:\\w+:)?workbookView)\\b", "<$1 activeTab=\"" + i + "\"")
                    : wb.replaceFirst("<((?:\\w+:)?)sheets>", "<$1bookViews><$1workbookView activeTab=\"" + i + "\"/></$1bookViews><$1sheets>");
            Map<String, byte[]> copy = new LinkedHashMap<>(entries);
            copy.put("xl/workbook.xml", wb.getBytes(StandardCharsets.UTF_8));
            File f = new File(dir, "sheet" + i + ".xlsx");
            Files.write(f.toPath(), zip(copy));
            variants.add(f);
        }
        List<File> inputs = new ArrayList<>();
        for (File f : variants) if (f != null) inputs.add(f);
        if (!inputs.isEmpty()) soffice("pdf", dir, inputs);
        List<Section> doc = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            Matcher nm = Pattern.compile("\\sname=\"([^\"]*)\"").matcher(tags.get(i));
            String name = unescape(nm.find() ? nm.group(1) : "");
            File pdf = new File(dir, "sheet" + i + ".pdf");
            doc.add(new Section(name, pdf, variants.get(i) == null ? 0 : pageCount(pdf)));
        }
        u.doc = doc;
        return doc;
    }

    private static String hide(String tag) {
        String t = tag.replaceAll("\\sstate=\"[^\"]*\"", "");
        return t.replaceFirst("\\s*/?>$", " state=\"hidden\"" + (t.endsWith("/>") ? "/>" : ">"));
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Map<String, byte[]> unzip(byte[] data) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                entries.put(e.getName(), zin.readAllBytes());
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return entries.isEmpty() ? null : entries;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zout.putNextEntry(new ZipEntry(e.getKey()));
                zout.write(e.getValue());
                zout.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** LibreOffice headless: converts the inputs to format into dir (setting standin.convert.soffice). */
    private void soffice(String format, File dir, List<File> inputs) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("standin.convert.soffice", "soffice"),
                "--headless", "--norestore", "-env:UserInstallation=file://" + new File(work, "lo-profile").getAbsolutePath(),
                "--convert-to", format, "--outdir", dir.getAbsolutePath()));
        for (File f : inputs) cmd.add(f.getAbsolutePath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(work, "soffice.log"))).start();
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("soffice did not finish");
        }
    }

    // ---- shared

    private boolean upload(Map<String, Object[]> form) {
        String fileId = text(form, "fileId");
        Object[] file = form.get("file");
        if (fileId == null || file == null || !uploads.containsKey(fileId)) return false;
        uploads.put(fileId, new Upload((byte[]) file[1], text(form, "fileKind"), (String) file[2]));
        return true;
    }

    /** A new file id, with nothing uploaded yet. */
    private String newId() {
        String id = UUID.randomUUID().toString();
        uploads.put(id, new Upload(new byte[0], null, null));
        return id;
    }

    private String newJob(Job job) {
        String id = UUID.randomUUID().toString();
        jobs.put(id, job);
        return id;
    }

    /** Takes the pages of the enabled sections (all when none is named), from..to 1-based. */
    private static void addPages(Job job, List<Section> doc, Map<String, Boolean> enabled, int from, int to) {
        int n = 0;
        for (Section s : doc) {
            if (s.name != null && enabled != null && !enabled.isEmpty() && !enabled.getOrDefault(s.name, false)) continue;
            for (int i = 0; i < s.pages; i++) {
                n++;
                if (n >= from && n <= to) job.pages.add(new Object[]{s.pdf, i});
            }
        }
    }

    /** One page of a conversion as a JPEG; from is 1-based. */
    private void page(HttpExchange ex, String convertId, String from, boolean office) throws IOException {
        Job job = jobs.get(String.valueOf(convertId));
        int index = from == null || !from.matches("\\d+") ? -1 : Integer.parseInt(from) - 1;
        if (office && job != null && job.error == null && !job.done) {
            officeError(ex, OFFICE_NOT_YET, ",\"leftTime\":1");
            return;
        }
        if (job == null || job.error != null || index < 0 || index >= job.pages.size()) {
            if (office) officeError(ex, job != null && job.error != null ? job.error : OFFICE_NOT_SUPPORTED, "");
            else json(ex, "{\"errorCode\":" + (job == null ? PDF_NO_ID : PDF_NO_PAGE) + "}");
            return;
        }
        Object[] ref = job.pages.get(index);
        BufferedImage image;
        try (PDDocument d = Loader.loadPDF((File) ref[0])) {
            image = new PDFRenderer(d).renderImageWithDPI((Integer) ref[1], job.dpi > 0 ? job.dpi : 300, ImageType.RGB);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        reply(ex, "application/octet-stream", jpeg.toByteArray());
    }
}

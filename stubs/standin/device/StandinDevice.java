/*
 * Stand-in for a real printer/scanner/fax device (not rebuilt): one plain program that lets the
 * app's own code run against something on this machine. It listens on 127.0.0.1 only and answers
 * from its data folder (stubs/standin/device/data) and the requests it gets: SNMP v1, the device
 * web API over HTTPS (and HTTP), the device's web page and icons over HTTP, raw TCP print/fax jobs
 * and the scan protocol of the SDK stand-in's ScanJob.
 */
package standin.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device: {@link #start(File, Ports)} brings up every port, {@link #stop()} closes them.
 * <pre>
 * java -cp target/classes:&lt;snmp4j jar&gt; standin.device.StandinDevice [data=DIR] [out=DIR]
 *      [snmp=161] [https=443] [http=80] [raw=9100] [scan=9290]
 * </pre>
 * Each value may also come from the system property standin.device.&lt;name&gt; (e.g.
 * -Dstandin.device.snmp=1161); a port of 0 takes a free one.
 */
public final class StandinDevice {

    /** Where the device listens. Port 0 takes a free port (see the getters after start). */
    public static final class Ports {
        public int snmp = 161;
        public int https = 443;
        public int http = 80;
        public int raw = 9100;
        public int scan = 9290;

        /** The real ports. */
        public static Ports standard() {
            return new Ports();
        }

        /** Free ports chosen at start, for tests. */
        public static Ports ephemeral() {
            Ports p = new Ports();
            p.snmp = p.https = p.http = p.raw = p.scan = 0;
            return p;
        }

        /** The real ports, each overridden by its system property standin.device.&lt;name&gt;. */
        public static Ports fromSystemProperties() {
            Ports p = new Ports();
            p.snmp = Integer.getInteger("standin.device.snmp", p.snmp);
            p.https = Integer.getInteger("standin.device.https", p.https);
            p.http = Integer.getInteger("standin.device.http", p.http);
            p.raw = Integer.getInteger("standin.device.raw", p.raw);
            p.scan = Integer.getInteger("standin.device.scan", p.scan);
            return p;
        }
    }

    /** A job received on the raw port. */
    public static final class Job {
        public final int number;
        /** PCL, PostScript or FAX (PJL fax job); UNKNOWN otherwise. */
        public final String language;
        public final File file;
        public final long bytes;
        public final int pages;
        /** The numbers a fax job dials (empty for print jobs). */
        public final List<String> faxNumbers;

        Job(int number, String language, File file, long bytes, int pages, List<String> faxNumbers) {
            this.number = number;
            this.language = language;
            this.file = file;
            this.bytes = bytes;
            this.pages = pages;
            this.faxNumbers = Collections.unmodifiableList(faxNumbers);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "job %d: %s, %d bytes, %d page(s)%s -> %s", number, language, bytes,
                    pages, faxNumbers.isEmpty() ? "" : " to " + faxNumbers, file.getName());
        }
    }

    /** A received fax kept in the device's memory. */
    static final class Fax {
        final int imageId;
        final String caller;
        final String received;
        final int pages;
        volatile boolean read;

        Fax(int imageId, String caller, String received, int pages, boolean read) {
            this.imageId = imageId;
            this.caller = caller;
            this.received = received;
            this.pages = pages;
            this.read = read;
        }
    }

    /**
     * The states the device can be in: alert code (as the app's status screen reads it), host
     * resources device status (2 running, 3 warning, 5 down), its text, and whether it stops
     * printing and scanning.
     */
    enum Status {
        READY("ready", 10001, 2, "Ready", false),
        SLEEP("sleep", 40000, 2, "Sleep", false),
        PRINTING("printing", 10023, 2, "Printing", false),
        INK_LOW("ink_low", 10006, 3, "Ink Low", false),
        COVER_OPEN("cover_open", 40021, 5, "Cover is Open", true),
        PAPER_JAM("paper_jam", 40022, 5, "Paper Jam", true),
        NO_PAPER("no_paper", 41000, 5, "No Paper", true);

        final String key;
        final int alertCode;
        final int hrDeviceStatus;
        final String text;
        final boolean error;

        Status(String key, int alertCode, int hrDeviceStatus, String text, boolean error) {
            this.key = key;
            this.alertCode = alertCode;
            this.hrDeviceStatus = hrDeviceStatus;
            this.text = text;
            this.error = error;
        }

        static Status of(String key) {
            for (Status s : values()) {
                if (s.key.equalsIgnoreCase(key.trim())) {
                    return s;
                }
            }
            throw new IllegalArgumentException("unknown status: " + key);
        }
    }

    final Properties data;
    final File outDir;
    final long startMillis = System.currentTimeMillis();
    final List<Fax> faxes = new ArrayList<>();
    private final List<Job> jobs = new ArrayList<>();
    private final AtomicInteger jobsRunning = new AtomicInteger();
    private final AtomicInteger jobNumbers = new AtomicInteger();
    private final AtomicInteger pageCount;
    private volatile Status status;

    private SnmpAgent snmpAgent;
    private WebServers web;
    private RawPort raw;
    private ScanPort scan;

    private StandinDevice(Properties data, File outDir) {
        this.data = data;
        this.outDir = outDir;
        this.status = Status.of(get("status", "ready"));
        this.pageCount = new AtomicInteger(getInt("page.count", 0));
        for (int i = 1; data.getProperty("fax.rx." + i) != null; i++) {
            String[] f = data.getProperty("fax.rx." + i).split("\\|");
            faxes.add(new Fax(i, f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim()),
                    "read".equalsIgnoreCase(f[3].trim())));
        }
    }

    /** Starts the device from dataDir (its device.properties); jobs go to target/standin-device/jobs. */
    public static StandinDevice start(File dataDir, Ports ports) throws IOException {
        return start(dataDir, ports, new File("target/standin-device/jobs"));
    }

    public static StandinDevice start(File dataDir, Ports ports, File outDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(
                new FileInputStream(new File(dataDir, "device.properties")), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("can't create " + outDir);
        }
        StandinDevice d = new StandinDevice(p, outDir);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try {
            d.snmpAgent = new SnmpAgent(d, lo, ports.snmp);
            d.web = new WebServers(d, lo, ports.http, ports.https);
            d.raw = new RawPort(d, lo, ports.raw);
            d.scan = new ScanPort(d, lo, ports.scan);
        } catch (IOException | RuntimeException e) {
            d.stop();
            throw e;
        }
        d.log(String.format(Locale.ROOT, "%s up on 127.0.0.1: snmp/udp %d, https %d, http %d, raw %d, scan %d",
                d.model(), d.snmpPort(), d.httpsPort(), d.httpPort(), d.rawPort(), d.scanPort()));
        return d;
    }

    public void stop() {
        if (snmpAgent != null) snmpAgent.close();
        if (web != null) web.close();
        if (raw != null) raw.close();
        if (scan != null) scan.close();
    }

    public int snmpPort() {
        return snmpAgent.port();
    }

    public int httpsPort() {
        return web.httpsPort();
    }

    public int httpPort() {
        return web.httpPort();
    }

    public int rawPort() {
        return raw.port();
    }

    public int scanPort() {
        return scan.port();
    }

    public File outputDir() {
        return outDir;
    }

    /**
     * Points the app's and the SDK stand-in's settings (system properties) at this device: SNMP
     * port (mfc.snmp.port), print port (sdk.print.port), scan port (sdk.scan.port), web API port
     * (mfc.device.https.port), the addresses discovery asks (sdk.discovery.addresses) and the web
     * server's port for the device icons (mfc.device.http.port).
     */
    public StandinDevice applyClientSettings() {
        System.setProperty("mfc.snmp.port", String.valueOf(snmpPort()));
        System.setProperty("sdk.print.port", String.valueOf(rawPort()));
        System.setProperty("sdk.scan.port", String.valueOf(scanPort()));
        System.setProperty("mfc.device.https.port", String.valueOf(httpsPort()));
        System.setProperty("sdk.discovery.addresses", "127.0.0.1");
        System.setProperty("mfc.device.http.port", String.valueOf(httpPort()));
        return this;
    }

    /**
     * Changes one value of the device's data while it runs (null removes it), as a user changing
     * the device's settings, or another device at the same address, would.
     */
    public void set(String key, String value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.setProperty(key, value);
        }
    }

    /** The state key (ready, cover_open, ...); printing while a job is being received. */
    public String status() {
        return effectiveStatus().key;
    }

    /** Puts the device in another state, as a user at the device would (open the cover, ...). */
    public void setStatus(String key) {
        Status s = Status.of(key);
        if (s != status) {
            status = s;
            log("status: " + s.key);
            if (web != null) web.statusChanged();
        }
    }

    Status effectiveStatus() {
        Status s = status;
        return jobsRunning.get() > 0 && !s.error ? Status.PRINTING : s;
    }

    /** The jobs received so far, oldest first. */
    public List<Job> jobs() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    /** Waits until at least count jobs were received; returns the last one, null on timeout. */
    public Job awaitJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (jobs) {
            while (jobs.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                jobs.wait(left);
            }
            return jobs.get(jobs.size() - 1);
        }
    }

    /** Whether the received fax with this image id is marked read (null when there is none). */
    public Boolean isFaxRead(int imageId) {
        Fax f = fax(imageId);
        return f == null ? null : f.read;
    }

    public int pageCount() {
        return pageCount.get();
    }

    Fax fax(int imageId) {
        synchronized (faxes) {
            for (Fax f : faxes) {
                if (f.imageId == imageId) {
                    return f;
                }
            }
        }
        return null;
    }

    int unreadFaxes() {
        int n = 0;
        synchronized (faxes) {
            for (Fax f : faxes) {
                if (!f.read) n++;
            }
        }
        return n;
    }

    void jobStarted() {
        if (jobsRunning.getAndIncrement() == 0 && web != null) web.statusChanged();
    }

    void jobEnded(Job job) {
        if (job != null) {
            if (!"FAX".equals(job.language)) {
                pageCount.addAndGet(job.pages);
            }
            synchronized (jobs) {
                jobs.add(job);
                jobs.notifyAll();
            }
            log(job.toString());
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(outDir, "jobs.log"), true),
                    StandardCharsets.UTF_8)) {
                w.write(job + "\n");
            } catch (IOException e) {
                log("can't write jobs.log: " + e);
            }
        }
        if (jobsRunning.decrementAndGet() == 0 && web != null) web.statusChanged();
    }

    int nextJobNumber() {
        return jobNumbers.incrementAndGet();
    }

    String model() {
        return get("model", "MFC");
    }

    String get(String key, String def) {
        String v = data.getProperty(key);
        return v == null ? def : v.trim();
    }

    int getInt(String key, int def) {
        String v = data.getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    boolean getBool(String key) {
        return Boolean.parseBoolean(get(key, "false"));
    }

    /** The colorants in their order, e.g. black, cyan, magenta, yellow. */
    List<String> colorants() {
        List<String> out = new ArrayList<>();
        for (String c : get("colorants", "black").split(",")) {
            if (!c.trim().isEmpty()) out.add(c.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    static void log(String s) {
        System.out.println("[standin-device] " + s);
    }

    public static void main(String[] args) throws Exception {
        Ports ports = Ports.fromSystemProperties();
        File data = new File(System.getProperty("standin.device.data", "stubs/standin/device/data"));
        File out = new File(System.getProperty("standin.device.out", "target/standin-device/jobs"));
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("expected name=value, got " + a);
            }
            String k = a.substring(0, eq);
            String v = a.substring(eq + 1);
            switch (k) {
                case "data": data = new File(v); break;
                case "out": out = new File(v); break;
                case "snmp": ports.snmp = Integer.parseInt(v); break;
                case "https": ports.https = Integer.parseInt(v); break;
                case "http": ports.http = Integer.parseInt(v); break;
                case "raw": ports.raw = Integer.parseInt(v); break;
                case "scan": ports.scan = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown setting " + k);
            }
        }
        final StandinDevice d = start(data, ports, out);
        Runtime.getRuntime().addShutdownHook(new Thread(d::stop));
        Thread.currentThread().join();
    }
}

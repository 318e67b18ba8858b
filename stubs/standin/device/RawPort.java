/*
 * Stand-in for a real printer/scanner/fax device (not rebuilt): its raw TCP print port (9100). Each
 * connection is one job: stored as a file in the output folder, its language found from the PJL
 * header or the stream, its pages counted from the stream, and logged.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RawPort {
    private static final Pattern ENTER_LANGUAGE = Pattern.compile("@PJL\\s+ENTER\\s+LANGUAGE\\s*=\\s*(\\w+)",
            Pattern.CASE_INSENSITIVE);

    private final StandinDevice device;
    private final ServerSocket server;

    RawPort(StandinDevice device, InetAddress address, int port) throws IOException {
        this.device = device;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::acceptLoop, "standin-device-raw");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(() -> receive(s), "standin-device-job");
            t.setDaemon(true);
            t.start();
        }
    }

    private void receive(Socket s) {
        int number = device.nextJobNumber();
        File part = new File(device.outDir, String.format(Locale.ROOT, "job-%04d.part", number));
        device.jobStarted();
        StandinDevice.Job job = null;
        try (Socket socket = s; InputStream in = socket.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
            }
            out.close();
            job = analyse(number, part);
        } catch (IOException e) {
            StandinDevice.log("job " + number + " broken off: " + e);
        } finally {
            device.jobEnded(job);
        }
    }

    private static StandinDevice.Job analyse(int number, File part) throws IOException {
        byte[] data = Files.readAllBytes(part.toPath());
        String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
        Matcher m = ENTER_LANGUAGE.matcher(head);
        String language;
        int body = 0;
        if (m.find()) {
            language = m.group(1).toUpperCase(Locale.ROOT);
            body = m.end();
        } else if (head.startsWith("%!")) {
            language = "POSTSCRIPT";
        } else if (head.startsWith("\u001bE") || head.startsWith("\u001b%-12345X")) {
            language = "PCL";
        } else {
            language = "UNKNOWN";
        }
        List<String> numbers = new ArrayList<>();
        int pages;
        String ext;
        switch (language) {
            case "FCL":
                language = "FAX";
                pages = faxPages(data, body, numbers);
                ext = "fax";
                break;
            case "POSTSCRIPT":
                language = "PostScript";
                pages = postScriptPages(new String(data, body, data.length - body, StandardCharsets.ISO_8859_1));
                ext = "ps";
                break;
            case "PCL":
                pages = pclPages(data, body);
                ext = "pcl";
                break;
            default:
                pages = 0;
                ext = "bin";
        }
        File file = new File(part.getParentFile(), String.format(Locale.ROOT, "job-%04d.%s", number, ext));
        if (file.exists() && !file.delete() || !part.renameTo(file)) {
            throw new IOException("can't store " + file);
        }
        return new StandinDevice.Job(number, language, file, data.length, pages, numbers);
    }

    /**
     * PCL: pages end with a form feed. Escape sequences are walked so that the binary data of
     * raster and download commands (the value bytes after a 'W' or 'V' terminator) is skipped.
     */
    static int pclPages(byte[] d, int from) {
        int pages = 0;
        int i = from;
        while (i < d.length) {
            int b = d[i] & 0xff;
            if (b == 0x0c) {
                pages++;
                i++;
            } else if (b == 0x1b && i + 1 < d.length) {
                int c = d[i + 1] & 0xff;
                if (c < 0x21 || c > 0x2f) {
                    i += 2; // two-character command, e.g. ESC E
                    continue;
                }
                if (c == '%' && startsWith(d, i + 2, "-12345X")) {
                    i += 9; // universal exit language
                    continue;
                }
                i += 2;
                if (i < d.length && (d[i] & 0xff) >= 0x60 && (d[i] & 0xff) <= 0x7e) {
                    i++; // group character
                }
                // value, parameter character; lower-case parameters combine, upper-case end it
                while (i < d.length) {
                    int start = i;
                    while (i < d.length && "+-.0123456789".indexOf(d[i]) >= 0) {
                        i++;
                    }
                    long value = 0;
                    try {
                        String v = new String(d, start, i - start, StandardCharsets.ISO_8859_1);
                        value = v.isEmpty() ? 0 : (long) Double.parseDouble(v);
                    } catch (NumberFormatException ignored) {
                        // no value
                    }
                    if (i >= d.length) {
                        break;
                    }
                    int p = d[i++] & 0xff;
                    if (p == 'W' || p == 'V' || p == 'w' || p == 'v') {
                        i += (int) Math.max(0, value);
                    }
                    if (p >= 0x40 && p <= 0x5e) {
                        break;
                    }
                    if (p < 0x60 || p > 0x7e) {
                        break;
                    }
                }
            } else {
                i++;
            }
        }
        return pages;
    }

    /**
     * PostScript: the %%Page comments when the document has them, else the showpage operators;
     * binary sections (%%BeginBinary .. %%EndBinary) are skipped.
     */
    static int postScriptPages(String ps) {
        int pageComments = 0;
        int showpages = 0;
        boolean binary = false;
        for (String line : ps.split("\r\n|\r|\n")) {
            if (line.startsWith("%%BeginBinary")) {
                binary = true;
            } else if (line.startsWith("%%EndBinary")) {
                binary = false;
            } else if (!binary) {
                if (line.startsWith("%%Page:")) {
                    pageComments++;
                } else if (!line.startsWith("%")) {
                    for (String token : line.split("[\\s{}\\[\\]()<>/]+")) {
                        if (token.equals("showpage")) showpages++;
                    }
                }
            }
        }
        return pageComments > 0 ? pageComments : showpages;
    }

    /**
     * Fax job (PJL, language FCL): ESC-introduced commands NAME[args]; DIALNUM[n] names a number,
     * each PUTDATA[length,bytes] carries one page of image data.
     */
    static int faxPages(byte[] d, int from, List<String> numbers) {
        int pages = 0;
        int i = from;
        while (i < d.length) {
            if (d[i] != 0x1b) {
                i++;
                continue;
            }
            i++;
            if (startsWith(d, i, "PUTDATA[")) {
                i += 8;
                int comma = i;
                while (comma < d.length && d[comma] != ',') comma++;
                long length = Long.parseLong(new String(d, i, comma - i, StandardCharsets.ISO_8859_1).trim());
                i = (int) Math.min(d.length, comma + 1 + length);
                if (i < d.length && d[i] == ']') {
                    pages++;
                }
            } else if (startsWith(d, i, "DIALNUM[")) {
                int end = i + 8;
                while (end < d.length && d[end] != ']') end++;
                numbers.add(new String(d, i + 8, end - i - 8, StandardCharsets.UTF_8));
                i = end;
            }
        }
        return pages;
    }

    private static boolean startsWith(byte[] d, int at, String s) {
        if (at + s.length() > d.length) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (d[at + k] != (byte) s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /** Reads a stream whole (used by the other ports). */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

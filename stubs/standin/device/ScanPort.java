/*
 * Stand-in for a real printer/scanner/fax device (not rebuilt): its scanner, answering the scan
 * protocol of the SDK stand-in's ScanJob (see com.obvovan.sdk.scan.ScanJob): one request line
 * "SCAN source=.. size=.. width=<mils> height=<mils> resolution=<x>x<y> color=.. duplex=.. mode=..
 * auto=..", answered with SOURCE, ALIVE, PAGE <index> <length> + JPEG bytes, and END <state>.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ScanPort {
    private final StandinDevice device;
    private final ServerSocket server;

    ScanPort(StandinDevice device, InetAddress address, int port) throws IOException {
        this.device = device;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        Thread t = new Thread(this::acceptLoop, "standin-device-scan");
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
            Thread t = new Thread(() -> serve(s), "standin-device-scanjob");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String line = readLine(in);
            Map<String, String> req = new HashMap<>();
            if (line == null || !line.startsWith("SCAN ")) {
                send(out, "END ErrorScanInvalidArgument\n");
                return;
            }
            for (String field : line.substring(5).trim().split(" +")) {
                int eq = field.indexOf('=');
                if (eq > 0) req.put(field.substring(0, eq), field.substring(eq + 1));
            }
            scan(req, out);
        } catch (IOException e) {
            // the client closed the connection: that is its cancel
            StandinDevice.log("scan ended early: " + e.getMessage());
        }
    }

    private void scan(Map<String, String> req, OutputStream out) throws IOException {
        int widthMils;
        int heightMils;
        int resX;
        int resY;
        try {
            widthMils = Integer.parseInt(req.get("width"));
            heightMils = Integer.parseInt(req.get("height"));
            String[] res = req.get("resolution").split("x");
            resX = Integer.parseInt(res[0]);
            resY = Integer.parseInt(res[1]);
        } catch (RuntimeException e) {
            send(out, "END ErrorScanInvalidArgument\n");
            return;
        }
        if (widthMils <= 0 || heightMils <= 0 || resX <= 0 || resY <= 0 || resX > 1200 || resY > 1200) {
            send(out, "END ErrorScanInvalidArgument\n");
            return;
        }
        StandinDevice.Status st = device.effectiveStatus();
        switch (st) {
            case COVER_OPEN:
                send(out, "END ErrorScanCoverOpen\n");
                return;
            case PAPER_JAM:
                send(out, "END ErrorScanDocumentJam\n");
                return;
            default:
                break;
        }
        int adfSheets = device.getInt("scan.adf.sheets", 0);
        String source = req.getOrDefault("source", "AUTO").toUpperCase(Locale.ROOT);
        if (source.equals("AUTO")) {
            source = adfSheets > 0 ? "ADF" : "FB";
        }
        if (source.equals("ADF") && adfSheets <= 0) {
            send(out, "END ErrorScanNoPaper\n");
            return;
        }
        boolean duplex = !"Simplex".equalsIgnoreCase(req.getOrDefault("duplex", "Simplex"));
        int pages = source.equals("FB") ? 1 : adfSheets * (duplex ? 2 : 1);
        int width = (int) ((long) widthMils * resX / 1000);
        int height = (int) ((long) heightMils * resY / 1000);
        String color = req.getOrDefault("color", "FullColor");
        send(out, "SOURCE " + source + "\n");
        for (int i = 0; i < pages; i++) {
            send(out, "ALIVE\n");
            byte[] jpeg = Images.scanJpeg(width, height, color, i + 1);
            send(out, "PAGE " + i + " " + jpeg.length + "\n");
            out.write(jpeg);
            out.flush();
        }
        send(out, "END Success\n");
        StandinDevice.log(String.format(Locale.ROOT, "scan: %d page(s) from %s, %dx%d px at %dx%d dpi, %s",
                pages, source, width, height, resX, resY, color));
    }

    private static void send(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; ) {
            if (c == '\n') {
                return b.toString(StandardCharsets.US_ASCII.name()).trim();
            }
            if (b.size() > 4096) {
                return null;
            }
            b.write(c);
        }
        return null;
    }
}

/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.gcpprint.connector;

import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.IUnknown;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.device.ColorProcessing;
import com.obvovan.sdk.common.device.Device;
import com.obvovan.sdk.common.device.Duplex;
import com.obvovan.sdk.common.device.MediaSize;
import com.obvovan.sdk.common.device.printer.PrintMargin;
import com.obvovan.sdk.common.device.printer.PrintMediaType;
import com.obvovan.sdk.common.device.printer.PrintQuality;
import com.obvovan.sdk.common.device.printer.PrinterModelType;
import com.obvovan.sdk.gcpprint.GcpPrintCapabilities;
import com.obvovan.sdk.gcpprint.GcpPrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A printer of the account on the cloud print queue, by its printer id, reached with the OAuth
 * access token the app hands in. The queue's address is the setting gcp.print.url (default
 * http://127.0.0.1:8089/cloudprint, the stand-in server). validate reads the printer from the
 * account's printer list; jobs (GcpPrinterJob) are submitted to the queue.
 */
public class GcpPrintConnector implements IConnector {
    private static final long serialVersionUID = 1L;
    private static final int TIMEOUT = 15000;

    private final String printerId;
    private final String accessToken;
    private GcpPrinter printer;

    public GcpPrintConnector(String printerId, String accessToken) {
        this.printerId = printerId;
        this.accessToken = accessToken;
    }

    /** The queue's base URL (setting gcp.print.url). */
    public static String serverUrl() {
        return System.getProperty("gcp.print.url", "http://127.0.0.1:8089/cloudprint");
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** True when the account's printer list holds this printer; its capabilities are then read. */
    @Override
    public synchronized boolean validate() {
        try {
            HttpURLConnection c = open("/search");
            JSONObject answer = readJson(c);
            if (!answer.optBoolean("success")) {
                return false;
            }
            JSONArray list = answer.getJSONArray("printers");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                if (printerId.equals(p.getString("id"))) {
                    printer = toPrinter(p);
                    return true;
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return false;
        }
        return false;
    }

    /** The printer as last validated; null before. */
    @Override
    public synchronized Device getDevice() {
        return printer;
    }

    /** The printer id. */
    @Override
    public Object getConnectorIdentifier() {
        return printerId;
    }

    /** A cloud printer has no ports of its own. */
    @Override
    public IUnknown queryInterface(String portName) {
        return null;
    }

    @Override
    public Job.JobState submit(Job job) {
        return job.execute(this);
    }

    /** A connection to a call of the queue, with the token. */
    public HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        c.setRequestProperty("Authorization", "Bearer " + (accessToken == null ? "" : accessToken));
        return c;
    }

    /** The queue's JSON answer. */
    public static JSONObject readJson(HttpURLConnection c) throws IOException, JSONException {
        int code = c.getResponseCode();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    private GcpPrinter toPrinter(JSONObject p) throws JSONException {
        GcpPrinter g = new GcpPrinter();
        g.mPrinterId = printerId;
        g.modelName = p.optString("displayName");
        g.nodeName = g.modelName;
        g.mModelType = PrinterModelType.valueOf(p.getString("modelType"));
        GcpPrintCapabilities c = g.capabilities;
        c.colorTypes = enums(p.getJSONArray("colorTypes"), ColorProcessing.class);
        c.qualities = enums(p.getJSONArray("qualities"), PrintQuality.class);
        c.mediaTypes = enums(p.getJSONArray("mediaTypes"), PrintMediaType.class);
        c.paperSizes = enums(p.getJSONArray("paperSizes"), MediaSize.class);
        c.duplices = new ArrayList<>();
        c.duplices.add(Duplex.Simplex);
        c.margins = new ArrayList<>();
        c.margins.add(PrintMargin.Normal);
        c.maxCopyCount = 99;
        return g;
    }

    private static <E extends Enum<E>> List<E> enums(JSONArray a, Class<E> type) throws JSONException {
        List<E> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(Enum.valueOf(type, a.getString(i)));
        }
        return out;
    }
}

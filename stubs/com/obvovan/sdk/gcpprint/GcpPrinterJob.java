/*
 * Stand-in for the device SDK's class of this name (the maker's SDK is not available; see README,
 * "Stand-ins in stubs/"). Written from the callers in src/main/java: only the members they use.
 */
package com.obvovan.sdk.gcpprint;

import android.content.Context;

import com.google.gson.Gson;
import com.obvovan.sdk.common.Callback;
import com.obvovan.sdk.common.IConnector;
import com.obvovan.sdk.common.Job;
import com.obvovan.sdk.common.socket.InvalidJobParametersException;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.gcpprint.connector.GcpPrintConnector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Submits page images (JPEG, one page per file) to the cloud print queue for the connector's
 * printer: one multipart/form-data POST to the queue's /submit with the printer id, a title, the
 * parameters as the job's ticket (JSON) and one "content" part per page. Progress follows the
 * bytes sent; cancel breaks the upload.
 */
public class GcpPrinterJob extends Job {
    private static final int BLOCK = 32 * 1024;

    private final GcpPrintParameters params;
    private final List<File> files;
    private final GcpPrintConnector connector;
    private final Callback callback;
    private volatile PrintState status = PrintState.Processing;
    private volatile HttpURLConnection running;

    public GcpPrinterJob(GcpPrintParameters params, Context context, List<File> files, GcpPrintConnector connector,
                         Callback callback) throws InvalidJobParametersException {
        if (params == null || files == null || files.isEmpty() || connector == null || params.copyCount < 1) {
            throw new InvalidJobParametersException("invalid print parameters");
        }
        this.params = params;
        this.files = new ArrayList<>(files);
        this.connector = connector;
        this.callback = callback;
    }

    public PrintState getStatus() {
        return status;
    }

    @Override
    public void cancel() {
        super.cancel();
        HttpURLConnection c = running;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public JobState execute(IConnector ignored) {
        String boundary = "----gcp" + UUID.randomUUID().toString().replace("-", "");
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        try {
            HttpURLConnection c = connector.open("/submit");
            running = c;
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setChunkedStreamingMode(BLOCK);
            long sent = 0;
            try (OutputStream out = c.getOutputStream()) {
                field(out, boundary, "printerid", String.valueOf(connector.getConnectorIdentifier()));
                field(out, boundary, "title", files.get(0).getName());
                field(out, boundary, "ticket", new Gson().toJson(params));
                byte[] buf = new byte[BLOCK];
                for (File f : files) {
                    if (isCanceled()) {
                        return canceled();
                    }
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"content\"; filename=\""
                            + f.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = new FileInputStream(f)) {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            sent += n;
                            progress((int) Math.min(99, sent * 100 / Math.max(1, total)));
                        }
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            JSONObject answer = GcpPrintConnector.readJson(c);
            if (!answer.optBoolean("success")) {
                status = PrintState.ErrorPrint;
                return JobState.ErrorJob;
            }
        } catch (IOException | JSONException e) {
            if (isCanceled()) {
                return canceled();
            }
            status = PrintState.ErrorPrintConnectionFailure;
            return JobState.ErrorJob;
        } finally {
            running = null;
        }
        progress(100);
        status = PrintState.Success;
        return JobState.SuccessJob;
    }

    private static void field(OutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private JobState canceled() {
        status = PrintState.ErrorPrintCancelJob;
        return JobState.CancelJob;
    }

    private void progress(int percentage) {
        if (callback != null) {
            callback.onUpdateProcessProgress(percentage);
            callback.onNotifyProcessAlive();
        }
    }
}

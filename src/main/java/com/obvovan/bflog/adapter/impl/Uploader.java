/*
 * A single shared instance sends a folder's files one at a time, and its lock keeps two upload
 * calls from overlapping. upload reads the collector address again on each call. It then passes
 * each file to post, which streams the file as the request body and reports whether the reply code
 * was 2xx. Only then is the file deleted.
 */
package com.obvovan.bflog.adapter.impl;

import com.obvovan.bflog.adapter.interfaces.IUploader;
import com.obvovan.bflog.utils.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Posts each file of the upload folder to the log collector whose address is the uploadUrl
 * setting of BfLogger.properties, and deletes the files it accepted. Without the setting, or while
 * the collector cannot be reached, the files stay for a later upload.
 */
public class Uploader implements IUploader {

    private static final Uploader INSTANCE = new Uploader();

    private Uploader() {
    }

    public static Uploader getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void upload(File uploadDir) {
        // listFiles gives null when uploadDir is not a readable folder; that case and an empty
        // folder both end the call before the settings are read.
        final File[] files = uploadDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        final String url;
        try {
            url = ResourceUtils.getStringProperty("BfLogger.properties", "uploadUrl");
        } catch (IOException | RuntimeException e) {
            // A settings file that cannot be opened or parsed ends the call without posting
            // anything.
            return;
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        for (File file : files) {
            try {
                // A non-2xx reply keeps the file, and the loop goes on to the next one.
                if (post(new URL(url), file)) {
                    Files.deleteIfExists(file.toPath());
                }
            } catch (IOException e) {
                // The first I/O failure, including a malformed address, a refused connection or a
                // failed delete, ends the pass and leaves this file and the later ones in the
                // folder.
                return;
            }
        }
    }

    private static boolean post(URL url, File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Log-File", file.getName());
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            final int code = connection.getResponseCode();
            // For example, 200 and 204 count as accepted, while 302 and 500 do not.
            return code >= 200 && code < 300;
        } finally {
            // Runs whether the copy, the reply or the setup threw.
            connection.disconnect();
        }
    }
}

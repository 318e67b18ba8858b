/*
 * Writes each log map as one JSON line into a file under the given path and counts lines as it
 * goes. Once the count reaches rowsInFile, the next append first moves that file into a "ready"
 * subdirectory under a UTC timestamped name and passes the directory to the uploader. Files in
 * "ready" older than remainingMilliseconds are deleted at construction and on each flush. A writer
 * is opened and closed around every single entry, so no stream stays open between calls.
 */
package com.obvovan.bflog.queue;

import com.obvovan.bflog.adapter.impl.Uploader;
import com.obvovan.bflog.adapter.interfaces.IUploader;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 *
 * Controler log information output to JSON format
 *
 */
public class JSONLogFileController {
    private final ObjectMapper mapper = new ObjectMapper();
    private FileWriter appendWriter;
    private final String _path;
    private final String _fileBase;
    private final long _remainingMilliSeconds;
    private final long _rowsInFile;
    private final SimpleDateFormat sdf;
    private final IUploader uploader = Uploader.getInstance();
    /**
     * Null until the first append, which counts the lines already in the file so that a file left
     * on disk keeps filling up to the row limit.
     */
    private Integer currentLines;
    private final File currentLogFile;

    public JSONLogFileController(String path, String filename,
            long rowsInFile, long remainingMilliseconds) {
        this._path = path;
        this._fileBase = filename;
        this._remainingMilliSeconds = remainingMilliseconds;
        this._rowsInFile = rowsInFile;
        sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        sdf.setTimeZone(DateUtils.UTC_TIME_ZONE);
        deleteOldFiles();
        // Keeps writeValue from closing appendWriter, since the line break still has to be written
        // to it.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        this.currentLogFile = getCurrentLogFile();
    }

    /**
     * append entries to file
     **/
    void append(Map<String, String> values) throws Exception {
        synchronized (this) {
            if (currentLines == null) {
                currentLines = currentLogFile.exists() ? FileUtils.readLines(currentLogFile).size(): 0;
            }
            // Rotation runs before the write: with rowsInFile 3 and three lines present, the
            // fourth entry flushes the full file and becomes line one of a new file.
            checkAndRotate();
            open();
            try {
                mapper.writeValue(appendWriter, values);
                appendWriter.write("\r\n");
                currentLines++;
            } finally {
                close();
            }
        }
    }

    /**
     * moves the current log into the upload directory and uploads it
     **/
    void flush() throws IOException {
        deleteOldFiles();
        if (currentLogFile.exists()) {
            FileUtils.moveFile(currentLogFile, getRotatedFile());
        }
        // Reset even when no file was moved, because the next append recreates the file empty.
        currentLines = 0;
        uploader.upload(getUploadDir());
    }

    /**
     * Discards the current file and everything waiting in "ready" without uploading any of it.
     */
    void clear() {        
        FileUtils.deleteQuietly(currentLogFile);        
        currentLines = 0;
        for (File file : getUploadDir().listFiles()){
            FileUtils.deleteQuietly(file);
        }
    }

    private void checkAndRotate() throws IOException {        
        if (currentLines >= _rowsInFile) {
            flush();      
        }
    }

    private void open() throws IOException {
        if (!currentLogFile.exists()) {
            currentLogFile.getParentFile().mkdirs();
            currentLogFile.createNewFile();
        }
        // appending
        appendWriter = new FileWriter(currentLogFile, true);
    }

    private void close() throws IOException {
        if (appendWriter != null) {
            appendWriter.close();
        }
    }
    
    private File getCurrentLogFile() {
        return new File(_path, _fileBase);
    }

    private File getRotatedFile() {
        File uploadFolder = getUploadDir();
        // The name gets a millisecond UTC suffix, e.g. "app.log.20240101120000123" for a base name
        // of "app.log".
        return new File(uploadFolder.getPath(), String.format("%s.%s", _fileBase,
                sdf.format(new Date())));
    }

    private File getUploadDir() {
        File uploadFolder = new File(_path, "ready");        
        if (!uploadFolder.exists()) {
            uploadFolder.mkdirs();
        }
        return uploadFolder;
    }
    
    private void deleteOldFiles() {
        for (File logFile : getUploadDir().listFiles()) {
            if (isDeleteTargetFile(logFile)) {
                logFile.delete();
            }
        }
    }

    private boolean isDeleteTargetFile(File logFile) {
        // With remainingMilliseconds set to one day, a file last modified 25 hours ago is deleted
        // and one modified 23 hours ago is kept.
        return System.currentTimeMillis() - logFile.lastModified() > _remainingMilliSeconds;
    }
}

package com.obvovan.bflog.adapter.interfaces;

import java.io.File;

/**
 * Sends the log files waiting in a folder.
 */
public interface IUploader {
    void upload(File uploadDir);
}

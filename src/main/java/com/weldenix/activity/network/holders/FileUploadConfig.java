package com.weldenix.activity.network.holders;

/**
 * Upload settings of a file custom field: the name of the uploaded file, or none for a blank
 * config.
 */
public class FileUploadConfig {
    private String FileName;

    public FileUploadConfig() {
    }

    public FileUploadConfig(String fileName) {
        FileName = fileName;
    }
}

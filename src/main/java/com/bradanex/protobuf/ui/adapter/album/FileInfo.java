/*
 * Captures a file's name, path and byte size once, at construction, so the getters return those
 * stored values and never read the disk again.
 */
package com.bradanex.protobuf.ui.adapter.album;

import java.io.File;

/** A file picked for sending. */
public class FileInfo {
    private final String fileName;
    private final String filePath;
    private final long fileSize;

    /**
     * The size is read only here: a file that does not exist yields 0, and later changes on disk
     * are not seen.
     */
    public FileInfo(File file) {
        fileName = file.getName();
        filePath = file.getPath();
        fileSize = file.length();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }
}

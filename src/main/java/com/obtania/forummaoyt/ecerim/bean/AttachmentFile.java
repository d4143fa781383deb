/*
 * Holds one e-mail attachment: its name, local path, remote URL, type and size. Every field except
 * fileType has a getter and a setter.
 */
package com.obtania.forummaoyt.ecerim.bean;

import java.io.Serializable;

/**
 * An attachment of an e-mail; fimeSize is its size text.
 */
public class AttachmentFile implements Serializable {
    private String fileName;
    /**
     * Both filePath and fileUrl can be set, so one attachment can have a local copy and a remote
     * address at the same time.
     */
    private String filePath;
    private String fileUrl;
    private String fileType;
    /**
     * The size is text, so it is shown as given and must be parsed before any arithmetic.
     */
    private String fimeSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFimeSize() {
        return fimeSize;
    }

    public void setFimeSize(String fimeSize) {
        this.fimeSize = fimeSize;
    }
}

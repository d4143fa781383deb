package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A picked image; name keys the selection, path is its content URI.
 */
public class ImageModel implements Serializable {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A picked image; name keys the selection.
 */
public class ImageModel implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

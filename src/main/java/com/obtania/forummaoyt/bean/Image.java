package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * An image passed to the image browser.
 */
public class Image implements Serializable {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Mutable holder for a fixed home-page board: its fid, display name and icon, each with a getter
 * and a setter and null until set.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A board shown in the home page row of fixed boards.
 */
public class ForumConfig implements Serializable {
    private String fid;
    private String name;
    /**
     * The icon is a plain String, and nothing here checks its form.
     */
    private String icon;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

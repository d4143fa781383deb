/*
 * Mutable holder for one board in a group on the forum home: fid, name, today's post count and
 * icon.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A board inside a board group of the forum home.
 */
public class ForumGroups implements Serializable {
    private String fid;
    private String name;
    /**
     * todayposts is a String; convert it before doing arithmetic.
     */
    private String todayposts;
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

    public String getTodayposts() {
        return todayposts;
    }

    public void setTodayposts(String todayposts) {
        this.todayposts = todayposts;
    }

    /**
     * icon has a setter but no getter, so a value stored here cannot be read back through this
     * class.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }
}

/*
 * Read-only board record with no setters, so its values can only arrive through reflection or
 * deserialization.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A board (forum/forumGroups, data[].forums[]).
 */
public class Forum implements Serializable {
    private String fid;
    private String name;
    private String icon;
    /**
     * threads and posts are counts held as Strings, not numbers.
     */
    private String threads;
    private String posts;

    public String getFid() {
        return fid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getThreads() {
        return threads;
    }

    public String getPosts() {
        return posts;
    }
}

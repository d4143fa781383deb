/*
 * Holds one group member: uid, username and icon can be read and set, while level and note have
 * getters only.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A member of a group chat.
 */
public class GroupUser implements Serializable {
    private String uid;
    private String username;
    private String icon;
    /**
     * level and note have no setters, so they stay null unless reflection or deserialization fills
     * them.
     */
    private String level;
    private String note;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLevel() {
        return level;
    }

    public String getNote() {
        return note;
    }
}

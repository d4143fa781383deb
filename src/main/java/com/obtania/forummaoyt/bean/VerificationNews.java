/*
 * Holds one friend request: who sent it, its note, its status and the sender's name and icon.
 * status is text, so it is checked with string comparison.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A friend request.
 */
public class VerificationNews implements Serializable {
    private String fuid;
    private String note;
    private String status;
    private String username;
    private String member_icon;

    public String getFuid() {
        return fuid;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getMember_icon() {
        return member_icon;
    }
}

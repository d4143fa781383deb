/*
 * Holds one notice from a notice list reply. Only title has a setter, so it is the one field that
 * can change after parsing.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A notice; title is the name of its type.
 */
public class NoticeModel implements Serializable {
    private String id;
    private int type;
    private String subject;
    private String pubtime;
    private String title;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getPubtime() {
        return pubtime;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Replaces the parsed title; every other field keeps the value deserialization gave it.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}

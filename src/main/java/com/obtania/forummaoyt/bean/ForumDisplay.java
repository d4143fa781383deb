/*
 * Holds one thread row of a board's list, with every field a String. The first ten fields have
 * both getters and setters. attachment, displayorder, highlight, istoday and rate have setters
 * only, so their values can be stored but cannot be read back through this class's methods.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A thread in a board's thread list (forum/ForumDisplay, data.threads[]).
 */
public class ForumDisplay implements Serializable {
    private String tid;
    private String fid;
    private String subject;
    private String author;
    private String message;
    /**
     * views and replies are counts held as text. Parse them before comparing, since string order
     * puts "10" before "9".
     */
    private String views;
    private String replies;
    /**
     * lastpost is stored exactly as given, with no parsing into a date.
     */
    private String lastpost;
    private String check_state;
    private String check_remark;
    private String attachment;
    private String displayorder;
    private String highlight;
    /**
     * istoday is a String like the other flags, so any check on it must compare text, not a
     * boolean.
     */
    private String istoday;
    private String rate;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getLastpost() {
        return lastpost;
    }

    public void setLastpost(String lastpost) {
        this.lastpost = lastpost;
    }

    public String getCheck_state() {
        return check_state;
    }

    public void setCheck_state(String check_state) {
        this.check_state = check_state;
    }

    public String getCheck_remark() {
        return check_remark;
    }

    public void setCheck_remark(String check_remark) {
        this.check_remark = check_remark;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setDisplayorder(String displayorder) {
        this.displayorder = displayorder;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setIstoday(String istoday) {
        this.istoday = istoday;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}

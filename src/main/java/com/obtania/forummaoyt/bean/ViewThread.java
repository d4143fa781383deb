/*
 * Holds one post of a thread as shown in the thread view. Every field has a getter and a setter,
 * so a post can be built from a parsed reply and then changed in place, for example to store the
 * quoted text and the raw message beside the message that is displayed. All values, including ids,
 * time and position, are Strings, so callers compare them with equals and parse before doing
 * arithmetic.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A post of a thread (forum/viewThread); yingyong is the quoted text, orinalString the unparsed message.
 */
public class ViewThread implements Serializable {
    private String tid;
    private String fid;
    private String pid;
    private String author;
    private String authorid;
    private String member_icon;
    /**
     * Kept as text; it is converted to a display form only where a date is shown.
     */
    private String dateline;
    /**
     * The message that is displayed; orinalString keeps the unparsed version, so the two can
     * differ.
     */
    private String message;
    /**
     * Text, not a number; ordering posts by it needs parsing first.
     */
    private String position;
    private String yingyong;
    private String orinalString;
    /**
     * check_state and check_remark go together: the state of the post's review and the remark that
     * comes with it.
     */
    private String check_state;
    private String check_remark;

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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorid() {
        return authorid;
    }

    public void setAuthorid(String authorid) {
        this.authorid = authorid;
    }

    public String getMember_icon() {
        return member_icon;
    }

    public void setMember_icon(String member_icon) {
        this.member_icon = member_icon;
    }

    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getYingyong() {
        return yingyong;
    }

    public void setYingyong(String yingyong) {
        this.yingyong = yingyong;
    }

    public String getOrinalString() {
        return orinalString;
    }

    public void setOrinalString(String orinalString) {
        this.orinalString = orinalString;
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
}

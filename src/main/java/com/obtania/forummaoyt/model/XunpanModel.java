/*
 * Serializable row of an enquiry list: id, topic, content, country, time added and read flag, each
 * with a getter and setter, plus a buyer reply count that has only a getter.
 */
package com.obtania.forummaoyt.model;

import java.io.Serializable;

/**
 * An enquiry of the enquiry lists.
 */
public class XunpanModel implements Serializable {
    private int id;
    private String topic;
    private String content;
    private String country;
    private String addtime;
    /**
     * The read state is kept as a string rather than a boolean.
     */
    private String isread;
    /**
     * Has no setter and reads 0 until filled by whatever builds the object.
     */
    private int buyer_reply;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getIsread() {
        return isread;
    }

    public void setIsread(String isread) {
        this.isread = isread;
    }

    public int getBuyer_reply() {
        return buyer_reply;
    }
}

/*
 * Holds one enquiry log entry as read from a server reply. There are no setters or constructor, so
 * the fields are filled only by deserialization or reflection. ismobile and hasattachment are kept
 * as text rather than booleans, so callers compare strings.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * An entry of the enquiry log.
 */
public class LishiLogModle implements Serializable {
    private String sendername;
    private String sendermail;
    private String countryname;
    private LishiDiaelModle.Message message;
    private String lasttime;
    private String ismobile;
    private String hasattachment;

    public String getSendername() {
        return sendername;
    }

    public String getSendermail() {
        return sendermail;
    }

    public String getCountryname() {
        return countryname;
    }

    public LishiDiaelModle.Message getMessage() {
        return message;
    }

    public String getLasttime() {
        return lasttime;
    }

    public String getIsmobile() {
        return ismobile;
    }

    public String getHasattachment() {
        return hasattachment;
    }
}

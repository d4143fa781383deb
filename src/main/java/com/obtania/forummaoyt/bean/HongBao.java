/*
 * Read-only red packet entry: id, sender name, add time and expiry, all Strings with getters only.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A red packet of the user's red packet list.
 */
public class HongBao implements Serializable {
    private String id;
    private String sender_name;
    private String addtime;
    /**
     * addtime and expiry are kept as text; no date parsing or expiry check happens here.
     */
    private String expiry;

    public String getId() {
        return id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getExpiry() {
        return expiry;
    }
}

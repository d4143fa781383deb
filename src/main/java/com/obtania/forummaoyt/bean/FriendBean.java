/*
 * Holds one search hit as nine String fields, each with a getter and a setter and null until set;
 * nothing here ties the fields together or checks them.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A friend or group found by a search.
 */
public class FriendBean implements Serializable {
    private String fid;
    private String fuid;
    private String username;
    private String realname;
    /**
     * flag is free text. The class defines no values for it, so callers must agree on them.
     */
    private String flag;
    private String gname;
    private String membericon;
    /**
     * membernum is a count kept as text, such as "12", so parse it before comparing sizes.
     */
    private String membernum;
    /**
     * signhtml holds markup as a raw String; nothing here parses or escapes it.
     */
    private String signhtml;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public void setMembericon(String membericon) {
        this.membericon = membericon;
    }

    public void setMembernum(String membernum) {
        this.membernum = membernum;
    }

    public void setSignhtml(String signhtml) {
        this.signhtml = signhtml;
    }

    public String getRealname() {
        return realname;
    }

    public String getFlag() {
        return flag;
    }

    public String getGname() {
        return gname;
    }

    public String getMembericon() {
        return membericon;
    }

    public String getMembernum() {
        return membernum;
    }

    public String getSignhtml() {
        return signhtml;
    }
}

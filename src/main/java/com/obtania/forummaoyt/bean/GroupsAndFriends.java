/*
 * One contact-list entry used for both friends and groups: eleven String fields, each with a
 * getter and a setter and null until set. LocalApplication keeps these in friendMap, which Logout
 * clears. Nothing in the class checks that the fields fit together.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A friend or a group in the contact lists.
 */
public class GroupsAndFriends implements Serializable {
    private String fid;
    private String fuid;
    private String name;
    private String groupname;
    private String icon;
    private String level;
    /**
     * membernum is a count held as text; as strings, "9" sorts after "10", so parse it first.
     */
    private String membernum;
    private String note;
    /**
     * present is a String like the rest, so any test on it is a text comparison.
     */
    private String present;
    private String sightml;
    /**
     * type is a plain String with no values defined here, so code that tells friends from groups
     * by it must agree on the exact text.
     */
    private String type;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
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

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMembernum() {
        return membernum;
    }

    public void setMembernum(String membernum) {
        this.membernum = membernum;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPresent() {
        return present;
    }

    public void setPresent(String present) {
        this.present = present;
    }

    public String getSightml() {
        return sightml;
    }

    public void setSightml(String sightml) {
        this.sightml = sightml;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

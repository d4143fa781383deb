/*
 * Mutable holder for a group chat: id, name, icon and an ingroup membership marker, all Strings
 * and null until set.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A group chat; ingroup tells whether the user is a member.
 */
public class GroupChat implements Serializable {
    private String gcid;
    private String name;
    private String icon;
    /**
     * ingroup is text, not a boolean, so membership checks must compare it to an agreed string;
     * null means it was never set.
     */
    private String ingroup;

    public String getGcid() {
        return gcid;
    }

    public void setGcid(String gcid) {
        this.gcid = gcid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIngroup() {
        return ingroup;
    }

    public void setIngroup(String ingroup) {
        this.ingroup = ingroup;
    }
}

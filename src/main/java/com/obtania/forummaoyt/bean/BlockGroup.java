/*
 * Holds a board group: a name, an fid and the list of its boards. fid can be set but has no getter
 * here.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A group of boards with its boards (forum/forumGroups, data[]).
 */
public class BlockGroup implements Serializable {
    private String name;
    private String fid;
    /**
     * Stays null until setForums is called; getForums returns that same list object, not a copy.
     */
    private List<Forum> forums;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public List<Forum> getForums() {
        return forums;
    }

    public void setForums(List<Forum> forums) {
        this.forums = forums;
    }
}

package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A thread entry of a home page block (forum/GetDiyBlock, data.otherBlock[].items[]).
 */
public class Block implements Serializable {
    private String tid;
    private String fid;
    private String subject;

    public String getTid() {
        return tid;
    }

    public String getFid() {
        return fid;
    }

    public String getSubject() {
        return subject;
    }
}

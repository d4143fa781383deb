/*
 * Holds one common phrase of the IM chat. id and type are ints and are 0 until set; content is the
 * phrase text.
 */
package com.obtania.forummaoyt.ecerim.bean;

import java.io.Serializable;

/**
 * A common phrase of the IM chat.
 */
public class CommonTerminoloy implements Serializable {
    private int id;
    private String content;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

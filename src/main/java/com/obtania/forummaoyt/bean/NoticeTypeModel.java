/*
 * Holds one notice type, pairing an int code with its display name.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A notice type.
 */
public class NoticeTypeModel implements Serializable {
    private int type;
    private String name;

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}

package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A chat message row; type selects the row layout.
 */
public class ChatMessageBean implements Serializable {
    private int type;

    public int getType() {
        return type;
    }
}

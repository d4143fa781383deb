/*
 * Holds one receiver of a red packet: name, avatar and receive time, all as text.
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A receiver of a red packet.
 */
public class ReceiveHongbao implements Serializable {
    private String receive_name;
    private String receive_avatar;
    private String receive_time;

    public String getReceive_name() {
        return receive_name;
    }

    public String getReceive_avatar() {
        return receive_avatar;
    }

    public String getReceive_time() {
        return receive_time;
    }
}

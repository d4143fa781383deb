package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A recharge level: points bought, points given, and whether it can be chosen.
 */
public class Point implements Serializable {
    private int level;
    private int point;
    private int giftpoint;
    private int enable;

    public int getLevel() {
        return level;
    }

    public int getPoint() {
        return point;
    }

    public int getGiftpoint() {
        return giftpoint;
    }

    public int getEnable() {
        return enable;
    }
}

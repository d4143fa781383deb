package com.obtania.forummaoyt.util;

/**
 * EventBus event asking the main screens to reload their data; i says why (0 logged out,
 * 1 logged in or registered, 2 points bought).
 */
public class ToflushMainactivitydata {

    private final int i;

    public ToflushMainactivitydata(int i) {
        this.i = i;
    }

    public int getI() {
        return i;
    }
}

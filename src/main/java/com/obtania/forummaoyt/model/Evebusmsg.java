package com.obtania.forummaoyt.model;

/**
 * EventBus event from a push: 1 asks for the friend request count to be reloaded.
 */
public class Evebusmsg {
    private final int msg;

    public Evebusmsg(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}

package com.obtania.forummaoyt.model;

/**
 * EventBus event from a push: a new enquiry has arrived.
 */
public class EvebusMsginquiry {
    private final String msg;

    public EvebusMsginquiry(String msg) {
        this.msg = msg;
    }
}

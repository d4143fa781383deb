package com.obtania.forummaoyt.model;

/**
 * EventBus event asking the login screen to close itself.
 */
public class Mesgtokill {
    private final boolean iskillthis;

    public Mesgtokill(boolean iskillthis) {
        this.iskillthis = iskillthis;
    }

    public boolean getiskillthis() {
        return iskillthis;
    }
}

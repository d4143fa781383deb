package com.obtania.forummaoyt.ecerim.event;

/**
 * EventBus event carrying a string, such as the phone number to dial.
 */
public class StringEvent2 {
    public enum Event {
        TEL_PHONE_NUMBER_SENDENT
    }

    private final String string;
    private final Event event;

    public StringEvent2(String string, Event event) {
        this.string = string;
        this.event = event;
    }

    public String getString() {
        return string;
    }

    public Event getEvent() {
        return event;
    }
}

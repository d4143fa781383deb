package com.obtania.forummaoyt.ecerim.event;

/**
 * EventBus event carrying a string, such as the phone number to dial.
 */
public class StringEvent {
    public enum Event {
        TEL_PHONE_NUMBER
    }

    private final String string;
    private final Event event;

    public StringEvent(String string, Event event) {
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

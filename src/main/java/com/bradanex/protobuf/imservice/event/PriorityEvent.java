package com.bradanex.protobuf.imservice.event;

/** A message arrived (object: its MessageEntity); posted before the unread and session events. */
public class PriorityEvent {
    public enum Event {
        MSG_RECEIVED_MESSAGE
    }

    public Event event;
    public Object object;

    public PriorityEvent(Event event, Object object) {
        this.event = event;
        this.object = object;
    }
}

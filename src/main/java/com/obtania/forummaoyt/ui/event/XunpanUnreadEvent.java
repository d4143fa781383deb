package com.obtania.forummaoyt.ui.event;

/**
 * EventBus event carrying the unread count of an enquiry list.
 */
public class XunpanUnreadEvent {
    public enum Event {
        HISTORY_XUNPAN,
        MY_XUNPAN
    }

    private final int unread;
    private final Event event;

    public XunpanUnreadEvent(int unread, Event event) {
        this.unread = unread;
        this.event = event;
    }

    public int getUnread() {
        return unread;
    }

    public Event getEvent() {
        return event;
    }
}

/*
 * Reports the push settings after they are read or written; on a failed write the three values are
 * whatever the sender passed.
 */
package com.bradanex.protobuf.imservice.event;

/** Push settings read or written; shield, sound and vibrate are each 0 on, 1 off. */
public class PushEvent {
    public enum Event {
        GET_PUSH_NOTIFY_SUCCESS,
        SET_PUSH_NOTIFY_SUCCESS,
        SET_PUSH_NOTIFY_FAIL
    }

    private final Event event;
    private final int shield;
    private final int sound;
    private final int vibrate;

    /**
     * Values are stored as given; nothing checks that they are 0 or 1.
     */
    public PushEvent(Event event, int shield, int sound, int vibrate) {
        this.event = event;
        this.shield = shield;
        this.sound = sound;
        this.vibrate = vibrate;
    }

    public Event getEvent() {
        return event;
    }

    public int getShield() {
        return shield;
    }

    public int getSound() {
        return sound;
    }

    public int getVibrate() {
        return vibrate;
    }
}

/*
 * Removes a session's notification, found by the id sessionKey.hashCode(); the same key always
 * yields the same id.
 */
package com.bradanex.protobuf.imservice.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.bradanex.protobuf.imservice.service.IMService;

/**
 * Message notifications: one per session, under the id sessionKey.hashCode().
 */
public class IMNotificationManager {
    private final IMService service;

    public IMNotificationManager(IMService service) {
        this.service = service;
    }

    public void cancelSessionNotifications(String sessionKey) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null key or a missing system service is ignored.
        if (nm != null && sessionKey != null) {
            nm.cancel(sessionKey.hashCode());
        }
    }
}

package com.obtania.forummaoyt.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obtania.forummaoyt.LocalApplication;

/**
 * The launcher icon badge. Launchers take the badge count from the app's notifications, so the
 * count of unread IM messages (kept by MainActivity under "imUnreadNum") is shown through one
 * silent notification that carries that number.
 */
public class BadgeUtils {

    private static final String CHANNEL_ID = "badge";
    private static final int NOTIFICATION_ID = 0x0bad9e;

    /** Shows the unread count on the app icon (or clears it when there is none), then runs next. */
    public static void showBadge(Runnable next) {
        Context context = LocalApplication.appContext;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SharePreferencesUtil.NAME, Context.MODE_PRIVATE);
            int count = sp.getInt("imUnreadNum", 0);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (count <= 0) {
                manager.cancel(NOTIFICATION_ID);
            } else {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "未读消息", NotificationManager.IMPORTANCE_MIN);
                    channel.setShowBadge(true);
                    manager.createNotificationChannel(channel);
                    builder = new Notification.Builder(context, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }
                builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle("未读消息")
                        .setContentText("您有" + count + "条未读消息")
                        .setNumber(count);
                manager.notify(NOTIFICATION_ID, builder.build());
            }
        }
        if (next != null) {
            next.run();
        }
    }
}

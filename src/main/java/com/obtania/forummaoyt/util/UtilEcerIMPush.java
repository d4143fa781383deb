/*
 * Reads the sound and vibration settings, builds a chat intent carrying the message's session and
 * peer, and posts a notification keyed to the conversation. Group messages (session type 2) are
 * keyed on the group id taken from toId, and all others on the message's session key. On Android O
 * and above the two settings select one of four notification channels; below O they become the
 * builder's defaults.
 */
package com.obtania.forummaoyt.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;

/**
 * Notifications of IM messages that arrive while the chat is not open: one a conversation, with
 * the sound and vibration the settings ask for; tapping it opens that chat.
 */
public class UtilEcerIMPush {

    private static final String CHANNEL_ID = "im_message";
    private static final int SESSION_GROUP = 2;

    public static void PushNotify(MessageEntity entity, Context context) {
        SharedPreferences setting = ManagerSharedpreferences.getInstance().getPreferencesSetting(context);
        // When the settings are missing, sound is off and vibration is on.
        boolean sound = setting.getBoolean("SETTINGSOUND", false);
        boolean vibrate = setting.getBoolean("SETTINGVIBRATION", true);
        boolean group = entity.getSessionType() == SESSION_GROUP;

        Intent intent = new Intent().setClassName(context, "com.obtania.forummaoyt.ecerim.ui.EChatActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NoReadNum", 1);
        intent.putExtra("isfrompush", true);
        if (group) {
            // The group session key is built from "2_", the group id and "_10000", and it is sent
            // together with flag 10000.
            intent.putExtra("chat_session_key", "2_" + entity.getToId() + "_10000");
            intent.putExtra("PeerId", String.valueOf(entity.getToId()));
            intent.putExtra("flag", 10000);
        } else {
            intent.putExtra("chat_session_key", entity.getSessionKey());
            intent.putExtra("PeerId", String.valueOf(entity.getFromId()));
            intent.putExtra("EMAIL", entity.getFromusername());
        }
        String key = group ? "2_" + entity.getToId() : entity.getSessionKey();
        // The same key always gives the same id, so a newer message replaces the conversation's
        // notification. As the request code with FLAG_UPDATE_CURRENT, it also refreshes the extras
        // of the existing PendingIntent. A null key shares id 0 with every other null key.
        int id = key == null ? 0 : key.hashCode();
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration cannot change after it is created, so each
            // combination gets its own id: sound off with vibration on gives "im_message_v".
            // Creating an id that already exists leaves that channel as it is.
            String channelId = CHANNEL_ID + "_" + (sound ? "s" : "") + (vibrate ? "v" : "");
            NotificationChannel channel = new NotificationChannel(channelId, "聊天消息", NotificationManager.IMPORTANCE_HIGH);
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        // Below O these defaults carry the settings; on O and above the channel's settings decide.
        int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
        String title = TextUtils.isEmpty(entity.getFromusername()) ? "新消息" : entity.getFromusername();
        // Only display type 1 shows the message text itself; every other type shows a generic
        // line.
        String text = entity.getDisplayType() == 1 ? entity.getContent() : "您收到一条新消息";
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(pending);
        manager.notify(id, builder.build());
    }
}

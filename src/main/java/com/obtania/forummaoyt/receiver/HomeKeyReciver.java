package com.obtania.forummaoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtania.forummaoyt.util.BadgeUtils;

/**
 * Hears ACTION_CLOSE_SYSTEM_DIALOGS: when the user leaves the app with the home key, the unread
 * count goes onto the app icon, as when leaving with the back key.
 */
public class HomeKeyReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && "homekey".equals(intent.getStringExtra("reason"))) {
            BadgeUtils.showBadge(null);
        }
    }
}

package com.obtania.forummaoyt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hears CONNECTIVITY_ACTION and tells its subclass whether the device is online now:
 * isConnection() when it is, noConnection() when it is not.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            isConnection();
        } else {
            noConnection();
        }
    }

    /** The device is online. */
    public void isConnection() {
    }

    /** The device has no network. */
    public void noConnection() {
    }
}

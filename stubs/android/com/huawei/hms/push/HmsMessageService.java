// Stand-in for Huawei HMS push (not served by any registry): the service apps extend; with no HMS Core, nothing calls it.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onTokenError(Exception e, Bundle bundle) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}

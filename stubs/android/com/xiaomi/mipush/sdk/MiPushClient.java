// Stand-in for Xiaomi MiPush (not served by any registry): registration cannot reach the push service, so no register result ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }
}

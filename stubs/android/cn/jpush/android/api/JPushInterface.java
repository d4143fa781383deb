// Stand-in for JPush (not served by any registry): no push server is reachable, so nothing is registered or delivered.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class JPushInterface {

    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    /** JPush's code for a request that timed out without reaching its server. */
    static final int ERROR_TIMEOUT = 6002;

    /** The alias cannot reach a push server: the callback hears a timeout on the main thread. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.gotResult(ERROR_TIMEOUT, alias, Collections.<String>emptySet()));
        }
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** No notification is ever shown by this stand-in, so there is none to clear. */
    public static void clearAllNotifications(Context context) {
    }
}

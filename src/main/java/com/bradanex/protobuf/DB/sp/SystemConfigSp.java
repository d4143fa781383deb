/*
 * Wraps one private SharedPreferences file as an app-wide singleton. init binds it to the
 * application context and must run before setStrConfig, which has no null check; until then the
 * getters return null or 0.
 */
package com.bradanex.protobuf.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * IM settings kept in SharedPreferences: the login-server URL, the default input method and the keyboard
 * height per input method.
 */
public class SystemConfigSp {
    private static final SystemConfigSp INSTANCE = new SystemConfigSp();
    private SharedPreferences sp;

    public enum SysCfgDimension {
        LOGINSERVER,
        DEFAULTINPUTMETHOD
    }

    public static SystemConfigSp instance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("im_system_config", Context.MODE_PRIVATE);
    }

    public String getStrConfig(SysCfgDimension key) {
        // Stored under the enum constant's name, e.g. "LOGINSERVER".
        return sp == null ? null : sp.getString(key.name(), null);
    }

    public void setStrConfig(SysCfgDimension key, String value) {
        // apply writes to disk in the background.
        sp.edit().putString(key.name(), value).apply();
    }

    public int getIntConfig(String key) {
        return sp == null ? 0 : sp.getInt(key, 0);
    }
}

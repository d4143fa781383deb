package com.obtania.forummaoyt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtania.forummaoyt.LocalApplication;

/**
 * The app's own key-value store (cached page data, close times, flags).
 */
public class SharePreferencesUtil {

    static final String NAME = "forummaoyt_sp";
    private static SharePreferencesUtil instance;

    private SharePreferencesUtil() {
    }

    public static synchronized SharePreferencesUtil getInstance() {
        if (instance == null) {
            instance = new SharePreferencesUtil();
        }
        return instance;
    }

    private SharedPreferences sp() {
        return LocalApplication.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Stores a String, boolean, int or long under key; other values are stored as text. */
    public void savaKeyValue(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    /** The text stored under key, or "" when there is none. */
    public String getStringValue(String key) {
        return sp().getString(key, "");
    }

    public boolean getBooleanValue(String key) {
        return sp().getBoolean(key, false);
    }
}

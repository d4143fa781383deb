package com.obtania.forummaoyt.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference files of the login form and of the settings screen.
 */
public class ManagerSharedpreferences {

    private static ManagerSharedpreferences instance;

    public static synchronized ManagerSharedpreferences getInstance() {
        if (instance == null) {
            instance = new ManagerSharedpreferences();
        }
        return instance;
    }

    public SharedPreferences getPreferencesLogin(Context context) {
        return context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
    }

    /** SETTINGSOUND, SETTINGVIBRATION, SETTINGNOTIFY and the other switches of the settings. */
    public SharedPreferences getPreferencesSetting(Context context) {
        return context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
    }
}

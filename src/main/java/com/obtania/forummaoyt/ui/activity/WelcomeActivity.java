package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.LocalApplication;

/**
 * The router that the splash screen and the push receivers open: it makes sure the app's static
 * state is set up (a push may start a fresh process), then hands MainActivity the extras under the
 * names MainActivity reads and closes itself.
 */
public class WelcomeActivity extends FragmentActivity {
    /** The receivers' keys and the names MainActivity reads them under. */
    private static final String[][] RENAMED = {
            {"notifytype", "notifyType"},
            {"notifyid", "fid"},
            {"notifysubid", "notifySubId"},
            {"new_inquiry_id", "id"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LocalApplication.cache == null) {
            new LocalApplication().onCreate(getApplication());
            LocalApplication.initImageLoader(getApplicationContext());
        }
        // Named by class name: MainActivity sits in the cycle of classes that name each other.
        Intent main = new Intent().setClassName(this, "com.obtania.forummaoyt.ui.activity.MainActivity");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String[] names : RENAMED) {
                Object value = extras.get(names[0]);
                extras.remove(names[0]);
                // An absent id stays absent, so MainActivity keeps its defaults ("0").
                if (value != null) {
                    extras.putString(names[1], value.toString());
                }
            }
            // An IM notification opens the tab that MainActivity's NOTIFICATION flag selects.
            if (extras.getBoolean("IMNOTIFY", false)) {
                extras.putString("flag", "NOTIFICATION");
            }
            extras.remove("IMNOTIFY");
            main.putExtras(extras);
        }
        startActivity(main);
        finish();
    }
}

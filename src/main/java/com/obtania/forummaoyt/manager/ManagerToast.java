package com.obtania.forummaoyt.manager;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts in the middle of the screen for the screen that last called initToastManager.
 */
public class ManagerToast {

    private static ManagerToast instance;
    private Context context;

    public static synchronized ManagerToast getInstance() {
        if (instance == null) {
            instance = new ManagerToast();
        }
        return instance;
    }

    public void initToastManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A centred short toast with the message (not shown yet). */
    public Toast getCustomToast(String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}

package com.obtania.forummaoyt.manager;

import android.app.Dialog;
import android.content.Context;

import com.obtania.forummaoyt.ui.activity.ParentActivity;

/**
 * Makes the loading dialog that screens show while a request runs.
 */
public class ManagerLodingDialog {

    private static ManagerLodingDialog instance;

    public static synchronized ManagerLodingDialog getInstance() {
        if (instance == null) {
            instance = new ManagerLodingDialog();
        }
        return instance;
    }

    /** A new loading dialog with the wait text (not shown yet). */
    public Dialog createLoadingDialog(Context context) {
        return ParentActivity.createLoadingDialog(context, "加载中...");
    }
}

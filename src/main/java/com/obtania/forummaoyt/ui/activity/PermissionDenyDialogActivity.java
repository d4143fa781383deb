/*
 * A dialog-styled screen that explains why network calls need the microphone permission. Its
 * confirm button opens this app's page in the system settings, where the permission can be
 * granted. Both buttons close the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/** Tells that VoIP calls need the microphone permission and offers the app's settings page. */
public class PermissionDenyDialogActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s8_dialog);
        ((TextView) findViewById(R.id.dialog_msg)).setText("拨打网络电话需要录音权限，请在设置中开启。");
        ((TextView) findViewById(R.id.dialog_ok)).setText("去设置");
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            // The package URI opens the details page of this app rather than the list of all apps.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
            finish();
        });
    }
}

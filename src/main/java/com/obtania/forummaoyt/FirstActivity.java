/*
 * Splash entry point that gates the app behind a one-time agreement dialog whose state lives in
 * private preferences. While the ismack flag is true, onCreate shows a dialog whose two text links
 * open PrivateActivity with a label and address. Accepting clears the flag and proceeds, and
 * declining closes the activity. toMain sets up LocalApplication and the image loader, then hands
 * the launch intent's extras to WelcomeActivity.
 */
package com.obtania.forummaoyt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obtania.forummaoyt.ecerim.ui.dialog.CommonDialog;
import com.obtania.forummaoyt.ui.activity.PrivateActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;
import com.obtania.forummaoyt.util.StringUtil;

public class FirstActivity extends FragmentActivity {
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_splash);
        // A missing ismack key reads as true, so a fresh install shows the dialog.
        sp = getSharedPreferences("first_pref", MODE_PRIVATE);
        // Show the agreement dialog until the user has accepted it once
        if (sp.getBoolean("ismack", true)) {
            initDialog();
        } else {
            toMain();
        }
    }

    private void initDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        // Outside touches and back presses are both disabled, so only the accept or decline
        // buttons dismiss the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onClickText1() {
                Intent intent = new Intent(FirstActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "服务协议");
                intent.putExtra("address", "https://room.appmaker.example/privacy/agreement_yxw.html");
                startActivity(intent);
            }

            @Override
            public void onClickText2() {
                Intent intent = new Intent(FirstActivity.this, PrivateActivity.class);
                intent.putExtra("lable", "隐私政策");
                intent.putExtra("address", StringUtil.privacy_url);
                startActivity(intent);
            }

            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                SharedPreferences.Editor editor = sp.edit();
                // The flag is written before navigating so later launches skip straight to toMain.
                editor.putBoolean("ismack", false);
                editor.apply();
                toMain();
            }

            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
                FirstActivity.this.finish();
            }
        }).show();

    }

    private void toMain() {
        LocalApplication localApplication = new LocalApplication();
        localApplication.onCreate(getApplication());
        LocalApplication.initImageLoader(getApplicationContext());
        // Copying the launching intent's extras lets whatever started the app reach
        // WelcomeActivity unchanged.
        startActivity(new Intent(this, WelcomeActivity.class).putExtras(getIntent()));
        // Finishing removes the splash from the back stack.
        this.finish();
    }
}

/*
 * Shows the account management screen with a back action and an unregister entry. Tapping
 * unregister shows a one-button notice when AccountUnregisterActivity reports an earlier
 * application; otherwise it opens that activity with request code 100. A result of 123 from it is
 * passed back to this screen's caller with the same code, and this screen closes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

public class AccountManagerActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_account_manager);
        LinearLayout title_left_layout = findViewById(R.id.title_left_layout);
        title_left_layout.setOnClickListener(v -> finish());
        TextView textView = findViewById(R.id.title_center_tv);
        textView.setText("账号管理");
        findViewById(R.id.account_unregister).setOnClickListener(v -> {
            if (AccountUnregisterActivity.isAlreadyUnregister()) {
                // 提交过注销申请
                View view = LayoutInflater.from(this).inflate(R.layout.layout_for_dialog_account, null);
                ((TextView) view.findViewById(R.id.title)).setText("提示");
                ((TextView) view.findViewById(R.id.message)).setText("您已提交账号注销申请，请不要重复提交。");
                TextView confirm = view.findViewById(R.id.confirm);
                // Opaque ARGB green for the confirm text. Cancel is made INVISIBLE rather than
                // GONE, so it still takes up its space in the layout.
                confirm.setTextColor(0xFF3CA860);
                confirm.setText("知道了");
                view.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                confirm.setOnClickListener(v1 -> alertDialog.dismiss());
                alertDialog.show();
                // setContentView runs after show(), once the dialog has installed its own content,
                // so the custom view replaces that content.
                Window window = alertDialog.getWindow();
                if (window != null) {
                    window.setContentView(view);
                }
            } else {
                Intent intent = new Intent(this, AccountUnregisterActivity.class);
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从账户注销界面返回：把结果传给上一界面并finish本界面
        if (123 == resultCode && requestCode == 100) {
            // Both codes must match. Any other result, including a cancel, leaves this screen
            // open.
            Intent intent = new Intent();
            setResult(123, intent);
            finish();
        }
    }
}

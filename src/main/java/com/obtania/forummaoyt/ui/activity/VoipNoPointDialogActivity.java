/*
 * Uses the dialog layout to tell the user that their points cannot pay for a VoIP call. The cancel
 * button is hidden and OK closes the screen; no request is made and no result is set.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/** Tells that the point balance does not cover a VoIP call. */
public class VoipNoPointDialogActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s8_dialog);
        ((TextView) findViewById(R.id.dialog_msg)).setText("您的积分不足，无法拨打网络电话，请充值后再试。");
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        findViewById(R.id.dialog_ok).setOnClickListener(v -> finish());
    }
}

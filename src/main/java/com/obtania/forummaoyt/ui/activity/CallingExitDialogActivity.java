/*
 * Reuses a generic two-button dialog layout, setting its own message and confirm label; only the
 * confirm button sets a result.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/** Asks whether to hang up the running VoIP call; "挂断" answers RESULT_OK. */
public class CallingExitDialogActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s8_dialog);
        ((TextView) findViewById(R.id.dialog_msg)).setText("正在通话中，确定要挂断吗？");
        ((TextView) findViewById(R.id.dialog_ok)).setText("挂断");
        // Cancel, like the back key, finishes with the default RESULT_CANCELED.
        findViewById(R.id.dialog_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}

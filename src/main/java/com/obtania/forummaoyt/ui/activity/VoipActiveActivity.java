/*
 * Reuses the dialog layout to activate VoIP calling. On open it shows progress text and sends one
 * uncached request carrying the user's token. The cancel button is hidden, so only OK, which
 * closes the screen, remains. A result of 0 stores "1" under StringUtil.canipphone and shows
 * success. Any other result shows the server's message, and a network error shows the WEBWARN
 * string.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

/** Last step of VoIP activation (after ChangePhoneActivity bound the caller number). */
public class VoipActiveActivity extends ParentActivity {
    public static final String ACTIVATE_URL = "https://api.forum.example/index.php?r=voip/activate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s8_dialog);
        TextView msg = findViewById(R.id.dialog_msg);
        msg.setText("正在激活VoIP电话...");
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        findViewById(R.id.dialog_ok).setOnClickListener(v -> finish());
        MyJsonObjectRequest request = new MyJsonObjectRequest(ACTIVATE_URL + "&token="
                + LocalApplication.cache.getAsString(USERTOKEN), null, response -> {
            // A reply without a result field defaults to 1, so it counts as a failure.
            if (response.optInt("result", 1) == 0) {
                SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, "1");
                msg.setText("激活成功，现在可以拨打VoIP电话了");
            } else {
                msg.setText(response.optString("message"));
            }
        }, error -> msg.setText(getString(R.string.WEBWARN)));
        // Caching is off, so each opening of the screen asks the server again.
        request.setShouldCache(false);
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}

package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account cancellation form (from AccountManagerActivity): the user gives a reason and confirms;
 * once the server has taken the application the screen ends with result 123, which the settings
 * screens pass on to log out. The application is remembered per user for isAlreadyUnregister.
 */
public class AccountUnregisterActivity extends ParentActivity {
    private static final String KEY = "account_unregister";

    /** The street of the account holder, as the settings screen last read it from the profile. */
    public static String holderStreet = "";

    /** Whether the logged-in user has already applied for cancellation on this device. */
    public static boolean isAlreadyUnregister() {
        User user = LocalApplication.cache == null ? null : (User) LocalApplication.cache.getAsObject("USER");
        return user != null && user.getEc_uid().equals(SharePreferencesUtil.getInstance().getStringValue(KEY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_unregister);
        EditText reasonEt = findViewById(R.id.reason_et);
        CheckBox agreeCb = findViewById(R.id.agree_cb);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.unregister_bt).setOnClickListener(v -> {
            if (!agreeCb.isChecked()) {
                showToast("请先勾选注销须知");
                return;
            }
            unregister(reasonEt.getText().toString().trim());
        });
    }

    private void unregister(String reason) {
        String uid = ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        String url = "https://api.forum.example/index.php?r=userProfile/accountUnregister&ec_uid=" + uid
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&reason=" + Uri.encode(reason);
        Dialog dialog = createLoadingDialog(this, "");
        dialog.show();
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            dialog.dismiss();
            try {
                JSONObject object = new JSONObject(response);
                if (object.getInt("result") == 1) {
                    SharePreferencesUtil.getInstance().savaKeyValue(KEY, uid);
                    showToast("注销申请已提交");
                    setResult(123);
                    finish();
                } else {
                    showToast(object.optString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            dialog.dismiss();
            showToast("网络错误");
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }
}

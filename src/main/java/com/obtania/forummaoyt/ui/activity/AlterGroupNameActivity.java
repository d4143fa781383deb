/*
 * Renames a group: gcid and the current gname arrive as extras, the field is prefilled, and
 * confirm sends the trimmed text to the server. getIntents must run before initViews, which
 * prefills from gname, and findViews before initViews, which wires the views it finds. On success
 * the screen returns result 2001, posts EventPush.ALTER_GROUP_NAME on the default EventBus and
 * closes; onDestroy cancels a pending request by its tag.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改群名称
 *
 */
public class AlterGroupNameActivity extends ParentActivity {

    private Logger logger = Logger.getLogger(AlterGroupNameActivity.class);
    //标题栏
    private LinearLayout backLayout;
    private TextView titleTv;
    //输入群名称
    private EditText nameEt;
    //确定按钮
    private Button confirmBt;

    //网络请求
    private RequestQueue requestQueue;

    //传入的值
    private String gcid = "";
    /**
     * Both are overwritten in getIntents with the extras, which come back null when an extra is
     * missing.
     */
    private String gname = "";

    //loading
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter_group_name);

        getIntents();
        findViews();
        initViews();
    }

    //获取传值
    private void getIntents(){
        Intent intent = getIntent();
        gcid = intent.getStringExtra("gcid");
        gname = intent.getStringExtra("gname");
    }

    //加载控件
    private void findViews(){
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        titleTv = (TextView) findViewById(R.id.title);
        nameEt = (EditText) findViewById(R.id.qunzu_name_et);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    //初始化控件
    private void initViews(){
        //loading
        dialog = Util.creatloaddialog(this, "");
        //网络请求
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        //标题栏返回
        backLayout.setOnClickListener(v -> finish());
        //标题
        titleTv.setText("修改名称");
        if(!TextUtils.isEmpty(gname)){
            nameEt.setText(gname);
        }
        confirmBt.setOnClickListener(v -> {
            String name = nameEt.getText().toString().trim();
            // The check runs after trimming, so a name made only of spaces is rejected with a
            // prompt instead of being sent.
            if(TextUtils.isEmpty(name)){
                Toast.makeText(AlterGroupNameActivity.this, "请输入群名称", Toast.LENGTH_SHORT).show();
            }else{
                alterName(name, gcid);
            }
        });
    }

    //网络请求
    private void alterName(final String name, String gcid){
        // The loading dialog is shown, and later dismissed, only while the activity is not
        // finishing, so the closing window is not touched.
        if(!isFinishing()){
            dialog.show();
        }
        // Auth values come from the app cache, EC_AUTH3 and the ec_uid of the cached USER object;
        // gcid and the new name are URI-encoded so spaces and symbols survive in the query.
        String url = UtilString.ALTER_GROUP_NAME + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")+ "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&gcid=" + Uri.encode(gcid) + "&name=" + Uri.encode(name);
        StringRequest request = new MyStringObjectRequest(url,
                string   -> {
                    //解析Json
                    if(!isFinishing()){
                        dialog.dismiss();
                    }
                    try {
                        JSONObject jsonRoot = new JSONObject(string);
                        if(jsonRoot.has("result")){
                            // Success is result 1; any other value shows the server's msg text. A
                            // reply without a result key closes the dialog and shows nothing.
                            if (1 == jsonRoot.getInt("result")) {
                                Toast.makeText(AlterGroupNameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                setResult(2001);
                                EventBus.getDefault().post(EventPush.ALTER_GROUP_NAME);
                                finish();
                            } else {
                                Toast.makeText(AlterGroupNameActivity.this, jsonRoot.get("msg").toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is swallowed here; the dialog has already been
                        // dismissed above.
                        e.getMessage();
                    }
                }, volleyError -> {
            // A network error only dismisses the dialog; no message appears and the screen stays
            // open for another try.
            if(!isFinishing()){
                dialog.dismiss();
            }
        });
        request.setTag("alterGroupName");
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag drops a reply that would otherwise arrive after the activity is gone.
        requestQueue.cancelAll("alterGroupName");
    }
}

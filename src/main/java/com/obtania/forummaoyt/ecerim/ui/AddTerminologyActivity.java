/*
 * Lets the user write a new saved phrase or edit an existing one, sends it to the server over the
 * IM socket, and on success mirrors the change into a JSON list kept in SharedPreferences.
 * onCreate reads the intent extras, binds the views and loads the stored list into
 * commonTerminoloyList. The save button, the title back area and the back key all read the typed
 * text and call addCommonMsg or modifyCommonMsg, depending on lable; the back paths ask first
 * through a dialog. A successful reply updates the in-memory list, writes the whole list back
 * through saveCommMsg, sets RESULT_OK and finishes.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.bean.CommonTerminoloy;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.ui.activity.ParentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTerminologyActivity extends ParentActivity {
    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private LinearLayout rightTitleLayout;
    private ImageView backIv;
    private ImageView saveIv;
    private EditText contentEt;
    /**
     * Required extra: the value "modify" selects edit mode, which prefills the text and sends a
     * modify request; any other value means add.
     */
    private String lable;
    private String content;
    /**
     * Phrase type number, later passed to CommonMsgType.valueOf; defaults to 1 when the extra is
     * absent.
     */
    private int type;
    /**
     * Server id of the phrase being edited; it is read from the intent only in modify mode and is
     * otherwise left at 0.
     */
    private int id;
    /**
     * Index of the edited phrase in the stored list; modifyCommonMsg replaces the entry at this
     * index.
     */
    private int position;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private Logger logger = Logger.getLogger(AddTerminologyActivity.class);
    /**
     * In-memory copy of the stored phrase list: getCommMsg fills it, the success callbacks change
     * it, and saveCommMsg writes it back in full.
     */
    private List<CommonTerminoloy> commonTerminoloyList;
    /**
     * Assigned in getCommMsg, so saveCommMsg depends on getCommMsg having run first.
     */
    private SharedPreferences sp;
    /**
     * Text captured when a save or back action fires; the dialog callbacks read this field later,
     * so they send the text as it was when the action fired.
     */
    private String contentet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_terminology);
        // getIntents must run before initViews, because initViews reads lable and content.
        getIntents();
        findViews();
        initViews();
    }

    /**
     * 获取数据
     */
    private void getIntents() {
        Intent intent = getIntent();
        lable = intent.getStringExtra("lable");
        if (lable.equals("modify")) {
            id = intent.getIntExtra("id", 0);
            content = intent.getStringExtra("content");
            position = intent.getIntExtra("position", 0);
        }
        type = intent.getIntExtra("type", 1);
    }

    private void findViews() {
        leftTitleLayout = findViewById(R.id.title_left_layout);
        titleTv = findViewById(R.id.title_center_tv);
        rightTitleLayout = findViewById(R.id.add_layout);
        backIv = findViewById(R.id.back_iv);
        saveIv = findViewById(R.id.icon_add);
        contentEt = findViewById(R.id.et);
    }

    private void initViews() {
        // Leaving through the title bar with empty text cancels at once; non-empty text first asks
        // whether to save.
        leftTitleLayout.setOnClickListener(view -> {
            contentet = contentEt.getText().toString();
            if (TextUtils.isEmpty(contentet)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            CustomDialog customDialog = new CustomDialog(this,
                    R.style.DialogTheme, "是否需要保存常用语?", "取消", "保存");
            customDialog.setNoOnclickListener(new CustomDialog.onNoOnclickListener() {

                @Override
                public void onNoClick() {
                    customDialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            // Saving from the dialog takes the same add-or-modify choice as the save button; the
            // screen stays open until the server replies.
            customDialog.setYesOnclickListener(() -> {
                customDialog.dismiss();
                if (lable.equals("modify")) {
                    modifyCommonMsg(contentet, type, id, position);
                } else {
                    addCommonMsg(contentet, type);
                }
            });
            customDialog.show();
        });
        rightTitleLayout.setVisibility(View.VISIBLE);
        titleTv.setText("添加常用语");
        backIv.setBackgroundResource(R.mipmap.icon_back);
        saveIv.setBackgroundResource(R.mipmap.icon_save);
        if (lable.equals("modify")) {
            contentEt.setText(content);
        }
        rightTitleLayout.setOnClickListener(view -> {
            contentet = contentEt.getText().toString();
            // Empty text blocks the save and only shows a toast.
            if (TextUtils.isEmpty(contentet)) {
                Toast toast = Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT);
                toast.setText("不能为空");
                toast.show();
                return;
            } else if (lable.equals("modify")) {
                modifyCommonMsg(contentet, type, id, position);
            } else {
                addCommonMsg(contentet, type);
            }
        });
        // The list must exist before getCommMsg appends to it.
        commonTerminoloyList = new ArrayList<>();
        getCommMsg();
    }

    /**
     * 从本地获取常用语list
     */
    private void getCommMsg() {
        // The list is stored as a JSON object that wraps an array under the same key, e.g.
        // {"CommonTerminoloyList":[{"content":"Hi","id":5,"type":1}]}.
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        String CommonTerminoloyList = sp.getString("CommonTerminoloyList", "");
        // If parsing fails, the JSONException is caught and the list keeps whatever entries were
        // added before the failure.
        try {
            JSONObject json = new JSONObject(CommonTerminoloyList);
            JSONArray jsonArray = json.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                // A missing key leaves that field at the bean's default value.
                if (entry.has("content"))
                    commonTerminoloy.setContent(entry.getString("content"));

                if (entry.has("id"))
                    commonTerminoloy.setId(entry.getInt("id"));

                if (entry.has("type"))
                    commonTerminoloy.setType(entry.getInt("type"));

                commonTerminoloyList.add(commonTerminoloy);
            }
        } catch (JSONException t) {
            t.getMessage();
        }
    }

    /**
     * 修改已存在常用语
     */
    private void modifyCommonMsg(String msg, int msgType, int msgId, int position) {
        // The request carries the login id, app id 10004, the text as UTF-8 bytes, the type and
        // the id of the phrase to modify.
        IMLogin.IMModifyCommonMsgReq req = IMLogin.IMModifyCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(10004)
                .setMsgData(ByteString.copyFromUtf8(msg))
                .setType(IMBaseDefine.CommonMsgType.valueOf(msgType))
                .setMsgId(msgId)
                .build();
        imSocketManager.sendRequest(req, 1, 280, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The response object is cast to a CodedInputStream and parsed as the modify
                    // reply.
                    IMLogin.IMModifyCommonMsgRes imModifyCommonMsgRes = IMLogin.IMModifyCommonMsgRes.parseFrom((CodedInputStream) response);
                    // Only REFUSE_REASON_NONE counts as success; any other code is only logged,
                    // and the activity stays open.
                    if (imModifyCommonMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        // Removing and then inserting at the same index keeps the list order, e.g.
                        // with 4 entries and position 2, the third entry is replaced and the size
                        // stays 4. The new entry takes its id and type from the server reply.
                        commonTerminoloyList.remove(position);
                        CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                        commonTerminoloy.setContent(msg);
                        commonTerminoloy.setId(imModifyCommonMsgRes.getMsgId());
                        commonTerminoloy.setType(imModifyCommonMsgRes.getType().getNumber());
                        commonTerminoloyList.add(position, commonTerminoloy);
                        // The updated list is persisted before the result is set and the activity
                        // finishes.
                        saveCommMsg();
                        setResult(RESULT_OK);
                        // The toast is posted to the UI thread through runOnUiThread.
                        runOnUiThread(() -> {
                            Toast.makeText(AddTerminologyActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        });
                        finish();
                    } else {
                        logger.e("modifyCommonMsg failed,cause by " + imModifyCommonMsgRes.getResultCode());
                    }
                } catch (IOException e) {
                    logger.e("failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFaild() {
                logger.e("onFaild modifyCommonMsg");
                Toast.makeText(AddTerminologyActivity.this, "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  modifyCommonMsg");
                Toast.makeText(AddTerminologyActivity.this, "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * 在服务器中添加常用语
     */
    private void addCommonMsg(String msg, int msgType) {
        // Built like the modify request but without a message id; the id comes back in the reply.
        IMLogin.IMAddCommonMsgReq req = IMLogin.IMAddCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(10004)
                .setMsgData(ByteString.copyFromUtf8(msg))
                .setType(IMBaseDefine.CommonMsgType.valueOf(msgType))
                .build();
        imSocketManager.sendRequest(req, 1, 276, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    IMLogin.IMAddCommonMsgRes imAddCommonMsgRes = IMLogin.IMAddCommonMsgRes.parseFrom((CodedInputStream) response);
                    if (imAddCommonMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
                        commonTerminoloy.setContent(msg);
                        commonTerminoloy.setId(imAddCommonMsgRes.getMsgId());
                        commonTerminoloy.setType(imAddCommonMsgRes.getType().getNumber());
                        // A new phrase is appended at the end of the stored list.
                        commonTerminoloyList.add(commonTerminoloy);
                        saveCommMsg();
                        setResult(RESULT_OK);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AddTerminologyActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        finish();
                    } else {
                        logger.e("imAddCommonMsgRes failed,cause by " + imAddCommonMsgRes.getResultCode());
                    }
                } catch (IOException e) {
                    logger.e("failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFaild() {
                logger.e("onFaild imAddCommonMsgRes");
                Toast.makeText(AddTerminologyActivity.this, "添加失败，请稍后重试", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  imAddCommonMsgRes");
                Toast.makeText(AddTerminologyActivity.this, "添加失败，请稍后重试", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * 保存常用语到本地
     */
    private void saveCommMsg() {
        try {
            // The array is rebuilt from the whole list each time and replaces the stored value, in
            // the same shape that getCommMsg parses.
            JSONArray mJsonArray = new JSONArray();
            JSONObject mJsonObject = new JSONObject();
            for (int i = 0; i < commonTerminoloyList.size(); i++) {
                CommonTerminoloy commonTerminoloy = commonTerminoloyList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", commonTerminoloy.getContent());
                jsonObject.put("id", commonTerminoloy.getId());
                jsonObject.put("type", commonTerminoloy.getType());
                mJsonArray.put(jsonObject);
            }
            mJsonObject.put("CommonTerminoloyList", mJsonArray);
            SharedPreferences.Editor editor = sp.edit();//获取编辑器
            editor.putString("CommonTerminoloyList", mJsonObject.toString());
            // apply() writes to disk asynchronously and does not report errors.
            editor.apply();//提交修改
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            contentet = contentEt.getText().toString();
            if (TextUtils.isEmpty(contentet)) {
                setResult(RESULT_CANCELED);
                finish();
                return super.onKeyDown(keyCode, event);
            }
            CustomDialog dialog = new CustomDialog(this,
                    R.style.DialogTheme, "是否需要保存常用语?", "取消", "保存");
            dialog.setNoOnclickListener(() -> {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            });
            dialog.setYesOnclickListener(() -> {
                dialog.dismiss();
                if (lable.equals("modify")) {
                    modifyCommonMsg(contentet, type, id, position);
                } else {
                    addCommonMsg(contentet, type);
                }
            });
            dialog.show();
            return true;
        }
        // Keys other than back fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

}

/*
 * Lists the saved quick-reply phrases, stored as JSON under "CommonTerminoloyList" in the
 * "ECHAT-SET" preferences, and lets the user add, edit or delete them. getCommMsg parses the
 * stored JSON into commonTerminoloyList, which the swipe adapter displays by reference. Tapping a
 * row or the add bar opens AddTerminologyActivity with request code 1000, and an OK result reloads
 * the list from preferences. Deleting removes the row from memory at once and then sends a
 * protobuf delete request over the IM socket. Only a successful reply rewrites the stored JSON; a
 * failure or timeout shows a notice and closes the screen with RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

/**
 * 常用语
 */
public class CommonTerminologyActivity extends ParentActivity {
    private LinearLayout leftTitleLayout;
    private LinearLayout addLayout;
    private TextView titleTv;
    private ImageView backIv;
    private PullToRefreshListView pullToRefresh;
    private CommonTerMinoloyAdapter commonTerMinoloyAdapter;
    /**
     * Shared by reference with the adapter. Clearing and refilling it in update, or removing from
     * it in the adapter, changes what the list shows after notifyDataSetChanged.
     */
    private List<CommonTerminoloy> commonTerminoloyList;
    /**
     * Assigned in getCommMsg, which runs from initViews before any delete can happen, so
     * saveCommMsg finds it set.
     */
    private SharedPreferences sp;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private Logger logger = Logger.getLogger(CommonTerminologyActivity.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_terminology);
        findViews();
        initViews();
    }

    private void findViews(){
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        pullToRefresh=(PullToRefreshListView)findViewById(R.id.pullToRefresh);
        addLayout=(LinearLayout)findViewById(R.id.add_layouts);
    }
    private void initViews() {
        leftTitleLayout.setOnClickListener(view -> finish());
        titleTv.setText("常用语");
        backIv.setBackgroundResource(R.mipmap.icon_back);
        // Pull gestures are switched off; the list is only reloaded after returning from the edit
        // screen.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
        commonTerminoloyList =new ArrayList<>();
        // The list is filled synchronously from preferences before the adapter is created, so the
        // first layout already shows the data.
        getCommMsg();
        if (commonTerMinoloyAdapter == null) {
            commonTerMinoloyAdapter = new CommonTerMinoloyAdapter(commonTerminoloyList, CommonTerminologyActivity.this);
        }
        commonTerMinoloyAdapter.setData(commonTerminoloyList);
        pullToRefresh.setAdapter(commonTerMinoloyAdapter);
        pullToRefresh.setOnItemClickListener((adapterView, view, i, l) -> {
            // The click position is one ahead of the list index, so i-1 picks the item, and the
            // same index is passed on as "position".
            CommonTerminoloy commonTerminoloy=commonTerminoloyList.get(i-1);
            Intent intent =new Intent(CommonTerminologyActivity.this,AddTerminologyActivity.class);
            intent.putExtra("lable","modify");
            intent.putExtra("id",commonTerminoloy.getId());
            intent.putExtra("content",commonTerminoloy.getContent());
            intent.putExtra("type",commonTerminoloy.getType());
            intent.putExtra("position",i-1);
            startActivityForResult(intent,1000);
        });
        addLayout.setOnClickListener(v -> {
            //add
            Intent intent =new Intent(CommonTerminologyActivity.this,AddTerminologyActivity.class);
            intent.putExtra("lable","add");
            // New phrases are opened with type 1, and no id or content is passed to the add
            // screen.
            intent.putExtra("type",1);
            startActivityForResult(intent,1000);
        });
    }

    /**
     * Clears the list first because getCommMsg appends; without this, each reload would duplicate
     * the stored entries.
     */
    private void update(){
        commonTerminoloyList.clear();
        getCommMsg();
    }

    //获取常用语
    private void getCommMsg(){
        sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        // The stored shape is {"CommonTerminoloyList":[{"content","id","type"}, ...]}, the same
        // shape saveCommMsg writes. When the key is absent the default does not parse as JSON, and
        // the list stays empty. A parse error partway through the array keeps the entries read so
        // far.
        String commTerList=sp.getString("CommonTerminoloyList","");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(commTerList);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                CommonTerminoloy commonTerminoloy=new CommonTerminoloy();
                // Each field is optional; a missing one leaves that CommonTerminoloy field at its
                // own default.
                if (jsonObject1.has("content")) {
                    String content = jsonObject1.getString("content");
                    commonTerminoloy.setContent(content);
                }
                if (jsonObject1.has("id")) {
                    int id = jsonObject1.getInt("id");
                    commonTerminoloy.setId(id);
                }
                if (jsonObject1.has("type")){
                    int type=jsonObject1.getInt("type");
                    commonTerminoloy.setType(type);
                }
                commonTerminoloyList.add(commonTerminoloy);
            }
        } catch (JSONException e) {
            e.getMessage();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, such as backing out of the edit screen, leaves the list
        // untouched.
        if (requestCode==1000&&resultCode==RESULT_OK){
            update();
            commonTerMinoloyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * BaseSwipeAdapter splits the row work in two: generateView inflates a new row and fillValues
     * binds an item to it. setData replaces the list reference passed to the constructor.
     */
    private class CommonTerMinoloyAdapter extends BaseSwipeAdapter{
        private List<CommonTerminoloy> commonTerminoloyList;
        private Context context ;
        private CommonTerMinoloyAdapter(List<CommonTerminoloy> commonTerminoloyList, Context context){
            this.commonTerminoloyList=commonTerminoloyList;
            this.context=context;
        }
        @Override
        public int getCount() {
            return commonTerminoloyList.size();
        }

        @Override
        public Object getItem(int i) {
            return commonTerminoloyList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they shift when a row above is deleted.
            return i;
        }

        @Override
        public View generateView(int position, ViewGroup viewGroup) {
            final View v = View.inflate(context, R.layout.item_common_terminoloy, null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override public void onStartOpen(SwipeLayout layout) {

                }

                @Override public void onOpen(SwipeLayout layout) {

                }

                @Override public void onStartClose(SwipeLayout layout) {

                }

                @Override public void onClose(SwipeLayout layout) {

                }

                @Override public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });
            return v;
        }

        @Override
        public void fillValues(int position, View convertView) {
            // The item is captured in the click closure, so the dialog deletes by object rather
            // than by position. This stays correct even if rows shift before the user confirms.
            CommonTerminoloy commonTerminoloy=commonTerminoloyList.get(position);
            final TextView contentTv=(TextView)convertView.findViewById(R.id.common_content);
            final LinearLayout deleteLayout=(LinearLayout)convertView.findViewById(R.id.Delete);
            final SwipeLayout swipeLayout=(SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
            contentTv.setText(commonTerminoloy.getContent());
            deleteLayout.setOnClickListener(view -> {
                //点击delete弹出删除确认框
                CustomDialog customDialog=new CustomDialog(context,R.style.DialogTheme,"确定要删除该常用语?","取消","确定");
                // Cancel only closes the dialog and swipes the row shut.
                customDialog.setNoOnclickListener(() -> {
                    customDialog.dismiss();
                    closeAllItems();
                    swipeLayout.close();
                });
                customDialog.setYesOnclickListener(() -> {
                    // The row is removed locally before the server answers. On success,
                    // saveCommMsg persists the already shortened list.
                    commonTerminoloyList.remove(commonTerminoloy);
                    removeCommonMsg(commonTerminoloy.getType(),commonTerminoloy.getId());
                    customDialog.dismiss();
                    closeAllItems();
                    notifyDataSetChanged();
                    swipeLayout.close();
                });
                customDialog.show();
            });
        }

        public void setData(List<CommonTerminoloy> list) {
            this.commonTerminoloyList=list;
            notifyDataSetChanged();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.swipelayout;
        }
    }



    /**
     * Sends the delete over the shared IMSocketManager for the current login id, and the outcome
     * comes back only through the Packetlistener callbacks. type must be a number defined in
     * CommonMsgType, and id is the message id read from preferences.
     */
    private void removeCommonMsg(int type, int id) {
        // 生成protobuf
        IMLogin.IMDeleteCommonMsgReq commonMsgReq = IMLogin.IMDeleteCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(10004)
                .setType(IMBaseDefine.CommonMsgType.valueOf(type))
                .setMsgId(id)
                .build();

        imSocketManager.sendRequest(commonMsgReq,
                1, 278,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                                // The response is handed over as a CodedInputStream and parsed
                                // into IMDeleteCommonMsgRes; a parse failure is only logged.
                                IMLogin.IMDeleteCommonMsgRes deleteCommonMsgRes = IMLogin.IMDeleteCommonMsgRes.parseFrom((CodedInputStream) response);
                                // REFUSE_REASON_NONE means the server accepted the delete. Any
                                // other code is only logged and the stored JSON is left as it was,
                                // so the row, though gone from the screen, comes back on the next
                                // load.
                                if (deleteCommonMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {//成功
                                    saveCommMsg();
                                } else {
                                    logger.e("imDeleteCommonMsgRes failed,cause by " + deleteCommonMsgRes.getResultCode());
                                }
                        } catch (IOException e) {
                            logger.e("failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFaild() {
                        logger.e("onFaild imDeleteCommonMsgRes");
                        Toast.makeText(CommonTerminologyActivity.this,"删除失败，请稍后重试",Toast.LENGTH_SHORT).show();
                        // Failure and timeout close the screen with RESULT_CANCELED without
                        // rewriting preferences, so the entry reappears the next time the list is
                        // loaded.
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onTimeout() {
                        logger.e("onTimeout  imDeleteCommonMsgRes");
                        Toast.makeText(CommonTerminologyActivity.this,"删除失败，请稍后重试",Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                });
    }

    //删除后保存
    private void saveCommMsg(){
        try {
            // Rebuilds the whole JSON object from the in-memory list and overwrites the stored
            // string, in the shape getCommMsg reads. apply writes to disk asynchronously.
            JSONArray jsonArray=new JSONArray();
            JSONObject jsonObject=new JSONObject();
            for (int i=0;i<commonTerminoloyList.size();i++){
                CommonTerminoloy commonTerminoloy=commonTerminoloyList.get(i);
                JSONObject commonMsgJson=new JSONObject();
                commonMsgJson.put("content",commonTerminoloy.getContent());
                commonMsgJson.put("id",commonTerminoloy.getId());
                commonMsgJson.put("type",commonTerminoloy.getType());
                jsonArray.put(commonMsgJson);
            }
            jsonObject.put("CommonTerminoloyList",jsonArray);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("CommonTerminoloyList",jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
            e.getMessage();
        }
    }


}

/*
 * Lets the user search chat users by nickname, lists the paged results in a pull-to-refresh list,
 * and opens either a member profile or a chat for a tapped row. A search from the button or the
 * keyboard resets the page counter and calls searchIm. The reply callback parses the result on the
 * UI thread, replaces or extends the shared result list, and moves the page counter forward. The
 * service connector started in onCreate supplies the IMService that the chat path needs, and it is
 * released in onDestroy.
 */
package com.obtania.forummaoyt.ecerim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.utils.Logger;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.MemberDescActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.adapter.SearchImAdapter;
import com.obtania.forummaoyt.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录中的添加好友界面
 */
public class AddByNameActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(AddByNameActivity.class);

    private LinearLayout backiv;            //返回键
    private EditText emailEt;               //输入框
    private Button findBt;                  //搜索按钮
    private LinearLayout resultLayout;      //搜索到结果时显示的页面
    private RelativeLayout noResultlayout;  //没搜索到结果时显示的页面

    private SearchImAdapter searchImAdapter;//适配器
    /**
     * This is the same list instance handed to SearchImAdapter, so results are changed in place
     * and then announced with notifyDataSetChanged rather than by giving the adapter a new list.
     */
    private List<IMBaseDefine.UserInfo> userInfoList = new ArrayList<IMBaseDefine.UserInfo>();
    private PullToRefreshListView listView;//下拉刷新的listView
    /**
     * Next page index to request. It is reset to 1 by a new search or a pull-down and grows by one
     * after each non-empty reply. For example, a search loads page 1 and leaves 2, and a pull-up
     * then loads 2 and leaves 3.
     */
    private int page = 1;
    /**
     * One loading dialog reused for every request; it is shown in searchIm and dismissed in each
     * of its callbacks.
     */
    private Dialog dialog;//进度条
    /**
     * Last submitted query; both pull directions reuse it instead of rereading the input box.
     */
    private String name;


    private IMSocketManager imSocketManager = IMSocketManager.instance();
    /**
     * Stays null until the connector reports the service, so findUserByname checks it before use.
     */
    private IMService imService;
    private UserEntity userEntity;//用户实体类

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("EChatActivity#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_by_name);
        findViews();
        initViews();
        // Connecting after the views are set up means the callback only has to store the service.
        imServiceConnector.connect(AddByNameActivity.this);
    }

    private void findViews() {

        backiv = findViewById(R.id.back_layout);
        emailEt = findViewById(R.id.email_et);
        findBt = findViewById(R.id.find_bt);
        resultLayout = findViewById(R.id.result_layout);
        noResultlayout = findViewById(R.id.no_result_layout);
        listView = findViewById(R.id.pullToRefresh);

    }

    private void initViews() {
        // Created once here so every searchIm call can show the same dialog.
        dialog = Util.creatloaddialog(AddByNameActivity.this, "");
        //返回键监听
        backiv.setOnClickListener(v -> finish());
        //搜索按钮监听
        findBt.setOnClickListener(v -> {
            // Trimming makes a whitespace-only entry count as empty and get the prompt instead of
            // a request.
            name = emailEt.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(AddByNameActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
            } else {
                // The keyboard is hidden so it does not cover the result list.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(AddByNameActivity.this.getWindow().getDecorView().getWindowToken(), 0);
                }
                // Starting from page 1 makes the reply replace the previous result list rather
                // than append to it.
                page = 1;
                searchIm(name, page);
            }
        });
        //软键盘监听
        emailEt.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed by returning true; other editor actions return
            // false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                name = emailEt.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(AddByNameActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(AddByNameActivity.this.getWindow().getDecorView().getWindowToken(), 0);
                    }
                    page = 1;
                    searchIm(name, page);
                }
                return true;
            }
            return false;
        });
        //下拉刷新的listview
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(searchImAdapter = new SearchImAdapter(this, userInfoList));
        initPullToRefresh();//初始化文字
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                page = 1;
                searchIm(name, page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // The page is not changed here because the last successful reply already advanced
                // it past the loaded pages.
                searchIm(name, page);
            }
        });


        listView.setOnItemClickListener((parent, view, position, id) -> {

            if (userInfoList != null) {
                IMBaseDefine.UserInfo info = userInfoList.get(position - 1);
                logger.e("qqq   " + info.getUserDomain() + "    ");
                // Rows from the "bbs" domain open a member page with the id as a string, "website"
                // rows go through the local lookup to a chat, and rows from any other domain do
                // nothing.
                if (info.getUserDomain().equals("bbs")) {
                    Intent intent = new Intent(this, MemberDescActivity.class);
                    intent.putExtra("uid", String.valueOf(info.getUserId()));
                    startActivity(intent);
                } else if (info.getUserDomain().equals("website")) {
                    findUserByname(String.valueOf(info.getUserId()));
                }
            }
        });
    }

    /**
     * 初始化下拉刷新文字
     */
    private void initPullToRefresh() {
        // The first flag selects the header labels shown on pull-down and the second the footer
        // labels shown on pull-up; both proxies get the same kind of texts.
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示

        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示

    }

    /**
     * 搜索方法
     */
    private void searchIm(String s, final int pageIndex) {
        dialog.show();
        // The logged-in user's id goes into the request as the searcher.
        int loginId = IMLoginManager.instance().getLoginId();
        // Non-exact matching on the nickname key, so partial names return candidates for the
        // requested page.
        IMBuddy.IMSearchUserReq req = IMBuddy.IMSearchUserReq.newBuilder()
                .setUserId(loginId)
                .setExactMatch(false)
                .setKeyType(IMBaseDefine.SearchKeyType.NICK_NAME)
                .setSearchKey(s)
                .setPageIndex(pageIndex)
                .build();
        imSocketManager.sendRequest(req, 2, 534, 10004, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                // The socket callback may run off the main thread, so all view and list changes
                // are posted to the UI thread.
                runOnUiThread(() -> {
                    try {
                        // The dialog is dismissed only while the activity is not finishing, which
                        // keeps its window from being touched during teardown.
                        if (!AddByNameActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }
                        // A reply that fails to parse lands in the catch below. There, only a
                        // first-page request shows the no-result view, and later pages show
                        // an error message.
                        IMBuddy.IMSearchUserRsp imSearchRsp = IMBuddy.IMSearchUserRsp.parseFrom((CodedInputStream) response);
                        List<IMBaseDefine.UserInfo> imSearchRspList = imSearchRsp.getUserListList();
                        if (1 == pageIndex) {//下拉刷新
                            // An empty first page shows the no-result view but leaves the old
                            // entries in userInfoList, hidden along with resultLayout.
                            if (imSearchRspList.size() == 0) {
                                listView.onRefreshComplete();
                                noResultlayout.setVisibility(View.VISIBLE);
                                resultLayout.setVisibility(View.GONE);
                            } else {
                                // Clearing before addAll makes a first-page reply replace earlier
                                // results instead of appending to them.
                                if (userInfoList != null) {
                                    userInfoList.clear();
                                }
                                noResultlayout.setVisibility(View.GONE);
                                resultLayout.setVisibility(View.VISIBLE);
                                userInfoList.addAll(imSearchRspList);
                                searchImAdapter.notifyDataSetChanged();
                                listView.onRefreshComplete();
                                // This uses the field, not pageIndex, so after a page 1 load the
                                // counter becomes 2 and the next pull-up asks for page 2.
                                page = page + 1;
                            }
                        } else {//上拉刷新
                            // An empty later page leaves the counter as it is, so the next pull-up
                            // asks for the same page again.
                            if (imSearchRspList.size() == 0) {
                                Toast.makeText(AddByNameActivity.this, "没有更多内容了", Toast.LENGTH_SHORT).show();
                                listView.onRefreshComplete();
                            } else {
                                userInfoList.addAll(imSearchRspList);
                                searchImAdapter.notifyDataSetChanged();
                                listView.onRefreshComplete();
                                page = page + 1;
                            }
                        }
                    } catch (Exception e) {
                        // The no-result view is used only for the first page, so a failure while
                        // paging keeps the already loaded rows visible.
                        if (1 == pageIndex) {
                            noResultlayout.setVisibility(View.VISIBLE);
                            resultLayout.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(AddByNameActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        listView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onFaild() {
                if (!AddByNameActivity.this.isFinishing()) {
                    dialog.dismiss();
                }
                runOnUiThread(listView::onRefreshComplete);
                Toast.makeText(AddByNameActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeout() {
                if (!AddByNameActivity.this.isFinishing()) {
                    dialog.dismiss();
                }
                runOnUiThread(listView::onRefreshComplete);
                Toast.makeText(AddByNameActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void findUserByname(String userId) {//通过id来查找用户信息
//建立与对方的session回话
        if (imService != null && imService.getDbInterface() != null) {
            // The string id is parsed back to an int and looked up in the local database; the chat
            // opens only if that peer is stored locally.
            userEntity = imService.getDbInterface().getByUserPeerid(Integer.valueOf(userId));
            if (userEntity != null) {
                Intent intent = new Intent(this, ChatPersonActivity.class);
                // The session key joins the peer id and flag, so a peer 42 with flag 0 gives
                // "1_42_0".
                intent.putExtra("chat_session_key", "1_" + userEntity.getPeerId() + "_" + userEntity.getFlag());
                intent.putExtra("uid", Integer.valueOf(userEntity.getPeerId()));
                intent.putExtra("flag", userEntity.getFlag());
                intent.putExtra("from", "tongxunlu");
                startActivity(intent);
                // The search screen closes once the chat is started, so going back from the chat
                // skips it.
                finish();
            } else {
                // An unknown peer opens nothing; the tap is only logged.
                logger.e("userEntity=null");
            }
        }
    }


    @Override
    protected void onDestroy() {
        // The service binding is released before the base class teardown runs.
        imServiceConnector.disconnect(AddByNameActivity.this);
        super.onDestroy();
    }


}

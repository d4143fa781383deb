/*
 * Builds the forum home screen from one GetDiyBlock JSON response: a one-row strip of board
 * shortcuts, a picture carousel and an expandable list of grouped posts. onCreateView binds the
 * views, wires every click handler and starts a loading spinner, then initData fetches the page. A
 * good response is saved under the "Index" preference key and passed to praseJson, and failures
 * fall back to that saved copy. praseJson appends into the list fields that the adapters and click
 * handlers read by position, so list order and adapter positions must stay in step. prefresh
 * rebuilds only the grouped list, on a result from a post screen or when the "isfresh" flag is
 * set.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Block;
import com.obtania.forummaoyt.bean.ForumConfig;
import com.obtania.forummaoyt.bean.PictureLoop;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.ActivityEditor;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.HitCardActivity;
import com.obtania.forummaoyt.ui.activity.HuitieActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.activity.MoredotsActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.EaListViewAdapter;
import com.obtania.forummaoyt.ui.adapter.RecyclerViewAdapter;
import com.obtania.forummaoyt.ui.dialog.GuangGaoDialog;
import com.obtania.forummaoyt.ui.dialog.IndexPopWindow;
import com.obtania.forummaoyt.ui.dialog.TailDialog;
import com.obtania.forummaoyt.ui.widget.SlideImage;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilCountHight;
import com.obtania.forummaoyt.util.UtilLog;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentIndex extends Fragment {
    public static final String TAG = "FragmentIndex";
    private RecyclerView horizontal_recyclerview;
    private SlideImage slideImage;
    private ExpandableListView expandableListView;
    private RecyclerViewAdapter recyclerViewAdapter;
    private EaListViewAdapter eaListViewAdapter;
    /**
     * The strip adapter is given this same list object, so it is filled in place and the adapter
     * is notified rather than replaced.
     */
    private ArrayList<ForumConfig> forumConfigList;
    /**
     * groupList and childList run in parallel: entry g of childList holds the posts of group g.
     * Both parsers add to the two lists in the same loop step, adding an empty list when a group
     * has no items, so child clicks can index by group position.
     */
    private ArrayList<String> groupList;
    private ArrayList<ArrayList<Block>> childList;
    /**
     * Carousel click positions index this list, which is the same list handed to
     * slideImage.addImage.
     */
    private ArrayList<PictureLoop> pictureLoopList;
    private LinearLayout loading;
    private ImageView ring;
    private RelativeLayout noticere;
    private TextView noticetext;
    private ImageView close;
    private IndexPopWindow indexPopWindow;
    private TailDialog tailDialog;
    private RelativeLayout rightTopLayout;

    /**
     * Built once in initView and attached to tailDialog again each time newtiezi shows it.
     */
    private TailDialog.OnclickListener onclickListener;

    /**
     * When true, showGuangGao's response handler returns before showing anything.
     */
    private boolean hadNewVersion = false;
    GuangGaoDialog guangGaoDialog;

    public FragmentIndex() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initView dereferences the views found by findView and creates the lists
        // that initData's callbacks later parse into.
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        findView(view);
        initView();
        initData();
        return view;
    }

    private void findView(View view) {
        horizontal_recyclerview = (RecyclerView) view.findViewById(R.id.horizontal_recyclerview);
        slideImage = (SlideImage) view.findViewById(R.id.slide_image);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandablelistview);
        loading = (LinearLayout) view.findViewById(R.id.loading);
        ring = (ImageView) view.findViewById(R.id.ring);
        noticere = (RelativeLayout) view.findViewById(R.id.notice);
        noticetext = (TextView) view.findViewById(R.id.noticetext);
        close = (ImageView) view.findViewById(R.id.close);
        rightTopLayout = (RelativeLayout) view.findViewById(R.id.right_top_layout);
    }

    private void initView() {

        forumConfigList = new ArrayList<>();
        groupList = new ArrayList<>();
        childList = new ArrayList<>();
        pictureLoopList = new ArrayList<>();
        //设置布局管理器
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        horizontal_recyclerview.setLayoutManager(staggeredGridLayoutManager);
        recyclerViewAdapter = new RecyclerViewAdapter(getActivity(), forumConfigList);
        //RecyclerView应用适配器
        horizontal_recyclerview.setAdapter(recyclerViewAdapter);

        recyclerViewAdapter.setOnItemClickLitener(new RecyclerViewAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent;
                ForumConfig forumConfig = forumConfigList.get(position);
                //定义一个Aciivity跳转页面之间传递的数据
                if (forumConfig.getName().equals("更多版块") && forumConfig.getFid().equals("0")) {
                    intent = new Intent(getActivity(), MoredotsActivity.class);
                } else {
                    intent = new Intent(getActivity(), MainNextActivity.class);
                    String fid=forumConfig.getFid();
                    intent.putExtra("fid", fid);
                    intent.putExtra("fname", forumConfig.getName());
                    // The constant is on the left, so a null fid simply skips the extra flag.
                    if("1124".equals(fid)){
                        intent.putExtra("isForum_V2",true);
                    }
                }
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });


        /**
         * 设置图片轮播参数
         */
        slideImage.setDotSpace(14);
        // Dot size and spacing are both 14 and the delay is 3000; the units are whatever
        // SlideImage applies.
        slideImage.setDotSize(14);
        slideImage.setDelay(3000);

        /**
         * 设置图片轮播监听事件
         */
        slideImage.setOnItemClickListener((view, position) -> {
            PictureLoop pictureLoop = pictureLoopList.get(position);
            //查看广告详情
            Intent intent = new Intent(getActivity(), NoteDescActivity.class);
            intent.putExtra("TID", pictureLoop.getTid());
            startActivity(intent);
        });

        /**
         * expandablelistview使用
         */
        expandableListView.setGroupIndicator(null);
        expandableListView.setChildIndicator(null);
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return true;
        });
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Request code 2000 pairs with onActivityResult, which runs prefresh when the detail
            // screen answers with 2001.
            Block block = childList.get(groupPosition).get(childPosition);
            Intent intent = new Intent(getActivity(), NoteDescActivity.class);
            intent.putExtra("TID", block.getTid());
            intent.putExtra("FID", block.getFid());
            startActivityForResult(intent, 2000);
            return false;
        });
        expandableListView.setOnGroupExpandListener(groupPosition -> {
            // The height helper runs only when the last group expands. The parsers expand groups
            // in index order, so it runs once after all of them are open.
            if (groupPosition == groupList.size() - 1) {
                UtilCountHight.setListViewHeightBasedOnChildren(expandableListView);
            }
        });

        /**
         * 签到关闭按钮
         */
        close.setOnClickListener((view) -> {
            // The stamp joins year, zero-based month and day with no separators; for example,
            // month index 2 and day 7 append "27" after the year. It is saved per user under
            // "closetime2&ec_uid=" plus the uid, while a logged-out user only hides the banner for
            // this view.
            Calendar i = Calendar.getInstance();
            String time = "" + i.get(Calendar.YEAR) + i.get(Calendar.MONTH) + i.get(Calendar.DATE);
            User user = (User) LocalApplication.cache.getAsObject("USER");
            if (user != null) {
                SharePreferencesUtil.getInstance().savaKeyValue("closetime2&ec_uid="
                        + user.getEc_uid(), time);
            }
            noticere.setVisibility(View.GONE);
        });

        /**
         * 签到
         */
        noticere.setOnClickListener((View view1) -> {
            // A logged-in user opens the check-in screen with request code 1 and the banner is
            // hidden. onActivityResult matches code 1 with result 1001 but takes no action.
            if (Util.isLoinged()) {
                Intent intent = new Intent(getActivity(), HitCardActivity.class);
                startActivityForResult(intent, GETCONISBYDAKA_REQOESTCODE);
                noticere.setVisibility(View.GONE);
            } else {
                Intent intent = new Intent(getActivity(), ActivityLogin.class);
                startActivity(intent);
            }

        });

        /**
         * 控制是否给顶加载动画的显示及隐藏
         */
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.xz);
        loading.setVisibility(View.VISIBLE);
        ring.startAnimation(animation);

        /**
         * 发表话题
         */
        onclickListener = new TailDialog.OnclickListener() {
            @Override
            public void onNoClick() {
                if (tailDialog != null) {
                    // Dismissing is skipped while the host activity is finishing.
                    if (!getActivity().isFinishing()) {
                        tailDialog.dismiss();
                    }
                }

            }

            @Override
            public void onYesOnclick(String laiyuan) {
                if (tailDialog != null) {
                    if (!getActivity().isFinishing()) {
                        tailDialog.dismiss();
                    }

                }
                Intent intent = new Intent(getActivity(), ActivityEditor.class);
                intent.putExtra("flag", "newnote");
                FragmentActivity activity = getActivity();
                // Under MainActivity the activity itself starts the editor with code 1002, so the
                // result reaches the activity's onActivityResult, not this fragment's. Other hosts
                // start it without waiting for a result.
                if (activity instanceof MainActivity) {
                    activity.startActivityForResult(intent, 1002);
                } else {
                    startActivity(intent);
                }
            }
        };

        /**
         * 标题栏右上角发表话题按钮
         */

        indexPopWindow = new IndexPopWindow(getActivity(), 300, 430);
        indexPopWindow.setOnClickBack(new IndexPopWindow.OnClickBack() {
            @Override
            public void send() {
                // The uid comes from the cached "USER" object. Any exception while building or
                // starting the intent is caught and dropped, so the screen just does not open.
                try {
                    Intent intent = new Intent(getActivity(), HuitieActivity.class);
                    intent.putExtra("uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                    intent.putExtra("tag", "fatie");
                    intent.putExtra("flag", 1);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            @Override
            public void reply() {
                // Same as send but tagged "huitie", with the same silent failure path.
                try {
                    Intent intent = new Intent(getActivity(), HuitieActivity.class);
                    intent.putExtra("uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                    intent.putExtra("tag", "huitie");
                    intent.putExtra("flag", 1);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            @Override
            public void newtiezi() {
                // The dialog is created lazily once and reused, and the listener is set again
                // before each show.
                if (tailDialog == null) {
                    tailDialog = new TailDialog(getActivity(), "提示", "", "请遵守论坛规范，发帖将通过人工审核，不符合规范的将被删除。", "取消", "确定");
                }
                tailDialog.setOnClickListener(onclickListener);
                if (!getActivity().isFinishing()) {
                    tailDialog.show();
                }
            }
        });

        rightTopLayout.setOnClickListener(view -> {
            // Logged-out users go to login. Otherwise the tap toggles the popup, so a second tap
            // closes it.
            if (Util.isLoinged()) {
                if (indexPopWindow.isShowing()) {
                    indexPopWindow.dismiss();
                } else {
                    indexPopWindow.showAsDropDown(rightTopLayout);
                }
            } else {
                startActivity(new Intent(getActivity(), ActivityLogin.class));
            }
        });
    }

    /**
     * 网络请求数据及解析
     */
    public void initData() {

        String baseUrl = "https://api.forum.example/index.php?r=forum/GetDiyBlock";
        String url;
        // When logged in, the cached auth token and user id are appended as query parameters.
        if (Util.isLoinged()) {
            url = baseUrl + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                    + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        } else {
            url = baseUrl;
        }

        // 不记录含登录凭证的完整地址
        UtilLog.e(TAG, baseUrl);

        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            // Both callbacks stop the spinner first, whatever the outcome.
            loading.setVisibility(View.GONE);
            ring.clearAnimation();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // On result 1 the raw JSON is cached under "Index" and parsed. On any other result
                // the cached copy, if any, is parsed and the server's msg is toasted. A missing
                // msg throws into the catch, which skips only the toast.
                int reslut = jsonObject.getInt("result");
                if (1 == reslut) {
                    SharePreferencesUtil.getInstance().savaKeyValue("Index", jsonObject.toString());
                    praseJson(jsonObject.toString());
                } else {
                    String casheindex = SharePreferencesUtil.getInstance().getStringValue("Index");
                    if (!TextUtils.isEmpty(casheindex)) {
                        praseJson(casheindex);
                    }
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            // A network error shows the cached page if one exists and displays no message.
            loading.setVisibility(View.GONE);
            ring.clearAnimation();
            if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("Index"))) {
                praseJson(SharePreferencesUtil.getInstance().getStringValue("Index"));
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(request);

    }

    /**
     * 解析第一页数据
     */
    private void praseJson(String response) {

        // Sections are appended without clearing earlier content, and each is parsed only if
        // present. A missing "data" leaves the screen unchanged. An exception aborts the remaining
        // sections, while those already added stay.
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("data")) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("fix_forums")) {
                    JSONArray fix_forums = data.getJSONArray("fix_forums");
                    for (int i = 0; i < fix_forums.length(); i++) {
                        JSONObject oJson = fix_forums.getJSONObject(i);
                        ForumConfig forumConfig = JsonUtil.convertJsonToObj(oJson, ForumConfig.class);
                        forumConfigList.add(forumConfig);
                    }
                    // The shortcut to all boards is appended last, so it is always the final tile,
                    // but only when fix_forums is present.
                    ForumConfig forumConfig = new ForumConfig();
                    forumConfig.setName("更多版块");
                    forumConfig.setFid("0");
                    forumConfig.setIcon("res://com.obtania.forummaoyt/2131231219");
                    forumConfigList.add(forumConfig);
                }
                // The strip is notified even when fix_forums was absent, which is harmless because
                // the list is unchanged.
                recyclerViewAdapter.notifyDataSetChanged();
                if (data.has("picLoop")) {
                    JSONObject picLoop = data.getJSONObject("picLoop");
                    // getJSONArray throws when picLoop has no items, and the catch then skips the
                    // otherBlock section too.
                    JSONArray items = picLoop.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        PictureLoop picture = JsonUtil.convertJsonToObj(item, PictureLoop.class);
                        pictureLoopList.add(picture);
                    }
                }
                // The carousel gets images only when at least one picture exists. commit also
                // needs the fragment to be attached.
                boolean isColock = false;
                if (pictureLoopList != null && pictureLoopList.size() > 0) {
                    isColock = true;
                }
                if (isColock) {
                    slideImage.addImage(pictureLoopList);
                }
                if (getActivity() != null && isColock) {
                    slideImage.commit();
                } else {
                    Log.e("wwwww4", "getActivity()=null");
                }

                if (data.has("otherBlock")) {
                    JSONArray blocks = data.getJSONArray("otherBlock");
                    for (int i = 0; i < blocks.length(); i++) {
                        JSONObject item = blocks.getJSONObject(i);
                        // optString gives an empty name for a missing block_name, so the group is
                        // still added. A missing items array adds an empty child list, which keeps
                        // both lists aligned.
                        String blockName = item.optString("block_name");
                        groupList.add(blockName);
                        JSONArray items = item.optJSONArray("items");
                        if (items != null) {
                            ArrayList<Block> aBlock = new ArrayList<>();
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject blockJson = items.getJSONObject(j);
                                Block block = JsonUtil.convertJsonToObj(blockJson, Block.class);
                                aBlock.add(block);
                            }
                            childList.add(aBlock);
                        } else {
                            childList.add(new ArrayList<>());
                        }
                    }
                    // A new adapter is built over the filled lists and every group is expanded,
                    // which also triggers the height pass on the last group.
                    if (groupList != null && groupList.size() > 0) {
                        eaListViewAdapter = new EaListViewAdapter(getActivity(), groupList, childList);
                        expandableListView.setAdapter(eaListViewAdapter);
                        for (int i = 0; i < eaListViewAdapter.getGroupCount(); i++) {
                            expandableListView.expandGroup(i);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 刷新数据
     */
    private void prefresh() {
        // Same endpoint and credential rule as initData, but there is no spinner and nothing is
        // cached.
        String url;
        if (Util.isLoinged()) {
            url = "https://api.forum.example/index.php?r=forum/GetDiyBlock" + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                    + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        } else {
            url = "https://api.forum.example/index.php?r=forum/GetDiyBlock";
        }
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int reslut = jsonObject.getInt("result");
                if (1 == reslut) {
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("otherBlock")) {
                            // Only the grouped list is cleared and rebuilt; the strip and carousel
                            // keep their content. Without otherBlock, the adapter below is rebuilt
                            // over the existing lists.
                            groupList.clear();
                            childList.clear();
                            JSONArray blocks = data.getJSONArray("otherBlock");
                            for (int i = 0; i < blocks.length(); i++) {
                                JSONObject item = blocks.getJSONObject(i);
                                // Unlike praseJson, a missing block_name throws here and jumps to
                                // the catch. Groups already added stay, and the adapter rebuild is
                                // skipped.
                                String blockName = item.getString("block_name");
                                groupList.add(blockName);
                                JSONArray items = item.optJSONArray("items");
                                ArrayList<Block> aBlock = new ArrayList<>();
                                // The null check in the loop condition turns a missing items array
                                // into an empty child list.
                                for (int j = 0; items != null && j < items.length(); j++) {
                                    JSONObject blockJson = items.getJSONObject(j);
                                    Block block = JsonUtil.convertJsonToObj(blockJson, Block.class);
                                    aBlock.add(block);
                                }
                                childList.add(aBlock);

                            }
                        }
                        // The adapter needs a context, so the rebuild is skipped while the
                        // fragment is detached.
                        if (getActivity() != null) {
                            eaListViewAdapter = new EaListViewAdapter(getActivity(), groupList, childList);
                            expandableListView.setAdapter(eaListViewAdapter);
                            for (int i = 0; i < eaListViewAdapter.getGroupCount(); i++) {
                                expandableListView.expandGroup(i);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            // The cache is used only if all three lists are empty, that is, when nothing is on
            // screen yet. Otherwise the current content stays.
            if (forumConfigList.isEmpty() && pictureLoopList.isEmpty() && groupList.isEmpty()
                    && !TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("Index"))) {
                praseJson(SharePreferencesUtil.getInstance().getStringValue("Index"));
            }
        });

        HelperVolley.getInstance().getRequestQueue().add(request);

    }

    /**
     * Activity返回
     */
    public static final int GETCONISBYDAKA_REQOESTCODE = 1;
    public static final int GETCONISBYDAKA_RESILTCODE = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The check-in pair of codes 1 and 1001 is matched but does nothing. Post-detail code 2000
        // with result 2001 refreshes the groups.
        if (requestCode == GETCONISBYDAKA_REQOESTCODE && resultCode == GETCONISBYDAKA_RESILTCODE) {
        } else if (requestCode == 2000 && resultCode == 2001) {
            prefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both dialogs hold the activity as a context, so they are closed when the fragment is
        // destroyed.
        if (guangGaoDialog != null) {
            guangGaoDialog.dismiss();
            guangGaoDialog = null;
        }
        if (tailDialog != null) {
            if (tailDialog.isShowing()) {
                tailDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * 发帖后跳转，设置刷新
         */
        if (SharePreferencesUtil.getInstance().getBooleanValue("isfresh")) {
            prefresh();
            SharePreferencesUtil.getInstance().savaKeyValue("isfresh", false);
        }
        Util.isLoinged();
    }

    public void setHadNewVersion(boolean hadNewVersion) {
        this.hadNewVersion = hadNewVersion;
        // A dialog already on screen is closed and dropped, and the flag stops any later response
        // from showing it again.
        if (guangGaoDialog != null) {
            guangGaoDialog.dismiss();
            guangGaoDialog = null;
        }
    }

    private void showGuangGao() {
        // The URL always carries the cached uid, with no login check first.
        MyStringObjectRequest request = new MyStringObjectRequest("https://api.forum.example/index.php?r=forum/HomePageConfig"
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), response -> {
            try {
                // The flag is checked when the response arrives, so it also applies if it was set
                // after the request went out.
                if (hadNewVersion) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(response);
                int result = jsonObject.getInt("result");
                if (result == 1) {
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("visible") && "1".equals(data.getString("visible"))) {
                            if (data.has("content")) {
                                String content = data.getString("content");
                                String closertime = "";
                                try {
                                    // The date stamp for this user is read from the
                                    // "closetime3&ec_uid=" key. Any failure while reading leaves
                                    // an empty string, so the dialog is shown.
                                    closertime = SharePreferencesUtil.getInstance()
                                            .getStringValue("closetime3&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
                                } catch (Exception e) {

                                }
                                Calendar i = Calendar.getInstance();
                                String time = "" + i.get(Calendar.YEAR) + i.get(Calendar.MONTH) + i.get(Calendar.DATE);
                                // The same stamp format as the check-in close button: the dialog
                                // shows unless the stored stamp equals today's.
                                if (!time.equals(closertime)) {
                                    // The dialog is created once and kept in the field, so later
                                    // responses reuse it until setHadNewVersion or onDestroy
                                    // clears it.
                                    if (guangGaoDialog == null && getActivity() != null) {
                                        guangGaoDialog = new GuangGaoDialog(getActivity(), getActivity(), "", content, () -> {
                                        });
                                    }
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        guangGaoDialog.showCinsdialog();
                                    }

                                    // The host window is dimmed to alpha 0.6 with FLAG_DIM_BEHIND
                                    // once the showing path is taken.
                                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                                    lp.alpha = 0.6f;
                                    getActivity().getWindow().setAttributes(lp);
                                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                }
                            }
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

}

/*
 * Shows a forum's thread list, fetched page by page from a web endpoint, inside a MainActivity
 * whose fid picks the forum and whose fname titles the detail screen. onCreateView builds the
 * views, shows the cached first page for that fid, then queues a page-1 request. Scrolling to the
 * bottom queues the next page, while pull-to-refresh, a RESULT_OK return from the detail screen
 * and becoming visible again each queue a fresh page 1. Every request is built by
 * initStringRequestGet and carries one shared tag, so onPause and hiding can cancel them together.
 * nowpage, totalpage and pageLoading are shared by the scroll listener, the response callbacks and
 * onPause to keep one next-page load in flight and the page counter consistent.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.VerticalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMainNext extends Fragment implements IViews{
    private View view;
    private RecyclerView v_recyclerview;
    private VerticalAdapter verticalAdapter;
    private MyStringObjectRequest stringRequest;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    private Dialog dialog;
    private Animation myAnimation;
    private ResponseMeg responseMeg;
    private ArrayList<ForumDisplay> forumDisplayList;

    private int totalpage;//本方块总页数
    /**
     * Last page requested; it starts at 1 because onCreateView loads page 1. It is raised before a
     * next-page request is sent, so a failure or onPause must lower it again.
     */
    private int nowpage = 1;
    /**
     * True only while a next-page request is outstanding, so repeated bottom events don't queue
     * the same page twice; both response callbacks and onPause clear it.
     */
    private boolean pageLoading = false;
    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    private static final int TODESCACTIVITY = 1;

    //下拉刷新
    private SwipeRefreshLayout mSwipeLayout;
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Receives the delayed refresh message; the getActivity() check skips the reload once the
     * fragment is detached, because building the request casts getActivity() to MainActivity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_COMPLETE && getActivity() != null) {
                doReceive();
                // The spinner is stopped as soon as the request is queued, not when its response
                // arrives.
                mSwipeLayout.setRefreshing(false);
            }
        }
    };


    /**
     * Order matters: initView must run before initData, which attaches the adapter to the
     * RecyclerView that initView finds, and managerLodingDialog is only set inside initView, so
     * the dialog lines must come after it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_next, container, false);
        initView();
        initDataObject();
        initData();
        myAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.alpha);
        // The "init" flag makes the response reset the page counter, replace the list and refresh
        // the cache.
        stringRequest = initStringRequestGet("1","init");
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        return view;
    }

    @Override
    public void initView() {
        v_recyclerview = (RecyclerView) view.findViewById(R.id.v_recyclerview);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        v_recyclerview.setLayoutManager(staggeredGridLayoutManager);
        v_recyclerview.addOnScrollListener(new RycOnScrollListener(){
            @Override
            public void onBottom() {
                super.onBottom();
                // Example: with nowpage 2, totalpage 5 and nothing pending, a bottom event sets
                // pageLoading, moves to page 3 and queues it. At nowpage 5, or while page 3 is
                // still pending, nothing happens. The empty flag makes the response append rather
                // than replace.
                if (nowpage<totalpage && !pageLoading){
                    pageLoading=true;
                    nowpage=nowpage+1;
                    stringRequest = initStringRequestGet(nowpage+"","");
                    stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
                    dialog = managerLodingDialog.createLoadingDialog(getActivity());
                    dialog.setCanceledOnTouchOutside(true);
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }
            }
        });
//下拉刷新
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        // The reload is deferred 600 ms through mHandler instead of being started inside the
        // listener.
        mSwipeLayout.setOnRefreshListener(() -> {
            mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
        });
        mSwipeLayout.setColorSchemeResources(R.color.backgroundcolor,
                R.color.titlegreen);
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());

        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    @Override
    public void initDataObject() {
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        forumDisplayList=new ArrayList<>();
        // Shows the cached first page for the MainActivity's current fid before any network
        // result; with no cache entry the list stays empty.
        if(LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT"+((MainActivity)getActivity()).fid)!=null){
            forumDisplayList = (ArrayList<ForumDisplay>) LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT"+((MainActivity)getActivity()).fid);
        }
        verticalAdapter = new VerticalAdapter(getActivity(),forumDisplayList,0);
        v_recyclerview.setAdapter(verticalAdapter);
        verticalAdapter.setOnItemClickLitener(new VerticalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View v, int position) {
                // Reads the forumDisplayList field at click time, and the response handler may
                // have reassigned it, so position refers to the list last passed to the adapter
                // through setmDatas.
                Intent intent = new Intent(getActivity(), NoteDescActivity.class);
                intent.putExtra("FID",forumDisplayList.get(position).getFid());
                intent.putExtra("TID",forumDisplayList.get(position).getTid());
                intent.putExtra("TITLENAME",((MainActivity)getActivity()).fname);
                intent.putExtra("SUBJECT",forumDisplayList.get(position).getSubject());
                intent.putExtra("REPLY",forumDisplayList.get(position).getReplies());
                intent.putExtra("VIEW",forumDisplayList.get(position).getViews());
                // Started for a result so that a RESULT_OK return can reload the list in
                // onActivityResult.
                startActivityForResult(intent,TODESCACTIVITY);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
    }

    /**
     *  用户刷新后调用，恢复默认状态
     */
    public void doReceive(){
        // The request always asks for page 1 with "init", so its response resets nowpage to 1 and
        // discards the accumulated pages.
        stringRequest = initStringRequestGet("1","init");
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Builds, but does not queue, a GET for the given page of the current MainActivity forum. Flag
     * "init" marks a first-page reload, and any other value marks a page to append. The callbacks
     * write the fragment's fields, and the URL needs getActivity() to be a MainActivity when this
     * is called.
     */
    public MyStringObjectRequest initStringRequestGet(String nopage,String flag) {
        MyStringObjectRequest stringRequest = new MyStringObjectRequest("http://api.bbs.bradanex.com/index.php?r=forum/ForumDisplay&fid=" +((MainActivity)getActivity()).fid+ "&flag=1&page=" + nopage,
                response -> {
                    // Cleared before parsing, so a response of any shape unblocks further
                    // next-page loads.
                    pageLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            responseMeg.setResult("" + jsonObject.getString("result"));
                            if (jsonObject.has("msg")) {
                                responseMeg.setMsg("" + jsonObject.getString("msg"));
                            }
                            // Only result "1" is parsed for threads; any other value shows the
                            // server's msg as a toast.
                            if ("1".equals(responseMeg.getResult())) {
                                if (jsonObject.has("data")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    if (data.has("threads")) {
                                        JSONArray jsonArray = data.getJSONArray("threads");
                                        // A reload builds a new list instead of appending to the
                                        // old one, and resets nowpage. A reload after scrolling to
                                        // page 3 therefore counts from 1 again.
                                        if ("init".equals(flag)){
                                            nowpage=1;
                                            //清空已有数据
                                            forumDisplayList=new ArrayList<>();
                                        }
                                        // Each thread becomes a ForumDisplay. Keys absent from the
                                        // JSON object leave that field unset, and present values
                                        // are stored as strings.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject each = jsonArray.getJSONObject(i);
                                            ForumDisplay forumDisplay = new ForumDisplay();
                                            if (each.has("fid")){
                                                forumDisplay.setFid(""+each.getString("fid"));
                                            }
                                            if (each.has("tid")){
                                                forumDisplay.setTid(""+each.getString("tid"));
                                            }
                                            if (each.has("subject")){
                                                forumDisplay.setSubject(""+each.getString("subject"));
                                            }
                                            if (each.has("author")){
                                                forumDisplay.setAuthor(""+each.getString("author"));
                                            }
                                            if (each.has("displayorder")){
                                                forumDisplay.setDisplayorder(""+each.getString("displayorder"));
                                            }
                                            if (each.has("views")){
                                                forumDisplay.setViews(""+each.getString("views"));
                                            }
                                            if (each.has("replies")){
                                                forumDisplay.setReplies(""+each.getString("replies"));
                                            }
                                            if (each.has("attachment")){
                                                forumDisplay.setAttachment(""+each.getString("attachment"));
                                            }
                                            if (each.has("lastpost")){
                                                forumDisplay.setLastpost(""+each.getString("lastpost"));
                                            }
                                            if (each.has("highlight")){
                                                forumDisplay.setHighlight(""+each.getString("highlight"));
                                            }
                                            if (each.has("rate")){
                                                forumDisplay.setRate(""+each.getString("rate"));
                                            }
                                            if (each.has("istoday")){
                                                forumDisplay.setIstoday(""+each.getString("istoday"));
                                            }
                                            forumDisplayList.add(forumDisplay);
                                        }
                                        // Only first-page reloads are written to the cache, so the
                                        // entry under this fid holds page 1, which initData and
                                        // onHiddenChanged show.
                                        if ("init".equals(flag)){
                                            //缓存数据
                                            LocalApplication.cache.put("FRAGMENTMAINNEXT"+((MainActivity)getActivity()).fid,forumDisplayList);
                                        }
                                        // The adapter is given the list object, which may be a new
                                        // one, then fully redrawn and faded in with the alpha
                                        // animation.
                                        verticalAdapter.setmDatas(forumDisplayList);
                                        verticalAdapter.notifyDataSetChanged();
                                        v_recyclerview.setAnimation(myAnimation);
                                    }
                                    // totalpage is updated from every successful response and
                                    // bounds the scroll listener; if page_info or total_page is
                                    // missing, the earlier value stays.
                                    if (data.has("page_info")){
                                        JSONObject page_info = data.getJSONObject("page_info");
                                        if (page_info.has("total_page")){
                                            totalpage = Integer.valueOf(page_info.getString("total_page"));
                                        }
                                    }
                                }
                            } else {
                                managerToast.getCustomToast(responseMeg.getMsg()).show();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed body is only logged, and no toast is shown.
                        e.printStackTrace();
                    }
                },
                error -> {
                    pageLoading = false;
                    // A failed next-page request gives back the page it claimed: a failed page 3
                    // leaves nowpage at 2, so the next bottom event retries page 3. A failed
                    // reload leaves nowpage alone.
                    if (!"init".equals(flag)) {
                        nowpage--;
                    }
                    managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
                });
        return stringRequest;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the list is first reset to the cached page 1 for whichever fid
        // MainActivity holds now, and then page 1 is fetched. When hidden, every request with this
        // fragment's tag is cancelled.
        if (!hidden) {
            forumDisplayList=new ArrayList<>();
            if(LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT"+((MainActivity)getActivity()).fid)!=null){
                forumDisplayList = (ArrayList<ForumDisplay>) LocalApplication.cache.getAsObject("FRAGMENTMAINNEXT"+((MainActivity)getActivity()).fid);
            }
            verticalAdapter.setmDatas(forumDisplayList);
            verticalAdapter.notifyDataSetChanged();
            stringRequest = initStringRequestGet("1","init");
            stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
            dialog = managerLodingDialog.createLoadingDialog(getActivity());
            dialog.setCanceledOnTouchOutside(true);
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        }else{
            if (stringRequest!=null){
                HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTMAINNEXTSTRINGREQUEST");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen reloads page 1; other results leave the list as
        // it is.
        if(requestCode == TODESCACTIVITY && resultCode == Activity.RESULT_OK)
        {
            doReceive();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Volley delivers no callback for a cancelled request. The page claimed by a pending
        // next-page load is therefore given back here and pageLoading is cleared; otherwise paging
        // would stay blocked.
        if (stringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTMAINNEXTSTRINGREQUEST");
            if (pageLoading) {
                nowpage--;
                pageLoading = false;
            }
        }
    }
}

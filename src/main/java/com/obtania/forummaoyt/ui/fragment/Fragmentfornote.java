/*
 * Shows a paged, pull-to-refresh list of forum threads for one forum id, and opens a thread's
 * detail screen when a row is tapped. The arguments give a base request string, the forum id and
 * its name. onCreateView wires the views, shows any cached first page, and always asks the server
 * for page 1. Every request is built by initStringRequestGet, whose Volley callbacks parse the
 * JSON threads into forumDisplayList, push it to the adapter, cache page 1 and track nowpage and
 * totalpage. Scrolling to the bottom appends the next page, while swipe refresh and refreshData
 * reload page 1 through the same callbacks.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.VerticalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragmentfornote extends Fragment {


    /**
     * Root view inflated in onCreateView; initview and initData look up every child through it, so
     * it must be set first.
     */
    View view;
    private static final int REFRESH_COMPLETE = 0X110;//定义一个常量，用来判断Handler的msg
    RecyclerView v_recyclerview;
    private VerticalAdapter verticalAdapter;
    /**
     * Holds the result and msg of the latest response and is reused across responses; msg is only
     * overwritten when a reply carries it, so a failure reply without msg keeps the previous
     * message.
     */
    ResponseMeg responseMeg;
    /**
     * fid selects the forum in the URL and in the cache key; fname is only passed on to the detail
     * screen as TITLENAME.
     */
    String fid,fname;
    /**
     * Replaced with a new loading dialog each time a request is queued.
     */
    Dialog dialog;
    SwipeRefreshLayout mSwipeLayout;
    LinearLayout loading;
    ImageView ring;
    MyStringObjectRequest stringRequest;
    /**
     * Same list the adapter shows and the click handler indexes; a page-1 response replaces it
     * with a new list, and later pages are appended to it.
     */
    private ArrayList<ForumDisplay> forumDisplayList;
    private Animation myAnimation;
    ManagerLodingDialog managerLodingDialog;
    ManagerToast managerToast;
    /**
     * nowpage is the last page requested. totalpage stays 0 until a response carries page_info, so
     * scrolling to the bottom loads nothing before that. pageLoading is set while a next page is
     * being loaded, so scrolling to the bottom again asks for no second page meanwhile.
     */
    int nowpage=1,totalpage;
    boolean pageLoading;
    /**
     * Base request string from the arguments or refreshData; the URL appends fid, flag and page to
     * it, and request+fid is the cache key.
     */
    String request;
    LinearLayout no_data_ll;




    /**
     * Reloads page 1 for the swipe refresh; the "init" load makes the response reset nowpage and
     * replace the list instead of appending.
     */
    public void doReceive() {
        stringRequest = initStringRequestGet("1","init");//开启网络请求，加载第一页面主贴
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));//请求超时时间设置
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Must run before initData, which uses loading, ring, the RecyclerView and
     * managerLodingDialog, all set here.
     */
    private void initview() {
        loading= (LinearLayout) view.findViewById(R.id.loading);
        no_data_ll= (LinearLayout) view.findViewById(R.id.no_data_ll);
        loading.setVisibility(View.VISIBLE);
        ring= (ImageView) view.findViewById(R.id.ring);
        Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.xz);
        // The ring keeps spinning until cached or downloaded threads arrive or the request fails.
        ring.startAnimation(operatingAnim);
        //虚拟列表
        v_recyclerview = (RecyclerView) view.findViewById(R.id.v_recyclerview);
        // One column in a vertical staggered grid gives a plain single-column list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);//1代表列数，每一列均独立显示
        v_recyclerview.setLayoutManager(staggeredGridLayoutManager);
        //自定义滚动监听
        v_recyclerview.addOnScrollListener(new RycOnScrollListener() {
            @Override
            public void onBottom() {
                super.onBottom();
                // Example: after page 1 with total_page 3, the first bottom hit asks for page 2,
                // the next for page 3, and then 3<3 stops further loads; a failed page 2 rolls
                // nowpage back to 1, so the next hit retries page 2.
                if(nowpage<totalpage&&!pageLoading){
                    pageLoading=true;
                    nowpage++;
                    stringRequest = initStringRequestGet(""+nowpage,"");//开启网络请求，继续加载第n页面主贴
                    stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));//请求超时时间设置
                    dialog = managerLodingDialog.createLoadingDialog(getActivity());
                    dialog.setCanceledOnTouchOutside(true);
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }

            }
        });
        //设置进度圈
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The pull-down reload is posted to mHandler with a 600 ms delay rather than run
                // at once.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });
        mSwipeLayout.setColorSchemeColors(this.getResources().getColor(R.color.backgroundcolor), this.getResources().getColor(R.color.titlegreen));
        //实例化toast辅助类
        managerToast=ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());
        //实例化对话框辅助类
        managerLodingDialog = ManagerLodingDialog.getInstance();
    }

    /**
     * Built with no looper argument, so it runs on the looper of the thread that creates the
     * fragment; it only reacts to REFRESH_COMPLETE.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    FragmentActivity activity = getActivity();
                    // Skips the reload when the fragment has no activity or the activity is
                    // finishing or destroyed, since doReceive builds a dialog from getActivity().
                    if (activity != null&&!activity.isDestroyed() && !activity.isFinishing()){
                        doReceive();//重新加载第一页
                        // The spinner is stopped as soon as the request is queued, not when the
                        // response arrives.
                        mSwipeLayout.setRefreshing(false);
                    }

                    break;
            }
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout attributes from the XML are not
        // resolved against the container.
        view=inflater.inflate(R.layout.layoutfragfornote,null);
        initview();
        initData();
        return view;
    }

    /**
     * Shows any cached thread list for this request and forum at once, then queues the page-1
     * request, whose response replaces the list.
     */
    private void initData() {
        responseMeg=new ResponseMeg();
        forumDisplayList=new ArrayList<>();
        //首先判断缓存是否有本地数据
        if(LocalApplication.cache.getAsObject(request+fid) != null){
            forumDisplayList= (ArrayList<ForumDisplay>) LocalApplication.cache.getAsObject(request+fid);
            if(loading.getVisibility()==View.VISIBLE){
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
            }
        }
        //创建适配器，
        verticalAdapter = new VerticalAdapter(getActivity(), forumDisplayList,0);
        v_recyclerview.setAdapter(verticalAdapter);
        //子项点击监听
        verticalAdapter.setOnItemClickLitener(new VerticalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row is read from forumDisplayList at click time, and the adapter gets that
                // same list through setmDatas after each response, so positions line up.
                Intent intent = new Intent(getActivity(),NoteDescActivity.class);
                intent.putExtra("FID", forumDisplayList.get(position).getFid());
                intent.putExtra("TID", forumDisplayList.get(position).getTid());
                intent.putExtra("TITLENAME",fname);
                intent.putExtra("SUBJECT",forumDisplayList.get(position).getSubject());
                intent.putExtra("REPLY",forumDisplayList.get(position).getReplies());
                intent.putExtra("VIEW",forumDisplayList.get(position).getViews());
                // The detail screen is started for a result under request code 100.
                startActivityForResult(intent, 100);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        myAnimation= AnimationUtils.loadAnimation(getActivity(),R.anim.alpha);

        stringRequest = initStringRequestGet("1","init");//开启网络请求，加载第一页面主贴
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));//请求超时时间设置
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Stores the three strings under "netrequest", "fid" and "fname", which onCreate reads back;
     * onCreate needs these arguments, so the fragment must be built here.
     */
    public static Fragmentfornote newInstance(String request,String fid,String fname){
        Bundle bundle=new Bundle();
        bundle.putString("netrequest",request);
        bundle.putString("fid",fid);
        bundle.putString("fname",fname);
        Fragmentfornote fragmentfornote=new Fragmentfornote();
        fragmentfornote.setArguments(bundle);
        return  fragmentfornote;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=this.getArguments();
        request=bundle.getString("netrequest");
        fid=bundle.getString("fid");
        fname=bundle.getString("fname");
    }

    /**
     * Switches to a new base request and reloads page 1 under it, so the cache key moves with it;
     * it needs onCreateView to have run, since the response writes to the views and
     * managerLodingDialog is set in initview.
     */
    public void refreshData(String request){
        this.request=request;
        myAnimation= AnimationUtils.loadAnimation(getActivity(),R.anim.alpha);
        stringRequest = initStringRequestGet("1","init");//开启网络请求，加载第一页面主贴
        stringRequest.setTag("FRAGMENTMAINNEXTSTRINGREQUEST");
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));//请求超时时间设置
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Builds the GET for one page; load "init" marks a page-1 reload that resets paging and the
     * list, while any other value appends. The request is only built here, and callers add it to
     * the Volley queue.
     */
    public MyStringObjectRequest initStringRequestGet(final String pagenumber, final  String load) {
        MyStringObjectRequest myStringObjectRequest=null;
        // Example: request "R" and fid "7" for page 2 give the URL "R&fid=7&flag=1&page=2".
        myStringObjectRequest=new MyStringObjectRequest(request + "&fid=" + fid + "&flag=" + 1 + "&page=" + pagenumber, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so a malformed reply still lets the next bottom scroll
                // ask for a page.
                pageLoading=false;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Replies without "result" change neither the list nor the views.
                    if (jsonObject.has("result")) {//判断返回的是否合法
                        responseMeg.setResult(jsonObject.getString("result"));
                        if (jsonObject.has("msg")) {
                            responseMeg.setMsg(jsonObject.getString("msg"));
                        }
                        if ("1".equals(responseMeg.getResult())) {
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data.has("threads")) {
                                    JSONArray threads = data.getJSONArray("threads");
                                    // The list is reset only once threads are in hand, so a page-1
                                    // reply without threads leaves the current list in place.
                                    if("init".equals(load)){
                                        nowpage=1;
                                        forumDisplayList=new ArrayList<>();
                                    }

                                    // Keys missing from a thread object leave that field of the
                                    // item unset.
                                    for (int i = 0; i < threads.length(); i++) {
                                        JSONObject obj = threads.getJSONObject(i);
                                        ForumDisplay item=new ForumDisplay();
                                        if (obj.has("fid")) {
                                            item.setFid(obj.getString("fid"));
                                        }
                                        if (obj.has("tid")) {
                                            item.setTid(obj.getString("tid"));
                                        }
                                        if (obj.has("subject")) {
                                            item.setSubject(obj.getString("subject"));
                                        }
                                        if (obj.has("author")) {
                                            item.setAuthor(obj.getString("author"));
                                        }
                                        if (obj.has("displayorder")) {
                                            item.setDisplayorder(obj.getString("displayorder"));
                                        }
                                        if (obj.has("views")) {
                                            item.setViews(obj.getString("views"));
                                        }
                                        if (obj.has("replies")) {
                                            item.setReplies(obj.getString("replies"));
                                        }
                                        if (obj.has("attachment")) {
                                            item.setAttachment(obj.getString("attachment"));
                                        }
                                        if (obj.has("lastpost")) {
                                            item.setLastpost(obj.getString("lastpost"));
                                        }
                                        if (obj.has("highlight")) {
                                            item.setHighlight(obj.getString("highlight"));
                                        }
                                        if (obj.has("rate")) {
                                            item.setRate(obj.getString("rate"));
                                        }
                                        if (obj.has("istoday")) {
                                            item.setIstoday(obj.getString("istoday"));
                                        }
                                        forumDisplayList.add(item);

                                    }

                                    // Only a page-1 load writes the cache.
                                    if("init".equals(load)){
                                        LocalApplication.cache.put(request + fid, forumDisplayList);
                                    }
                                    verticalAdapter.setmDatas(forumDisplayList);
                                    verticalAdapter.notifyDataSetChanged();
                                    // Hides the ring on the first successful load; later loads
                                    // find it already gone.
                                    if(loading.getVisibility()==View.VISIBLE) {
                                        loading.setVisibility(View.GONE);
                                        ring.clearAnimation();
                                    }
                                }
                                // Read from every successful reply that carries it, whether page 1
                                // or a later page, so later pages can update totalpage.
                                if (data.has("page_info")) {
                                    JSONObject pageInfo = data.getJSONObject("page_info");
                                    if (pageInfo.has("total_page")) {
                                        String totalPageText = pageInfo.getString("total_page");
                                        // Empty text or the literal "null" keeps the previous
                                        // totalpage; any other text goes through Integer.valueOf.
                                        if (!TextUtils.isEmpty(totalPageText) && !"null".equals(totalPageText))
                                            totalpage = Integer.valueOf(totalPageText);
                                    }
                                }
                            }
                        } else {//如果返回不合法
                            // The server reported a result other than "1", so the stored msg is
                            // toasted.
                            managerToast.getCustomToast(responseMeg.getMsg()).show();

                        }
                        // Shows the list when forumDisplayList holds at least one thread, and the
                        // empty-state view otherwise; this runs for any reply with "result", so a
                        // failed refresh over a non-empty list keeps it visible.
                        if (forumDisplayList!=null&&((forumDisplayList==null) || forumDisplayList.size() > 0)){
                            no_data_ll.setVisibility(View.GONE);
                            v_recyclerview.setVisibility(View.VISIBLE);
                            mSwipeLayout.setVisibility(View.VISIBLE);
                        }else{
                            no_data_ll.setVisibility(View.VISIBLE);
                            v_recyclerview.setVisibility(View.GONE);
                            mSwipeLayout.setVisibility(View.GONE);
                        }
                        
                    }
                } catch (JSONException e) {
                    // A JSON error only logs the trace, and the list and views keep their previous
                    // state.
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When a later page fails, the nowpage++ from onBottom is undone so the same page
                // is asked for again; a page-1 failure leaves nowpage alone.
                pageLoading=false;
                if(!"init".equals(load)){
                    nowpage--;
                }
                // The ring is hidden on every failure, but the empty-state view is not shown.
                loading.setVisibility(View.GONE);
                ring.clearAnimation();
                managerToast.getCustomToast("网络请求失败").show();
            }
        });
        return myStringObjectRequest;
    }

}

/*
 * Shows a forum home screen: a horizontal strip of forums and an expandable list of forum groups
 * with their child forums, both filled first from the application cache and then from two GET
 * requests. onCreateView builds the views, loads cached lists into the adapters, and sends both
 * requests only when any of the three cache entries is absent. A pull-to-refresh gesture posts a
 * handler message that sends both requests again. One shared parser tells the two responses apart
 * by URL, replaces the lists, writes them back to the cache and notifies the adapters, while
 * pausing or hiding cancels pending requests by tag.
 */
package com.obtania.forummaoyt.ui.fragment;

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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumConfig;
import com.obtania.forummaoyt.bean.ForumGroups;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.ui.adapter.ExpandableAdapter;
import com.obtania.forummaoyt.ui.adapter.HorizontalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilCountHight;
import com.obtania.forummaoyt.util.UtilInterval;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment implements IViews{

    //下拉刷新控件
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Only message code the handler reacts to; the refresh listener sends it to start a reload
     * through doReceive.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    private View view;
    private ExpandableListView expandableListView;
    /**
     * Receives the result and msg fields of successful responses inside the request parser.
     */
    private ResponseMeg responseMeg;
    private ExpandableAdapter expandableAdapter;
    /**
     * Latest requests built by this fragment; a non-null value is the condition for cancelling
     * their tag in onPause and onHiddenChanged.
     */
    private MyStringObjectRequest hStringRequest;
    private MyStringObjectRequest vStringRequest;
    private ArrayList<ForumConfig> forumConfigList;
    /**
     * Time in milliseconds from Date.getTime, persisted under the cache key "DATE" and passed to
     * UtilInterval.getInterval when the fragment is shown again.
     */
    private long beforeTime;
    private ArrayList<String> groupList;
    /**
     * Indexed by group position and then child position, as the child click listener reads it; the
     * group names in groupList are read by the same group position in the adapter.
     */
    private ArrayList<ArrayList<ForumGroups>> childList;
    private RecyclerView horizontal_recyclerview;
    private HorizontalAdapter horizontalAdapter;
    private ManagerToast managerToast;
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    LinearLayout loading;
    ImageView ring;
    RelativeLayout noticere;
    TextView noticetext;
    ImageView close;
    private Animation myAnimation;
    //下拉刷新的handler
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REFRESH_COMPLETE:
                    // doReceive only queues the two requests, and setRefreshing(false) runs right
                    // after, so the spinner stops once the requests are queued rather than when
                    // they return.
                    doReceive();
                    // 停止刷新
                    mSwipeLayout.setRefreshing(false);
                    break;
            }

        }

    };
    /**
     * Each flag turns true in initData when its cache entry exists, and nothing in this class sets
     * it back; the network fetch in onCreateView and onHiddenChanged runs only while at least one
     * of the three is false.
     */
    private boolean ishavec=false;
    private boolean ishavegrou=false;
    private boolean ishavel=false;
    private int index=3;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_main,container,false);
        // initView must run before initData, because initData uses loading, ring, mSwipeLayout and
        // the two list views that initView looks up.
        initView();
        initDataObject();
        initData();
        // Restores the last fetch time; with no stored value it starts from the current time, so
        // the interval check in onHiddenChanged begins counting from now.
        if(LocalApplication.cache.getAsString("DATE")!=null){
            beforeTime=Long.valueOf(LocalApplication.cache.getAsString("DATE"));
        }
        else {
            beforeTime=new Date().getTime();
        }

        // Example: if the forum config list is cached but the group list is not, ishavegrou is
        // false and both endpoints are fetched anyway.
        if(!ishavec||!ishavegrou||!ishavel){
            hStringRequest=initStringPequestGet("http://api.forum.example/index.php?r=forum/forumConfig");
            //标记请求
            hStringRequest.setTag("HSTRINGREQUEST");
            //设置超时时间
            hStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0,
                    1.0f));
            vStringRequest=initStringPequestGet("http://api.forum.example/index.php?r=forum/forumGroups");
            vStringRequest.setTag("VSTRINGREQUEST");
            vStringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0,
                    1.0f));
            // The dialog is assigned before the requests are queued, because both the response and
            // error callbacks call dialog.dismiss().
            dialog = managerLodingDialog.createLoadingDialog(this.getActivity());
            dialog.setCanceledOnTouchOutside(true);
            //添加请求
            HelperVolley.getInstance().getRequestQueue().add(vStringRequest);
            HelperVolley.getInstance().getRequestQueue().add(hStringRequest);
        }

        return view;
    }

    @Override
    public void initView() {
        expandableListView=(ExpandableListView)view.findViewById(R.id.expandablelistview);
        expandableListView.setGroupIndicator(null); //去掉默认带的箭头
        expandableListView.setChildIndicator(null);
        //拦截分组点击，分组不会被折叠
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        // Looks up the clicked forum in childList by group and child position and opens
        // MainNextActivity with its fid and name.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Intent intent = new Intent(getActivity(), MainNextActivity.class);
            String fid = childList.get(groupPosition).get(childPosition).getFid();
            intent.putExtra("fid", fid);
            intent.putExtra("fname", childList.get(groupPosition).get(childPosition).getName());
            // Only this exact fid value adds the isForum_V2 extra; the horizontal strip applies
            // the same check.
            if ("1124".equals(fid)) {
                intent.putExtra("isForum_V2", true);
            }
            startActivity(intent);
            return false;
        });

        expandableListView.setOnGroupExpandListener(groupPosition -> {
            // initData and the parser expand groups in ascending order, so with three groups only
            // expandGroup(2) triggers one height pass after all groups are open. groupList is read
            // at call time, so the size matches the list the parser last stored.
            if(groupPosition == groupList.size() - 1){
                UtilCountHight.setListViewHeightBasedOnChildren(expandableListView);
            }
        });

        horizontal_recyclerview=(RecyclerView)view.findViewById(R.id.horizontal_recyclerview);
        // A horizontal staggered grid with a single span lays items out as one scrolling row.
        horizontal_recyclerview.setLayoutManager(new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL));

        //初始化swipe控件
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        // Posts a message instead of calling doReceive directly, so the reload runs from
        // mHandler's handleMessage.
        mSwipeLayout.setOnRefreshListener(()-> mHandler.sendEmptyMessage(REFRESH_COMPLETE));
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.backgroundcolor), getResources().getColor(R.color.titlegreen));

        managerToast=ManagerToast.getInstance();
        // The toast manager is a shared instance bound here to the hosting activity before any
        // error toast can be shown.
        managerToast.initToastManager(this.getActivity());

        managerLodingDialog=ManagerLodingDialog.getInstance();

        loading=(LinearLayout)view.findViewById(R.id.loading);
        ring=(ImageView)view.findViewById(R.id.ring);
        Animation animation= AnimationUtils.loadAnimation(this.getActivity(),R.anim.xz);
        // initData, called right after in onCreateView, finds this layout visible and hides it
        // again, clears the ring animation and shows the swipe layout.
        loading.setVisibility(View.VISIBLE);
        ring.startAnimation(animation);
    }



    @Override
    public void initDataObject() {
        // A new ResponseMeg is made for each view created; the parser fills it from responses.
        responseMeg=new ResponseMeg();
    }

    @Override
    public void initData() {
        /**
         *从缓存里取数据
         */
        forumConfigList=new ArrayList<>();
        groupList=new ArrayList<>();
        childList=new ArrayList<>();
        // Each cache entry is checked separately; a missing one leaves the empty list created
        // above, so the adapters get an empty list rather than null.
        if(LocalApplication.cache.getAsObject("FRAGMENTMAINFORUMCONFIGLIST")!=null){
            ishavec=true;
            // The cast expects the object stored under this key by the forumConfig branch of the
            // parser.
            forumConfigList=(ArrayList<ForumConfig>) LocalApplication.cache.getAsObject("FRAGMENTMAINFORUMCONFIGLIST");
        }
        if(LocalApplication.cache.getAsObject("FRAGMENTMAINGROUPLIST")!=null){
            ishavegrou=true;
            groupList=(ArrayList<String>)LocalApplication.cache.getAsObject("FRAGMENTMAINGROUPLIST");
        }
        if(LocalApplication.cache.getAsObject("FRAGMENTMAINCHILDLIST")!=null){
            ishavel=true;
            childList=(ArrayList<ArrayList<ForumGroups>>)LocalApplication.cache.getAsObject("FRAGMENTMAINCHILDLIST");
        }
        if(loading.getVisibility()==View.VISIBLE){
            loading.setVisibility(View.GONE);
            ring.clearAnimation();
            mSwipeLayout.setVisibility(View.VISIBLE);
        }
        // The adapters start on the lists loaded here; the parser later passes them newly built
        // lists through setmDatas, setGroupList and setChildList.
        horizontalAdapter=new HorizontalAdapter(getActivity(),forumConfigList);
        horizontal_recyclerview.setAdapter(horizontalAdapter);
        expandableAdapter = new ExpandableAdapter(getActivity(),groupList,childList);
        expandableListView.setAdapter(expandableAdapter);
        //自动展开二级列表
        for(int i = 0; i < expandableAdapter.getGroupCount(); i++){
            // Expanding every group here also fires the expand listener, which resizes the list
            // when the last group opens.
            expandableListView.expandGroup(i);
        }
        horizontalAdapter.setOnItemClickLitener(new HorizontalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(),MainNextActivity.class);
                // Reads the forumConfigList field at click time, which the parser replaces with
                // the same list it hands to the adapter, so positions match what is shown.
                String fid=forumConfigList.get(position).getFid();
                intent.putExtra("fid",fid);
                intent.putExtra("fname",forumConfigList.get(position).getName());
                if("1124".equals(fid)) {
                    intent.putExtra("isForum_V2", true);
                }
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    //创建GET请求并解析返回体
    public MyStringObjectRequest initStringPequestGet(String url){
        // Appends "&flag=1" to the URL. Both endpoints share these callbacks and the branch is
        // chosen with url.contains: the forumGroups URL does not contain "forumConfig", so only
        // the second branch runs for it.
        return new MyStringObjectRequest(url+"&flag="+"1",
                response -> {
                    //解析数据
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if(jsonObject.has("result")){
                            // Only a result of "1" with a data array is parsed; any other result,
                            // or no data array, leaves the lists and cache as they were.
                            if("1".equals(jsonObject.getString("result"))){
                                if(loading.getVisibility()==View.VISIBLE){
                                    loading.setVisibility(View.GONE);
                                    ring.clearAnimation();
                                    mSwipeLayout.setVisibility(View.VISIBLE);
                                }
                                if(jsonObject.has("data")){
                                    JSONArray dataList = jsonObject.getJSONArray("data");
                                    responseMeg.setResult(jsonObject.getString("result"));
                                    if(url.contains("forumConfig")){
                                        // This branch stores the existing beforeTime without
                                        // changing it; only the forumGroups branch moves
                                        // beforeTime to the current time.
                                        LocalApplication.cache.put("DATE",String.valueOf(beforeTime));
                                        forumConfigList=new ArrayList<>();
                                        //解析data
                                        for (int i=0;i<dataList.length();i++){
                                            // Each element is turned back into text and parsed
                                            // into a new JSONObject; missing fid, name or icon
                                            // keys leave those ForumConfig fields unset.
                                            JSONObject jsonObject1 = new JSONObject(dataList.get(i).toString());
                                            ForumConfig forumConfig=new ForumConfig();
                                            if(jsonObject1.has("fid")){
                                                forumConfig.setFid(jsonObject1.getString("fid"));
                                            }
                                            if(jsonObject1.has("name")){
                                                forumConfig.setName(jsonObject1.getString("name"));
                                            }
                                            if(jsonObject1.has("icon")){
                                                forumConfig.setIcon(jsonObject1.getString("icon"));
                                            }
                                            forumConfigList.add(forumConfig);
                                        }
                                        // Stored so that the next initData finds the entry and
                                        // sets ishavec.
                                        LocalApplication.cache.put("FRAGMENTMAINFORUMCONFIGLIST",forumConfigList);
                                        //刷新数据
                                        horizontalAdapter.setmDatas(forumConfigList);
                                        horizontalAdapter.notifyDataSetChanged();
                                    }
                                    if(url.contains("forumGroups")){
                                        // On success only the forumGroups response closes the
                                        // loading dialog; a forumConfig response arriving alone
                                        // leaves it as it is.
                                        dialog.dismiss();
                                        if(jsonObject.has("msg")){
                                            responseMeg.setMsg(jsonObject.getString("msg"));
                                        }
                                        beforeTime=new Date().getTime();
                                        LocalApplication.cache.put("DATE",String.valueOf(beforeTime));
                                        groupList=new ArrayList<>();
                                        childList=new ArrayList<>();
                                        // A group without "name" adds no entry to groupList, and a
                                        // group without "forums" adds no entry to childList; with
                                        // both keys the two lists grow together.
                                        for (int i=0;i<dataList.length();i++){
                                            JSONObject jsonObject1=new JSONObject(dataList.get(i).toString());
                                            if(jsonObject1.has("name")){
                                                groupList.add(jsonObject1.getString("name"));
                                            }
                                            if(jsonObject1.has("forums")){
                                                JSONArray forumsList=jsonObject1.getJSONArray("forums");
                                                ArrayList<ForumGroups> forumsArrayList=new ArrayList<>();
                                                for (int j=0;j<forumsList.length();j++){
                                                    JSONObject object=forumsList.getJSONObject(j);
                                                    ForumGroups forumGroups=new ForumGroups();
                                                    if(object.has("fid")){
                                                        forumGroups.setFid(object.getString("fid"));
                                                    }
                                                    if(object.has("name")){
                                                        forumGroups.setName(object.getString("name"));
                                                    }
                                                    if(object.has("todayposts")){
                                                        forumGroups.setTodayposts(object.getString("todayposts"));
                                                    }
                                                    if(object.has("icon")){
                                                        forumGroups.setIcon(object.getString("icon"));
                                                    }
                                                    forumsArrayList.add(forumGroups);
                                                }
                                                childList.add(forumsArrayList);
                                            }
                                        }
                                        // Both lists are cached so the next initData can show them
                                        // before any request returns and sets ishavegrou and
                                        // ishavel.
                                        LocalApplication.cache.put("FRAGMENTMAINGROUPLIST",groupList);
                                        LocalApplication.cache.put("FRAGMENTMAINCHILDLIST",childList);
                                        expandableAdapter.setGroupList(groupList);
                                        expandableAdapter.setChildList(childList);
                                        expandableAdapter.notifyDataSetChanged();
                                        // Expands every group again after the data change, so
                                        // groups in the new list open as in initData.
                                        for(int i = 0; i < expandableAdapter.getGroupCount(); i++){
                                            expandableListView.expandGroup(i);
                                        }
                                    }
                                }

                            }
                        }

                    } catch (JSONException e) {
                        // Any parse failure, like the network error below, closes the dialog and
                        // shows a toast saying the network failed and the data is not the latest.
                        e.printStackTrace();
                        dialog.dismiss();
                        managerToast.getCustomToast("网络连接错误，非最新数据，请稍后再试！").show();
                    }
                },
                error -> {
                    dialog.dismiss();
                    managerToast.getCustomToast("网络连接错误，非最新数据，请稍后再试！").show();
                });
    }

    /**
     * Same requests as onCreateView but with a 5000 ms timeout and no retries; beforeTime and the
     * cached DATE are set when the requests are sent, not when they return.
     */
    public void doReceive(){
        hStringRequest=initStringPequestGet("http://api.forum.example/index.php?r=forum/forumConfig");
        //标记请求
        hStringRequest.setTag("HSTRINGREQUEST");
        //设置超时时间
        hStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                0,
                1.0f));
        vStringRequest=initStringPequestGet("http://api.forum.example/index.php?r=forum/forumGroups");
        vStringRequest.setTag("VSTRINGREQUEST");
        vStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                0,
                1.0f));
        dialog = managerLodingDialog.createLoadingDialog(this.getActivity());
        dialog.setCanceledOnTouchOutside(true);
        //添加请求
        HelperVolley.getInstance().getRequestQueue().add(hStringRequest);
        HelperVolley.getInstance().getRequestQueue().add(vStringRequest);
        beforeTime=new Date().getTime();
        LocalApplication.cache.put("DATE",String.valueOf(beforeTime));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only while some cache entry was missing at view creation; once all three were
        // found, showing or hiding the fragment does no network work.
        if(!ishavec||!ishavegrou||!ishavel){
            if(!hidden){
                // Refetches on show only when UtilInterval.getInterval(beforeTime) reports at
                // least 5; this path writes DATE to the cache but leaves the beforeTime field
                // unchanged.
                if(UtilInterval.getInterval(beforeTime)>=5){
                    hStringRequest=initStringPequestGet("http://api.forum.example/index.php?r=forum/forumConfig");
                    //标记请求
                    hStringRequest.setTag("HSTRINGREQUEST");
                    //设置超时时间
                    hStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                            0,
                            1.0f));
                    vStringRequest=initStringPequestGet("http://api.forum.example/index.php?r=forum/forumGroups");
                    vStringRequest.setTag("VSTRINGREQUEST");
                    vStringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                            0,
                            1.0f));
                    dialog = managerLodingDialog.createLoadingDialog(this.getActivity());
                    dialog.setCanceledOnTouchOutside(true);
                    //添加请求
                    HelperVolley.getInstance().getRequestQueue().add(hStringRequest);
                    HelperVolley.getInstance().getRequestQueue().add(vStringRequest);
                    LocalApplication.cache.put("DATE",String.valueOf(new Date().getTime()));
                }
            }else {
                // On hide, the dialog is closed and both tags are cancelled in the request queue,
                // so cancelled requests do not run their callbacks.
                if(dialog!=null){
                    dialog.dismiss();
                }
                if(hStringRequest!=null){
                    HelperVolley.getInstance().getRequestQueue().cancelAll("HSTRINGREQUEST");
                }
                if(vStringRequest!=null){
                    HelperVolley.getInstance().getRequestQueue().cancelAll("VSTRINGREQUEST");
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike onHiddenChanged, this runs regardless of the cache flags: it closes any dialog
        // and cancels both request tags whenever the fragment pauses.
        if(dialog!=null){
            dialog.dismiss();
        }
        if(hStringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("HSTRINGREQUEST");
        }
        if(vStringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("VSTRINGREQUEST");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}

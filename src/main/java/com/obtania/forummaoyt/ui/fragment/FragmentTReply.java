/*
 * Lists one user's posts, chosen by the uid and flag fragment arguments, one page at a time. Flag
 * 1 selects one endpoint and any other value another, and both add the cached user's ec_uid and
 * the cached EC_AUTH3 value to the query. onCreateView shows a loading dialog and queues page 1,
 * reaching the list bottom queues the next page, and each response appends its rows. nowpage is
 * the page last requested and loadedpage the last page answered, so a gap between them marks a
 * request in flight. onPause and hiding cancel requests by their shared tag and set cancelled, and
 * onResume or showing again re-send the pending page.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.listener.RycOnScrollListener;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.ui.adapter.VerticalAdapter;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTReply extends Fragment implements IViews {
    private View view;
    private RecyclerView v_recyclerview;
    private VerticalAdapter verticalAdapter;
    private MyStringObjectRequest stringRequest;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    private Dialog dialog;
    private ResponseMeg responseMeg;
    private ArrayList<ForumDisplay> forumDisplayList;

    private String uid;
    /**
     * Selects the endpoint in initStringRequestPostReplyU; it is read from the arguments before
     * the first request is built.
     */
    private int flag=0;
    private int totalpage;//本方块总页数
    /**
     * Page last requested. The scroll listener raises it before sending a request, and the error
     * callback lowers it back.
     */
    private int nowpage;
    /**
     * Page of the latest delivered response; the scroll listener only moves on when this equals
     * nowpage.
     */
    private int loadedpage;
    /**
     * Set when onPause or hiding cancelled the tagged requests, so that resumeRequest knows a
     * pending page may need re-sending.
     */
    private boolean cancelled;

    /**
     * Text shown in place of the list when there are no rows.
     */
    private TextView tailTv;

    /**
     * initView must run before the dialog is created because it sets managerLodingDialog. uid and
     * flag come from getArguments(), which must be set, and they are read before the first request
     * is built because the URL depends on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_treply, container, false);
        initView();
        initDataObject();
        initData();

        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        uid = getArguments().getString("uid");
        flag = getArguments().getInt("flag");
        nowpage=1;
        // The dialog is shown only for the first page; later pages load without it.
        dialog.show();
        stringRequest = initStringRequestPostReplyU(nowpage,uid);
        stringRequest.setTag("FRAGMENTTREPLYSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        return view;
    }

    @Override
    public void initView() {
        tailTv = (TextView) view.findViewById(R.id.tail);

        v_recyclerview = (RecyclerView) view.findViewById(R.id.v_recyclerview);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        v_recyclerview.setLayoutManager(staggeredGridLayoutManager);
        v_recyclerview.addOnScrollListener(new RycOnScrollListener(){
            @Override
            public void onBottom() {
                super.onBottom();
                // Example: once page 2 has arrived (nowpage 2, loadedpage 2) with totalpage 4, a
                // bottom event asks for page 3. Further bottom events wait until loadedpage
                // becomes 3.
                if (nowpage<totalpage && nowpage==loadedpage){
                    nowpage=nowpage+1;
                    stringRequest = initStringRequestPostReplyU(nowpage,uid);
                    stringRequest.setTag("FRAGMENTTREPLYSTRINGREQUEST");
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }
            }
        });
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
        verticalAdapter = new VerticalAdapter(getActivity(),forumDisplayList,1);
        v_recyclerview.setAdapter(verticalAdapter);
        verticalAdapter.setOnItemClickLitener(new VerticalAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View v, int position) {
                Intent intent = new Intent(getActivity(), NoteDescActivity.class);
                intent.putExtra("TID",forumDisplayList.get(position).getTid());
                intent.putExtra("SUBJECT",forumDisplayList.get(position).getSubject());
                intent.putExtra("REPLY",forumDisplayList.get(position).getReplies());
                intent.putExtra("VIEW",forumDisplayList.get(position).getViews());
                // Started without a result, so returning from the detail screen does not reload
                // this list.
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
    }

    /**
     * Builds, but does not queue, the request for one page. The cached USER object is cast and
     * read here, so a user must already be cached before this runs.
     */
    public MyStringObjectRequest initStringRequestPostReplyU(int page,String uid) {
        String REQUEST = "";
        if (flag==1){
            REQUEST = "http://api.bbs.bradanex.com/index.php?r=userInfo/MyPostReply&page="+page+"&uid="+uid
                    +"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid()
                    +"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3");
        }else{
            REQUEST = "http://api.bbs.bradanex.com/index.php?r=userInfo/postReply&page="+page+"&uid="+uid
                    +"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid()
                    +"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3");
        }
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(REQUEST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed on every response, whether or not the dialog is currently
                        // showing.
                        dialog.dismiss();;
                        // Recorded before parsing, so even an unparsable or unsuccessful reply
                        // counts the page as answered and lets paging continue.
                        loadedpage = page;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result")){
                                responseMeg.setResult(""+jsonObject.getString("result"));
                                if (jsonObject.has("msg")){
                                    responseMeg.setMsg(""+jsonObject.getString("msg"));
                                }
                                // A result other than "1" is ignored, and no toast is shown.
                                if ("1".equals(responseMeg.getResult())){
                                    if (jsonObject.has("data")){
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        if (data.has("list")){
                                            JSONArray jsonArray = data.getJSONArray("list");
                                            for (int i=0;i<jsonArray.length();i++){
                                                JSONObject each = jsonArray.getJSONObject(i);
                                                ForumDisplay forumDisplay = new ForumDisplay();
                                                if (each.has("tid")){
                                                    forumDisplay.setTid(""+each.getString("tid"));
                                                }
                                                if (each.has("subject")){
                                                    forumDisplay.setSubject(""+each.getString("subject"));
                                                }
                                                if (each.has("views")){
                                                    forumDisplay.setViews(""+each.getString("views"));
                                                }
                                                if (each.has("replies")){
                                                    forumDisplay.setReplies(""+each.getString("replies"));
                                                }
                                                if (each.has("lastpost")){
                                                    forumDisplay.setLastpost(""+each.getString("lastpost"));
                                                }
                                                if (each.has("highlight")){
                                                    forumDisplay.setHighlight(""+each.getString("highlight"));
                                                }
                                                if (each.has("attachment")){
                                                    forumDisplay.setAttachment(""+each.getString("attachment"));
                                                }
                                                if (each.has("author")){
                                                    forumDisplay.setAuthor(""+each.getString("author"));
                                                }
                                                if (each.has("message")){
                                                    forumDisplay.setMessage(""+each.getString("message"));
                                                }
                                                if (each.has("check_state")){
                                                    forumDisplay.setCheck_state(""+each.getString("check_state"));
                                                }
                                                if (each.has("check_remark")){
                                                    forumDisplay.setCheck_remark(""+each.getString("check_remark"));
                                                }
                                                forumDisplay.setDisplayorder("0");
                                                // Rows are appended and the list is never cleared,
                                                // so each page extends the same list the adapter
                                                // holds.
                                                forumDisplayList.add(forumDisplay);
                                            }

                                            verticalAdapter.setmDatas(forumDisplayList);
                                            verticalAdapter.notifyDataSetChanged();
                                            // With no rows at all, or with no list key in the
                                            // reply, the tail text replaces the RecyclerView.
                                            if (forumDisplayList.size()==0) {
                                                tailTv.setVisibility(View.VISIBLE);
                                                v_recyclerview.setVisibility(View.GONE);
                                            }
                                        }else{
                                            tailTv.setVisibility(View.VISIBLE);
                                            v_recyclerview.setVisibility(View.GONE);
                                        }
                                        // totalpage is updated from each successful reply that
                                        // carries it and bounds the scroll listener.
                                        if (data.has("page_info")){
                                            JSONObject page_info = data.getJSONObject("page_info");
                                            if (page_info.has("total_page")){
                                                if (page_info.getString("total_page")!=null) {
                                                    totalpage = Integer.valueOf(page_info.getString("total_page"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            managerToast.getCustomToast("数据解析错误，请稍后再试！").show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        // Gives the failed page back: a failed page 3 sets nowpage to 2, which
                        // equals loadedpage, so the next bottom event retries it. A failed first
                        // page leaves nowpage at 0.
                        nowpage = page - 1;
                        managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
                    }
                });

        return stringRequest;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (stringRequest!=null){
            HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTREPLYSTRINGREQUEST");
            // Marks that a pending page may have been dropped; resumeRequest checks this flag.
            cancelled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRequest();
    }

    /**
     * Re-sends only when a cancel happened and the requested page never arrived. For example,
     * nowpage 3 with loadedpage 2 queues page 3 again, because a cancelled Volley request delivers
     * no callback and loadedpage still lags. The flag is cleared in every case, so a later resume
     * does nothing.
     */
    private void resumeRequest() {
        if (cancelled && nowpage > loadedpage) {
            stringRequest = initStringRequestPostReplyU(nowpage,uid);
            stringRequest.setTag("FRAGMENTTREPLYSTRINGREQUEST");
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        }
        cancelled = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding cancels the tagged requests, and showing again hands control to resumeRequest.
        if (hidden){
            if (stringRequest!=null){
                HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTREPLYSTRINGREQUEST");
                cancelled = true;
            }
        }else{
            resumeRequest();
        }
    }
}

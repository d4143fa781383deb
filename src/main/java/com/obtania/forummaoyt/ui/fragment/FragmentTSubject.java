/*
 * Shows a pull-to-refresh, page-by-page list of forum threads for the user id passed in the
 * fragment arguments. When the "flag" argument is 1, each row can also be swiped to reveal a
 * delete action. initView wires the list, adapter and listeners, then initData sends a Volley
 * request whose response is parsed into ForumDisplay items in the shared forumDisplayList, which
 * the inner TieZiAdapter renders. The refresh listeners and the response handler share nowpage and
 * totalpage: pull-down restarts at page 1, and pull-up asks for the next page until nowpage passes
 * totalpage. A confirmed delete removes rows with that tid locally, and onDestroy cancels both
 * request tags and dismisses open dialogs.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ForumDisplay;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.NoteDescActivity;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTSubject extends Fragment implements IViews {
    private View view;
    /**
     * Holds the same ArrayList instance as forumDisplayList, so adding to or removing from
     * forumDisplayList shows in the list after notifyDataSetChanged.
     */
    private TieZiAdapter tieZiAdapter;
    private ArrayList<ForumDisplay> forumDisplayList;
    private ResponseMeg responseMeg;
    /**
     * nowpage is the next page to request: it starts at 1 and rises by one per list response.
     * totalpage stays 0 until a response carries page_info.total_page. flag comes from the
     * arguments; 1 selects the MyTheads endpoint and shows the swipe-delete controls.
     */
    private int nowpage = 1, totalpage = 0,flag = 0;
    private String uid;
    /**
     * Latest list request; onDestroy checks it is non-null before cancelling its tag.
     */
    private MyStringObjectRequest stringRequest;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    /**
     * Last delete confirmation built by the adapter, kept here so onDestroy can dismiss it if it
     * is still showing.
     */
    private CustomDialog customDialog;
    /**
     * Loading dialog; only delTieZi shows it, while both request callbacks dismiss it.
     */
    private Dialog dialog;
    /**
     * Empty-state text, made visible (with tiezi_layout hidden) when a successful response leaves
     * nothing to list.
     */
    private TextView tailTv;
    private LinearLayout tiezi_layout;
    private PullToRefreshListView pullToRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: arguments are read first because the request URL uses uid and flag.
        // initView must create the list, adapter and pullToRefresh before any response callback
        // touches them. initDataObject creates the responseMeg the handler writes into.
        view = inflater.inflate(R.layout.fragment_tsubject, container, false);
        initGetIntents();
        initView();
        initDataObject();
        initData();
        return view;
    }

    private void initGetIntents() {
        // Needs an arguments Bundle; a missing "flag" key reads as 0 and selects the postThreads
        // endpoint.
        uid = getArguments().getString("uid");
        flag = getArguments().getInt("flag");
    }

    @Override
    public void initView() {
        tailTv = (TextView) view.findViewById(R.id.tail);
        pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.pullToRefresh);
        tiezi_layout = (LinearLayout) view.findViewById(R.id.message_layout);
        forumDisplayList = new ArrayList<>();
        tieZiAdapter = new TieZiAdapter(getActivity(), forumDisplayList);

        // BOTH turns on the pull-down gesture (reload) and the pull-up gesture (next page), whose
        // labels initPullToRefresh sets.
        pullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
        initPullToRefresh();
        pullToRefresh.setAdapter(tieZiAdapter);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Going back to page 1 makes the response handler clear the list before adding, so
                // the reload replaces rows instead of appending them.
                nowpage = 1;
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with total_page 3, the first load leaves nowpage at 2, and loading
                // pages 2 and 3 brings it to 4, so the next pull-up stops here. If no page_info
                // arrived, totalpage is 0 and the first pull-up already stops. The refresh is
                // ended through handler message 100 after 600 ms, not right away in this callback.
                if (nowpage > totalpage) {
                    handler.sendEmptyMessageDelayed(100, 600);
                    return;
                }
                initData();
            }
        });
        pullToRefresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The data index is the ListView position minus one, because the refreshable
                // list's header takes row 0.
                ForumDisplay forumDisplay = forumDisplayList.get(position - 1);
                Intent intent = new Intent(getActivity(), NoteDescActivity.class);
                intent.putExtra("TID", forumDisplay.getTid());
                intent.putExtra("SUBJECT", forumDisplay.getSubject());
                intent.putExtra("REPLY",forumDisplay.getReplies() );
                intent.putExtra("VIEW", forumDisplay.getViews());
                intent.putExtra("showReedit", true);
                startActivity(intent);
            }
        });

        // The shared toast manager is set up again with this fragment's activity each time the
        // view is built.
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(getActivity());

        // 网络等待dialog框
        managerLodingDialog = ManagerLodingDialog.getInstance();
        dialog = managerLodingDialog.createLoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);// 点击对话框外部可取消
    }

    private void initPullToRefresh() {
        // getLoadingLayoutProxy(true, true) addresses the start (pull-down) layout and (false,
        // true) the end (pull-up) layout, so each gesture gets its own labels.
        ILoadingLayout startLabels = pullToRefresh
                .getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下拉达到一定距离时，显示的提示

        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false,
                true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }

    @Override
    public void initDataObject() {
        // Reused for every response: result and msg are overwritten each time, and msg keeps its
        // earlier value when a response omits it.
        responseMeg = new ResponseMeg();
    }

    @Override
    public void initData() {
        // Always requests nowpage, so repeated calls walk forward one page per response received.
        initStringPequestPostThreads(nowpage, uid);
    }

    private void initStringPequestPostThreads(int page, String uid) {
        String tiezi_url = "";
        // Both endpoints take the same page, uid and credential parameters. The cached "USER"
        // object must be a User, because it is cast to read ec_uid.
        if (1 == flag) {
            tiezi_url = "https://api.forum.example/index.php?r=userInfo/MyTheads&page=" + page + "&uid=" + uid + "&ec_uid="
                    + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3="
                    + LocalApplication.cache.getAsString("EC_AUTH3");
        } else {
            tiezi_url = "https://api.forum.example/index.php?r=userInfo/postThreads&page=" + page + "&uid=" + uid + "&ec_uid="
                    + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3="
                    + LocalApplication.cache.getAsString("EC_AUTH3");
        }
        stringRequest = new MyStringObjectRequest(tiezi_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Advances as soon as any response body arrives, before parsing, whatever
                        // its result value.
                        nowpage++;
                        // Stops the refresh indicator of whichever gesture started this request.
                        pullToRefresh.onRefreshComplete();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.has("result")) {
                                responseMeg.setResult(jsonObject.getString("result"));
                                if (jsonObject.has("msg")) {
                                    responseMeg.setMsg(jsonObject
                                            .getString("msg"));
                                }

                                // Only result "1" changes the list; any other result just updates
                                // responseMeg.
                                if ("1".equals(responseMeg.getResult())) {
                                    // page is the value this request was built with, so a page-1
                                    // response clears the old rows even if nowpage has moved on
                                    // since.
                                    if (1 == page) {
                                        forumDisplayList.clear();
                                    }
                                    if (jsonObject.has("data")) {
                                        JSONObject data = jsonObject
                                                .getJSONObject("data");
                                        if (data.has("page_info")) {
                                            JSONObject pageInfo = data
                                                    .getJSONObject("page_info");
                                            // totalpage keeps its earlier value when page_info or
                                            // total_page is absent.
                                            if (pageInfo.has("total_page")) {
                                                if (pageInfo
                                                        .getString("total_page") != null) {
                                                    totalpage = Integer
                                                            .valueOf(pageInfo
                                                                    .getString("total_page"));
                                                }
                                            }
                                        }

                                        if (data.has("list")) {
                                            JSONArray list = data
                                                    .getJSONArray("list");
                                            for (int i = 0; i < list
                                                    .length(); i++) {
                                                JSONObject thread = list
                                                        .getJSONObject(i);
                                                // Keys missing from a thread leave that ForumDisplay
                                                // field unset.
                                                ForumDisplay forumDisplay = new ForumDisplay();
                                                if (thread.has("tid")) {
                                                    forumDisplay.setTid(thread
                                                            .getString("tid"));
                                                }
                                                if (thread.has("subject")) {
                                                    forumDisplay.setSubject(thread
                                                            .getString("subject"));
                                                }
                                                if (thread.has("views")) {
                                                    forumDisplay.setViews(thread
                                                            .getString("views"));
                                                }
                                                if (thread.has("replies")) {
                                                    forumDisplay.setReplies(thread
                                                            .getString("replies"));
                                                }
                                                if (thread.has("lastpost")) {
                                                    forumDisplay.setLastpost(thread
                                                            .getString("lastpost"));
                                                }
                                                if (thread.has("highlight")) {
                                                    forumDisplay
                                                            .setHighlight(thread
                                                                    .getString("highlight"));
                                                }
                                                if (thread.has("attachment")) {
                                                    forumDisplay
                                                            .setAttachment(thread
                                                                    .getString("attachment"));
                                                }
                                                if (thread.has("author")) {
                                                    forumDisplay.setAuthor(thread
                                                            .getString("author"));
                                                }
                                                if (thread.has("message")) {
                                                    forumDisplay.setMessage(thread
                                                            .getString("message"));
                                                }
                                                if (thread.has("check_state")) {
                                                    forumDisplay.setCheck_state(thread
                                                            .getString("check_state"));
                                                }

                                                if (thread.has("check_remark")) {
                                                    forumDisplay.setCheck_remark(thread
                                                            .getString("check_remark"));
                                                }

                                                // Every parsed item gets display order "0".
                                                forumDisplay
                                                        .setDisplayorder("0");
                                                forumDisplayList
                                                        .add(forumDisplay);
                                            }
                                            // Passes the very list the adapter already holds, so
                                            // the effect is to refresh the rows through
                                            // notifyDataSetChanged.
                                            tieZiAdapter
                                                    .setData(forumDisplayList);

                                            // Example: a page-1 response with an empty "list"
                                            // array clears the rows, adds none, and swaps the list
                                            // layout for the tail text.
                                            if (forumDisplayList.size() == 0) {
                                                tailTv.setVisibility(View.VISIBLE);
                                                tiezi_layout.setVisibility(View.GONE);
                                            }
                                        } else {
                                            // A data object without "list" is treated as empty:
                                            // the tail text is shown and the list layout hidden.
                                            Log.e("sssss", tailTv.getText().toString());
                                            tailTv.setVisibility(View.VISIBLE);
                                            tiezi_layout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Items parsed before a malformed entry stay in forumDisplayList, but
                            // setData is skipped, so the adapter is not notified of them.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error nowpage is not advanced, so the next pull retries the same
                // page.
                pullToRefresh.onRefreshComplete();
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
            }

        });

        // The tag lets onDestroy cancel any list request still pending.
        stringRequest.setTag("FRAGMENTTSUBJECTSTRINGREQUEST");
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);

    }

    /**
     * Only message 100 is acted on. The getActivity check skips the work if the fragment was
     * detached during the 600 ms delay.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 100 && getActivity() != null) {
                pullToRefresh.onRefreshComplete();
                Toast.makeText(getActivity(), "没有更多帖子了", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    });

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (stringRequest != null) {
            // Cancels every queued request carrying this tag, not just the object held in
            // stringRequest.
            HelperVolley.getInstance().getRequestQueue().cancelAll("FRAGMENTTSUBJECTSTRINGREQUEST");
        }
        // Delete requests are cancelled as well, so their callbacks do not run after destruction.
        HelperVolley.getInstance().getRequestQueue().cancelAll("delTieZi");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }


    /**
     * Swipe-enabled adapter over forumDisplayList. generateView inflates a row layout, and
     * fillValues binds a ForumDisplay to it each time the row is shown. It reads the fragment's
     * flag, resources and customDialog field directly.
     */
    class TieZiAdapter extends BaseSwipeAdapter {
        private Context context;
        private ArrayList<ForumDisplay> list;

        public TieZiAdapter(Context context, ArrayList<ForumDisplay> list) {
            this.context = context;
            this.list = list;
        }

        public void setData(ArrayList<ForumDisplay> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // Every row uses the same SwipeLayout id, whatever the position.
            return R.id.swipelayout;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            // The row is inflated without a parent. The swipe listener below does nothing on any
            // event.
            View v = View.inflate(context, R.layout.user_tizi_item, null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {
                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {
                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {
                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {
                }
            });
            return v;
        }

        @Override
        public void fillValues(int i, View view) {
            TextView v_r_text = (TextView) view.findViewById(R.id.v_r_text);
            TextView author = (TextView) view.findViewById(R.id.author_tv);
            TextView time = (TextView) view.findViewById(R.id.time_tv);
            TextView views = (TextView) view.findViewById(R.id.views_tv);
            TextView replies = (TextView) view.findViewById(R.id.replies_tv);
            // Final so the delete dialog callbacks can close this row's swipe layout.
            final SwipeLayout sView = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(i));
            LinearLayout delete = (LinearLayout) view.findViewById(R.id.swipe_delete);
            LinearLayout trash = (LinearLayout) view.findViewById(R.id.trash);
            TextView message_tv = (TextView) view.findViewById(R.id.message_tv);
            RelativeLayout checkRl = (RelativeLayout) view.findViewById(R.id.tiezi_check_rl);
            ImageView checkIv = (ImageView) view.findViewById(R.id.tiezi_check_iv);
            TextView checkStateTv = (TextView) view.findViewById(R.id.tiezi_check_state_des);
            TextView checkFailedTv = (TextView) view.findViewById(R.id.tiezi_check_faild_des);

            ForumDisplay forumDisplay = list.get(i);
            v_r_text.setText(forumDisplay.getSubject());

            author.setText(forumDisplay.getAuthor());

            replies.setText(forumDisplay.getReplies());
            views.setText(forumDisplay.getViews());

            // lastpost is rendered as HTML; a null value leaves the time view untouched.
            String todayTime = forumDisplay.getLastpost();
            if (todayTime != null) {
                time.setText(Html.fromHtml(todayTime));
            }
            if (!TextUtils.isEmpty(forumDisplay.getMessage())) {
                message_tv.setText(forumDisplay.getMessage());
            }
            // The trash and delete controls appear only for flag 1, the same case that loads
            // through the MyTheads endpoint.
            if (flag == 1) {
                trash.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            } else {
                trash.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }

            // An empty or missing remark falls back to the fixed text shown in the rejected state.
            String check_remark = TextUtils.isEmpty(forumDisplay.getCheck_remark()) ? "请联系管理员!" : forumDisplay.getCheck_remark();
            String check_state = forumDisplay.getCheck_state();
            // 30 is the default: an empty state keeps it, and a non-numeric state such as "abc"
            // throws inside the try, is caught, and also leaves 30, which hides the review bar.
            int check_state_int = 30;
            try {
                if (!TextUtils.isEmpty(check_state)) {
                    check_state_int = Integer.valueOf(check_state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 10、20：审核中；40、50：被驳回；其他状态不显示审核栏
            switch (check_state_int) {
                case 10:
                case 20:
                    // States 10 and 20 show the bar without a background and hide the remark line.
                    checkRl.setVisibility(View.VISIBLE);
                    checkRl.setBackground(null);
                    checkFailedTv.setVisibility(View.GONE);
                    checkIv.setImageDrawable(getResources().getDrawable(R.mipmap.tiezi_checking));
                    checkStateTv.setText(R.string.tiezi_checking);
                    checkStateTv.setTextColor(getResources().getColor(R.color.gray_7));
                    break;
                case 30:
                    checkRl.setVisibility(View.GONE);
                    break;
                case 40:
                case 50:
                    // Example: a state of "40" with remark "x" shows the bordered bar, the failed
                    // icon and red state text, with "x" on the remark line.
                    checkRl.setVisibility(View.VISIBLE);
                    checkRl.setBackground(getResources().getDrawable(R.drawable.edittext_border_gray));
                    checkFailedTv.setVisibility(View.VISIBLE);
                    checkIv.setImageDrawable(getResources().getDrawable(R.mipmap.tiezi_check_failed));
                    checkStateTv.setText(R.string.tiezi_check_failed);
                    checkStateTv.setTextColor(getResources().getColor(R.color.red1));
                    checkFailedTv.setText(check_remark);
                    break;
                default:
                    checkRl.setVisibility(View.GONE);
                    break;

            }

            // Each click builds a new confirmation dialog and stores it in the fragment field.
            // Both choices close every open swipe row. Only "yes" calls delTieZi with this row's
            // tid, and the row itself is removed only once the server confirms.
            delete.setOnClickListener(view1 -> {
                customDialog = new CustomDialog(context, R.style.DialogTheme, "确定删除该帖?", "取消", "确定");
                customDialog.setNoOnclickListener(() -> {
                    closeAllItems();
                    notifyDataSetChanged();
                    sView.close();
                    if (customDialog != null && !getActivity().isFinishing()) {
                        customDialog.dismiss();
                    }
                });
                customDialog.setYesOnclickListener(() -> {
                    delTieZi(forumDisplay.getTid());
                    closeAllItems();
                    notifyDataSetChanged();
                    sView.close();
                    if (customDialog != null && !getActivity().isFinishing()) {
                        customDialog.dismiss();
                    }
                });
                if (customDialog != null && !getActivity().isFinishing()) {
                    customDialog.show();
                }
            });
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }
    }


    /**
     * Shows the loading dialog, then sends a delete request built from UtilString.DEL_POST_THREAD,
     * the tid and the cached credentials. The request is tagged "delTieZi" so onDestroy can cancel
     * it.
     */
    private void delTieZi(String tid) {
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        String URL = UtilString.DEL_POST_THREAD + "&tid=" + tid + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
                try {
                    JSONObject responseJSONObject = new JSONObject(response);

                    if (responseJSONObject.has("result")) {
                        // Comparing toString() accepts result sent either as the number 1 or the
                        // string "1".
                        if (responseJSONObject.get("result").toString().equals("1")) {
                            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                            // Walking backward keeps indexes valid while removing, and every row
                            // with this tid is removed, including duplicates picked up from
                            // overlapping pages.
                            for (int k = forumDisplayList.size() - 1; k >= 0; k--) {
                                if (TextUtils.equals(tid, forumDisplayList.get(k).getTid())) {
                                    forumDisplayList.remove(k);
                                }
                            }
                            tieZiAdapter.notifyDataSetChanged();
                        } else {
                            // Shows the server's msg when present, otherwise a default failure
                            // text.
                            Toast.makeText(getActivity(), responseJSONObject.optString("msg", "删除失败"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    // A body that is not valid JSON is reported as a failed delete, and the list
                    // stays unchanged.
                    Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only dismisses the loading dialog; no message is shown and the
                // list stays unchanged.
                if (dialog != null && !getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        myStringObjectRequest.setTag("delTieZi");
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }
}

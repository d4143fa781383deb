/*
 * Shows a paged list of inquiries in a pull-to-refresh ListView, with a header of recommended
 * inquiries and a footer holding a category breadcrumb, a category list and a load-more button. On
 * creation, and again on each pull-down, breadcrumb tap or category tap, it sends two independent
 * Volley requests: getXunPanList replaces page 1 of the list for the current code, and getFenlei
 * reloads the categories under that code. getMoreXunpanList appends later pages. The two responses
 * can arrive in either order, so the fenleiOk and tuijianOk flags let each callback decide whether
 * the list or the empty layout stays visible. findViews must run before initViews, because
 * initViews uses the views that findViews looks up.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Cate;
import com.obtania.forummaoyt.bean.ParentFenLei;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.activity.CertificationActivity;
import com.obtania.forummaoyt.ui.activity.XunpanDetailsActivity;
import com.obtania.forummaoyt.ui.adapter.XunpanAdapter;
import com.obtania.forummaoyt.ui.event.XunpanUnreadEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:询盘中心
 */
public class XunpanCenterFragment extends Fragment {
    private PullToRefreshListView pullToRefresh;                  //可刷新listview
    private LinearLayout noMessageLayout;                        //没有询盘消息
    private XunpanAdapter xunpanAdapter;                         //询盘适配器;
    /**
     * Formatted time of the previous pull-down. It stays null until the first pull, and the
     * refresh header shows it as the "last updated" label on the next pull.
     */
    private String time = null;                                  //定义用来显示刷新的时间的字符串
    private List<XunpanModel> listData = new ArrayList<>();      //询盘数据源
    private List<XunpanModel> tuijianList = new ArrayList<>();   //推荐询盘集合
    private XunpanAdapter tuijianAdapter;                        //推荐询盘适配器
    private ListView tuijianLv;                                         //推荐询盘listview
    /**
     * Current page, 1-based. The server's "page" value overwrites it, load-more raises it, and a
     * failed load-more rolls it back.
     */
    private int page = 1;                                        //询盘分页
    private ListView fenleiLv;                                          //分类listview
    private RequestQueue requestQueue;                                  //volley请求队列
    private List<Cate> cateList = new ArrayList<>();                    //分类数据源
    private TextView xunpanTitle;                                       //最新询盘
    private TextView tuijianTv;                                         //推荐询盘
    /**
     * Footer view inflated in onCreateView and added to the ListView. It holds the breadcrumb, the
     * category list and the load-more button.
     */
    private View bottonLayout;                                          //分类布局
    /**
     * Part of the footer that is made visible once any list response arrives.
     */
    private LinearLayout bottomLayout;
    private RelativeLayout loadMoreTv;                                   //加载更多按钮
    private FeiLeiAdapter feiLeiAdapter;                                 //分类适配器
    private View topLayout;                                             //推荐询盘指定文件
    /**
     * Last page number reported by the server as "max_page". It stays 0 until a response carries
     * it, and the load-more click compares page against it.
     */
    private int maxPage;                                                //最大页数
    private Dialog dialog;
    private LinearLayout layout;                                        //推荐询盘布局
    private List<ParentFenLei> parentFenLeiList = new ArrayList<>();
    private RecyclerView horizontalRecyclerview;
    private ParentFenLeiAdapter parentFenLeiAdapter;
    /**
     * Category request state: 0 while a getFenlei request is pending, 1 once it answered or
     * failed, 2 once it produced at least one category. The value 2 keeps the list visible even
     * when there are no inquiries, because the category list lives in the footer.
     */
    private int fenleiOk = 0;
    /**
     * False while a getXunPanList request is outstanding and true after its success or error.
     * getFenlei only touches list visibility when this is true.
     */
    private boolean tuijianOk = false;
    /**
     * Category code whose breadcrumb entry is drawn in green. It changes only when a category row
     * is tapped.
     */
    private String fenleiLableParent = "0";
    /**
     * Category code of the current listing; "0" means all categories. Pull-down and root
     * breadcrumb taps reset it to "0".
     */
    private String code = "0";
    /**
     * When true, the next list response does not scroll back to the top, so a category tap keeps
     * the footer in view. The response or error callback resets it, so it applies to one response
     * only.
     */
    private boolean ignoreLocation =false;//忽略位置

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xunpan_center_fragment, container, false);
        // Header and footer are inflated without a parent because addHeaderView and addFooterView
        // attach them later. They must exist before findViews, which looks up views inside them.
        bottonLayout = inflater.inflate(R.layout.bottom_lv, null);
        topLayout = inflater.inflate(R.layout.top_lv, null);
        findViews(view);
        initViews();
        // Both requests start together and finish in any order; each callback checks the other's
        // flag before changing visibility.
        getXunPanList(1, "all", code,"");
        getFenlei(code);
        return view;
    }

    private void findViews(View view) {
        noMessageLayout = (LinearLayout) view.findViewById(R.id.nomessage_layout);//没有询盘时显示
        pullToRefresh = (PullToRefreshListView) view.findViewById(R.id.pullToRefresh);//询盘刷新listview控件
        xunpanTitle = (TextView) topLayout.findViewById(R.id.xunpan_title);//最新询盘控件
        fenleiLv = (ListView) bottonLayout.findViewById(R.id.fenlei_lv);//分类控件
        feiLeiAdapter = new FeiLeiAdapter(getActivity(), cateList);//分类适配器
        fenleiLv.setAdapter(feiLeiAdapter);
        loadMoreTv = (RelativeLayout) bottonLayout.findViewById(R.id.load_more_layout);//加载更多控件
        // Load-more stops once page reaches maxPage; for example, with page 3 and maxPage 3 it
        // only shows a toast. Otherwise page is raised before the request, and the error callback
        // undoes the step.
        loadMoreTv.setOnClickListener(view1 -> {
            if (page >= maxPage) {
                Toast.makeText(getActivity(), "没有更多询盘了", Toast.LENGTH_SHORT).show();
                return;
            }
            page++;
            getMoreXunpanList(page, "all", code);
        });

        // The category ListView has no header rows, so position indexes cateList directly. The
        // tapped code becomes both the listing code and the highlighted breadcrumb code.
        fenleiLv.setOnItemClickListener((adapterView, view12, position, l) -> {
            code = cateList.get(position).getCode();
            fenleiLableParent = code;
            ignoreLocation = true;
            // The "符合询盘" title makes the list callback hide the recommended block for a category
            // listing.
            getXunPanList(1, "all", code,"符合询盘");
            getFenlei(code);
        });

        horizontalRecyclerview = bottonLayout.findViewById(R.id.horizontal_recyclerview);//分类控件
        horizontalRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        parentFenLeiAdapter = new ParentFenLeiAdapter(getActivity(), parentFenLeiList);
        horizontalRecyclerview.setAdapter(parentFenLeiAdapter);

        bottomLayout = bottonLayout.findViewById(R.id.bottom_layout);

        tuijianTv = (TextView) topLayout.findViewById(R.id.tuijian_title);//推荐询盘控件
        tuijianLv = (ListView) topLayout.findViewById(R.id.tj_lv);//推荐询盘
        layout = (LinearLayout) topLayout.findViewById(R.id.top_lauout);//询盘中心顶部布局
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code used by the certification click below, with -1
        // (Activity.RESULT_OK). setRefreshing puts the view into the refreshing state, which fires
        // the pull-down listener and reloads the list.
        if (10010 == requestCode && -1 == resultCode) {
            pullToRefresh.setRefreshing();
        }
    }

    private void initViews() {
        // The loading dialog is created here, before any request runs, because getXunPanList shows
        // it right away.
        dialog = Util.creatloaddialog(getActivity(), "");
        //初始化volley请求队列
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        //询盘适配器
        xunpanAdapter = new XunpanAdapter(getActivity(), listData);//询盘中心适配器
        // Tapping the certification prompt in a list row opens CertificationActivity for a result,
        // so a successful return refreshes the list through onActivityResult.
        xunpanAdapter.setOnCertClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), CertificationActivity.class);//跳转到实名认证页面
            intent.putExtra("fromXunpan", true);
            startActivityForResult(intent, 10010);
        });

        //设置listview刷新模式
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        initPullToRefresh();//初始化刷新与更新
        // Header and footer are added before setAdapter. Older Android versions reject header and
        // footer views added after an adapter has been set.
        pullToRefresh.getRefreshableView().addFooterView(bottonLayout);//添加一个底部
        pullToRefresh.getRefreshableView().addHeaderView(topLayout);
        pullToRefresh.setAdapter(xunpanAdapter);

        //实现可刷新时间
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // The label shows the time of the previous pull, and the current time is then stored
            // for the next one. For example, the first pull shows "初次刷新" and stores "14点5分9秒";
            // values are not zero-padded.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //获取当前系统时间
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int minute = Calendar.getInstance().get(Calendar.MINUTE);
                int seconde = Calendar.getInstance().get(Calendar.SECOND);
                if (time == null) {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("初次刷新");
                } else {
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + time);
                }
                time = hour + "点" + minute + "分" + seconde + "秒";
                // Pull-down always returns to the "all" listing and its top-level categories,
                // whatever category was open.
                code = "0";
                getXunPanList(1, "all", "0","");
                getFenlei("0");

            }

            // The mode is PULL_FROM_START, so this callback is not reached; paging uses the footer
            // button instead.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        tuijianAdapter = new XunpanAdapter(getActivity(), tuijianList);
        tuijianLv.setAdapter(tuijianAdapter);
        // tuijianLv has no header rows, so i indexes tuijianList directly.
        tuijianLv.setOnItemClickListener((adapterView, view, i, l) -> {
            XunpanModel xunpanModel = tuijianList.get(i);
            Intent intent = new Intent(getActivity(), XunpanDetailsActivity.class);
            intent.putExtra("id", xunpanModel.getId());
            intent.putExtra("type", "all");
            startActivity(intent);
        });
    }

    /**
     * 获取所有询盘信息列表
     *
     * @param page     页数
     * @param type     种类
     * @param catecode 分类编码
     * @param title    标题
     */
    public void getXunPanList(int page, String type, String catecode, final String title) {
        // Cleared here so that a getFenlei response arriving in the meantime leaves visibility
        // alone until this request completes.
        tuijianOk = false;
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + page + "&type=" + type + "&catecode=" + catecode;
        dialog.show();
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            // ignoreLocation is read once and cleared at once, so only this response skips the
            // scroll to the top.
            boolean flag =ignoreLocation;
            ignoreLocation = false;
            tuijianOk = true;
            dialog.dismiss();
            if (!TextUtils.isEmpty(title)) {
                xunpanTitle.setText(title);
            } else {
                xunpanTitle.setText("最新询盘");
            }
            bottomLayout.setVisibility(View.VISIBLE);
            try {
                // The unread history count from the server is broadcast over EventBus for any
                // subscriber to show.
                if (response.has("history")) {
                    int value = response.getInt("history");
                    XunpanUnreadEvent messageEvent = new XunpanUnreadEvent(value, XunpanUnreadEvent.Event.HISTORY_XUNPAN);
                    EventBus.getDefault().post(messageEvent);
                }
                if (response.has("page")) {
                    //判断当前页面是否包含页数参数
                    this.page = response.getInt("page");
                }
                if (response.has("max_page")) {
                    maxPage = response.getInt("max_page");
                }
                // listData is replaced only when the response has "list"; without it, the rows
                // from the previous request stay.
                if (response.has("list")) {
                    listData.clear();
                    JSONArray data = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject inData = data.getJSONObject(i);
                        XunpanModel xunpanModel = JsonUtil.convertJsonToObj(inData, XunpanModel.class);
                        listData.add(xunpanModel);
                    }
                }
                // The "latest inquiries" title in the header is hidden when there are no rows
                // under it.
                if (listData.size() == 0)
                    xunpanTitle.setVisibility(View.GONE);
                else
                    xunpanTitle.setVisibility(View.VISIBLE);
                refreshData();//刷新询盘数据
                // Recommended items are cleared before the "tj_list" check. A response without
                // "tj_list" therefore leaves the recommended list empty but does not change the
                // layout's visibility.
                if (tuijianList.size() != 0) {
                    tuijianList.clear();
                    tuijianAdapter.notifyDataSetChanged();
                }
                if (response.has("tj_list")) {
                    JSONArray data = new JSONArray(response.get("tj_list").toString());
                    try {
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            XunpanModel xunpanModel = JsonUtil.convertJsonToObj(data.get(i).toString(), XunpanModel.class);
                            tuijianList.add(xunpanModel);
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                    if (tuijianList.size() != 0) {
                        // In a category listing ("符合询盘") the recommended block stays hidden even
                        // when items came back.
                        if(title!=null&&!TextUtils.isEmpty(title)&&title.equals("符合询盘")){
                            layout.setVisibility(View.GONE);
                        }else{
                            layout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                    // tuijianLv sits inside the outer ListView's header, where it cannot scroll on
                    // its own. Its height is set to the sum of all rows so that every item shows.
                    setListViewHeight(tuijianLv);//设置listview参数
                    tuijianAdapter.notifyDataSetChanged();
                }
                loadMoreTv.setVisibility(View.VISIBLE);
                //如果当前没有任何询盘并且展示的是实名认证提示则隐藏加载更多按钮
                if (listData.size() == 0 && tuijianList.size() == 0 && response.has("error")) {
                    try {
                        JSONObject obj = response.optJSONObject("error");
                        final String msg = obj.optString("msg", "");
                        if (msg != null && msg.contains("实名认证")) {
                            loadMoreTv.setVisibility(View.GONE);
                            // certOk is a static flag on XunpanAdapter, so it affects the main and
                            // recommended adapters alike. Every other outcome here sets it back to
                            // true.
                            XunpanAdapter.certOk = false;
                            XunpanModel xunpanModel = new XunpanModel();
                            xunpanModel.setContent("123tip123");
                            xunpanModel.setCountry("china");
                            xunpanModel.setAddtime("today");
                            xunpanModel.setId(10000);
                            xunpanModel.setIsread("1");
                            xunpanModel.setTopic(msg);
                            listData.add(xunpanModel);
                            xunpanAdapter.notifyDataSetChanged();
                        } else
                            XunpanAdapter.certOk = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    XunpanAdapter.certOk = true;

                // Empty state: the whole ListView is hidden, footer categories included, unless
                // the check below applies.
                if (listData.size() == 0 && tuijianList.size() == 0) {
                    //没有数据时显示空布局
                    noMessageLayout.setVisibility(View.VISIBLE);
                    pullToRefresh.setVisibility(View.GONE);
                } else {
                    noMessageLayout.setVisibility(View.GONE);
                    pullToRefresh.setVisibility(View.VISIBLE);
                }
                // If getFenlei already found categories, the ListView stays visible so they remain
                // usable even with no inquiries.
                if (2 == fenleiOk) {
                    noMessageLayout.setVisibility(View.GONE);
                    pullToRefresh.setVisibility(View.VISIBLE);
                }
                if (!flag){
                    pullToRefresh.getRefreshableView().setSelection(0);
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            ignoreLocation =false;
            tuijianOk = true;
            dialog.dismiss();
            pullToRefresh.onRefreshComplete();
            noMessageLayout.setVisibility(View.VISIBLE);
            pullToRefresh.setVisibility(View.GONE);
        });
        // The session cookie cached under "UC_COOKIE" is sent with the request.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanMoreList");
        requestQueue.add(request);
    }

    /**
     * 获取分类
     *
     * @param code 分类编码
     */
    public void getFenlei(String code) {
        // Reset so that getXunPanList does not use a category result from an earlier code.
        fenleiOk = 0;
        String url = StringUtil.GET_FENLEI + "&catecode=" + code;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            fenleiOk = 1;
            cateList.clear();
            // Both lists are cleared before parsing. If the response lacks code 0, they stay empty
            // and their adapters are not notified.
            parentFenLeiList.clear();
            try {
                if (response.has("code") && response.getInt("code") == 0) {
                    JSONObject data = response.getJSONObject("data");
                    if (data.has("router")) {
                        JSONArray router = data.getJSONArray("router");
                        for (int i = 0; i < router.length(); i++) {
                            JSONObject inData = router.getJSONObject(i);
                            ParentFenLei fenLei = JsonUtil.convertJsonToObj(inData, ParentFenLei.class);
                            parentFenLeiList.add(fenLei);
                        }
                        // The breadcrumb is rebuilt from the "router" array, in server order;
                        // position 0 is treated as the root entry.
                        parentFenLeiAdapter.notifyDataSetChanged();
                    }
                    if (data.has("cateList")) {
                        JSONArray inData = data.getJSONArray("cateList");
                        for (int i = 0; i < inData.length(); i++) {
                            JSONObject jsonObject = inData.getJSONObject(i);
                            Cate cate = JsonUtil.convertJsonToObj(jsonObject, Cate.class);
                            cateList.add(cate);
                        }
                        // For example, with 4 categories fenleiOk becomes 2, and with an empty
                        // array it stays 1.
                        if (cateList.size() > 0) {
                            fenleiOk = 2;
                        } else {
                            fenleiOk = 1;
                        }
                        // This mirrors the check in getXunPanList for the case where categories
                        // arrive second. An empty inquiry list hides the ListView there, and it is
                        // shown again here once categories exist.
                        if (tuijianOk) {//有分类数据时显示列表
                            if (2 == fenleiOk) {
                                noMessageLayout.setVisibility(View.GONE);
                                pullToRefresh.setVisibility(View.VISIBLE);
                            }
                        }
                        // The category list is also nested inside the outer ListView's footer, so
                        // its height must cover every row.
                        setListViewHeight(fenleiLv);
                        feiLeiAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            fenleiOk = 1;
            pullToRefresh.onRefreshComplete();
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    /**
     * 加载更多询盘
     *
     * @param page     页数
     * @param type     种类
     * @param catecode 分类
     */
    private void getMoreXunpanList(int page, String type, String catecode) {
        // Unlike getXunPanList, this leaves tuijianOk and ignoreLocation alone and scrolls
        // nowhere, so the user stays near the footer they tapped.
        dialog.show();
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + page + "&type=" + type + "&catecode=" + catecode;
        MyJsonObjectRequest request = new MyJsonObjectRequest(url, null, response -> {
            dialog.dismiss();
            try {
                if (response.has("page")) {
                    //判断当前页面是否包含页数参数
                    this.page = response.getInt("page");
                }
                // Recommended items are appended, not replaced, and the block is shown only for
                // the "all" listing ("0").
                if (response.has("tj_list")) {
                    JSONArray data = new JSONArray(response.get("tj_list").toString());
                    try {
                        int size = data.length();
                        for (int i = 0; i < size; i++) {
                            XunpanModel xunpanModel = JsonUtil.convertJsonToObj(data.get(i).toString(), XunpanModel.class);
                            tuijianList.add(xunpanModel);
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                    if (tuijianList.size() != 0 && "0".equals(catecode)) {
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                    setListViewHeight(tuijianLv);//设置listview参数
                    tuijianAdapter.notifyDataSetChanged();
                }

                // New rows are appended after the existing ones, so the list grows page by page.
                if (response.has("list")) {
                    JSONArray data = new JSONArray(response.get("list").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject inData = data.getJSONObject(i);
                        XunpanModel xunpanModel = JsonUtil.convertJsonToObj(inData, XunpanModel.class);
                        listData.add(xunpanModel);
                    }
                }
                if (listData.size() == 0)
                    xunpanTitle.setVisibility(View.GONE);
                else
                    xunpanTitle.setVisibility(View.VISIBLE);
                refreshData();//刷新询盘栏数据
            } catch (JSONException e) {
                e.getMessage();
            }
        }, error -> {
            // The method's page parameter is the page that was asked for. For example, a failed
            // request for page 2 sets the field back to 1, so the next tap retries page 2.
            this.page = page - 1;
            dialog.dismiss();
            pullToRefresh.onRefreshComplete();
        });
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        request.setTag("getXunPanList");
        requestQueue.add(request);
    }

    /**
     * 刷新询盘栏数据
     */
    private void refreshData() {
        // Ends the pull-down spinner before the adapter redraws with the changed listData.
        pullToRefresh.onRefreshComplete();
        xunpanAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化刷新与更新
     */
    private void initPullToRefresh() {
        // getLoadingLayoutProxy(true, true) covers both the start and end loading layouts. The
        // second call with (false, true) then overrides only the end layout with the pull-up
        // texts.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在载入中...");// 刷新时
        startLabels.setReleaseLabel("放开刷新信息...");// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入中...");// 刷新时
        endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
    }

    /*
     * 设置listView的高度
     */
    public void setListViewHeight(ListView listView) {
        // Without an adapter there is nothing to measure, and the height is left unchanged.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int totalHeight = 0;
        //第一步，计算总高度
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // Each row is inflated with no recycled view so that it can be measured. The cost
            // grows with the number of items.
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        //第二步，计算视图高度
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The sum is the row heights plus one divider between each pair of rows. For example, 3
        // rows of 100 px with 2 px dividers give 304 px. Math.max keeps the divider count at 0 for
        // an empty adapter.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        //第3步，设置视图高度
        listView.setLayoutParams(params);
    }

    /**
     * 分类适配器
     */
    class FeiLeiAdapter extends BaseAdapter {
        /**
         * Holds the same list object as the fragment's cateList, so getFenlei's clear and add
         * calls show here after notifyDataSetChanged.
         */
        private Context context;
        private List<Cate> cateList;

        public FeiLeiAdapter(Context context, List<Cate> cateList) {
            this.context = context;
            this.cateList = cateList;
        }

        @Override
        public int getCount() {
            return cateList.size();
        }

        @Override
        public Object getItem(int position) {
            return cateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through a tag holder, so findViewById runs only when a new row is
         * inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHodler hodler;
            if (convertView == null) {
                hodler = new MyHodler();
                convertView = LayoutInflater.from(context).inflate(R.layout.cate_list_item, null);
                hodler.str = (TextView) convertView.findViewById(R.id.cate_name_tv);
                convertView.setTag(hodler);
            } else {
                hodler = (MyHodler) convertView.getTag();
            }

            Cate cm = cateList.get(position);
            hodler.str.setTextColor(context.getResources().getColor(R.color.black1));
            // Each row reads as name followed by inquiry count in parentheses, for example
            // "Tools(12)".
            hodler.str.setText(cm.getName() + "(" + cm.getInquiry_num() + ")");
            return convertView;
        }

        class MyHodler {
            TextView str;
        }
    }


    /**
     * 上级多级分类
     */
    class ParentFenLeiAdapter extends RecyclerView.Adapter<ParentFenLeiAdapter.ViewHolder> {
        /**
         * Holds the same list object as the fragment's parentFenLeiList, which getFenlei refills
         * from the "router" array.
         */
        private Context context;
        private List<ParentFenLei> parentFenLeis;

        public ParentFenLeiAdapter(Context context, List<ParentFenLei> parentFenLeis) {
            this.context = context;
            this.parentFenLeis = parentFenLeis;
        }

        @Override
        public int getItemCount() {
            return parentFenLeis.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.parent_fenlei_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ParentFenLei fenLei = parentFenLeis.get(position);
            // The first breadcrumb entry is drawn gray with no arrow icon. Later entries show the
            // icon, and the one whose code equals fenleiLableParent is drawn green.
            if (position == 0) {
                holder.imageView.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(R.color.gray_7));
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                if (fenleiLableParent.equals(fenLei.getCatecode())) {
                    holder.title.setTextColor(getResources().getColor(R.color.green_3CA860));
                } else {
                    holder.title.setTextColor(getResources().getColor(R.color.black1));
                }
            }
            holder.title.setText(fenLei.getName());
            // Tapping a deeper entry with a code opens that category with the "符合询盘" title.
            // Tapping the first entry, or one without a code, returns to code "0". Neither branch
            // changes fenleiLableParent.
            holder.layout.setOnClickListener(v -> {
                ignoreLocation = true;
                if (position != 0 && !TextUtils.isEmpty(fenLei.getCatecode())) {
                    code = fenLei.getCatecode();
                    getXunPanList(1, "all", code,"符合询盘");
                    getFenlei(code);
                } else {
                    code = "0";
                    getXunPanList(1, "all", code,"");
                    getFenlei(code);
                }
            });
        }

        /**
         * Caches the icon, the name and the clickable container of one breadcrumb entry, so
         * binding needs no further view lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView title;
            private LinearLayout layout;

            private ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.detali_iv);
                title = itemView.findViewById(R.id.name);
                layout = itemView.findViewById(R.id.layout);
            }


        }
    }
}

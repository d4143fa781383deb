package com.obtania.forummaoyt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.RequestQueue;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.activity.HistoryXunPanActivity;
import com.obtania.forummaoyt.ui.activity.SearchXunpanActivity;
import com.obtania.forummaoyt.ui.event.XunpanUnreadEvent;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FragmentXunpan2 extends Fragment {

    private RelativeLayout XunpanCenter, XunpanMy, XunpanProduct;
    private View centerView, myView, productView;

    private RelativeLayout searchLayout, historyLayout;
    private RelativeLayout historySumLayourt;

    private RequestQueue requestQueue;

    private List<XunpanModel> listData = new ArrayList<>();

    private TextView historySumTv;
    private RecyclerView recyclerView;
    private TextView loadMoreTv;
    private XunPanAdapter xunPanAdapter;

    private int page = 1;   //当前页
    private int maxPage; //最大页数

    private int unread;  //顶部未读询盘总数

    private JSONArray inquirylist;//存放询盘信息的数组
    public Logger logger = Logger.getLogger(FragmentXunpan.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xunpan2, container, false);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        findViews(view);

        initViews();
        getXunPanList();
        return view;
    }

    private void findViews(View view) {
        XunpanCenter = (RelativeLayout) view.findViewById(R.id.xunpan_center);
        XunpanMy = (RelativeLayout) view.findViewById(R.id.xunpan_my);
        XunpanProduct = (RelativeLayout) view.findViewById(R.id.xunpan_product);
        centerView = view.findViewById(R.id.select_center);
        myView = view.findViewById(R.id.select_my);
        productView = view.findViewById(R.id.select_product);
        historyLayout = (RelativeLayout) view.findViewById(R.id.history_layout);
        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        historySumLayourt = (RelativeLayout) view.findViewById(R.id.history_sum_layout);
        historySumTv = (TextView) view.findViewById(R.id.history_sum);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        loadMoreTv = (TextView) view.findViewById(R.id.load_more);
    }

    // 点击选项卡切换事件
    private void initViews() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        XunpanCenter.setOnClickListener(view -> {
            centerView.setVisibility(View.VISIBLE);
            myView.setVisibility(View.GONE);
            productView.setVisibility(View.GONE);
        });
        XunpanMy.setOnClickListener(view -> {
            centerView.setVisibility(View.GONE);
            myView.setVisibility(View.VISIBLE);
            productView.setVisibility(View.GONE);
        });
        XunpanProduct.setOnClickListener(view -> {
            centerView.setVisibility(View.GONE);
            myView.setVisibility(View.GONE);
            productView.setVisibility(View.VISIBLE);
        });

        historyLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), HistoryXunPanActivity.class);
            startActivity(intent);
        });
        searchLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SearchXunpanActivity.class);
            startActivity(intent);
        });

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        //设置是否能滑动
        recyclerView.setNestedScrollingEnabled(false);
        //2.初始化Adapter
        xunPanAdapter = new XunPanAdapter(getActivity());
        //3.绑定Adapter
        recyclerView.setAdapter(xunPanAdapter);
        loadMoreTv.setOnClickListener(view -> {
            if (page >= maxPage) {
                Toast.makeText(getActivity(), "没有更多询盘了", Toast.LENGTH_SHORT).show();
                return;
            }
            page++;
            getMoreXunpanList(page);
        });

    }

    private void getMoreXunpanList(int pageFrom) {
        String url = StringUtil.GET_XUNPAN_LIST + "&page=" + pageFrom + "&type=all";
        MyJsonObjectRequest myRequest = new MyJsonObjectRequest(url, null, response -> {
            try {
                if (response.has("unread")) {
                    unread = response.optInt("unread");
                }

                if (response.has("page")) {
                    page = response.optInt("page");
                }

                // 把询盘中心的询盘存放到一个array里面方便查找
                if (response.has("tj_list")) {
                    JSONArray tj_list = new JSONArray(response.optString("tj_list"));
                    for (int i = 0; i < tj_list.length(); i++) {
                        inquirylist.put(tj_list.getJSONObject(i));
                    }
                }
                if (response.has("list")) {
                    JSONArray list = new JSONArray(response.optString("list"));
                    for (int i = 0; i < list.length(); i++) {
                        inquirylist.put(list.getJSONObject(i));
                    }
                }
                refreshData();
            } catch (Exception e) {
                String msg = e.getMessage();
                logger.e("getMoreXunpanList " + msg);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, error -> {
            page = pageFrom - 1;
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        myRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        myRequest.setTag("getXunPanList");
        myRequest.setShouldCache(false);
        requestQueue.add(myRequest);
    }

    private void getXunPanList() {
        String all = "&page=1&type=all";
        String urlXunPanListSum = StringUtil.GET_XUNPAN_LIST + all;
        MyJsonObjectRequest reqXunPanListSum = new MyJsonObjectRequest(urlXunPanListSum, null, response -> {
            try {
                if (response.has("unread")) {
                    unread = response.optInt("unread");
                }
                if (response.has("history")) {
                    int history = response.optInt("history");
                    XunpanUnreadEvent event = new XunpanUnreadEvent(history, XunpanUnreadEvent.Event.HISTORY_XUNPAN);
                    EventBus.getDefault().post(event);
                }
                if (response.has("page")) {
                    page = response.optInt("page");
                }
                if (response.has("max_page")) {
                    maxPage = response.optInt("max_page");
                }

                if (response.has("tj_list")) {
                    inquirylist = new JSONArray(response.optString("tj_list"));
                    LocalApplication.cache.put("XUNPANZHONGXIN", inquirylist);
                }

                if (response.has("list")) {
                    if (inquirylist == null) {
                        inquirylist = new JSONArray();
                    }
                    JSONArray list = new JSONArray(response.optString("list"));
                    for (int i = 0; i < list.length(); i++) {
                        inquirylist.put(list.getJSONObject(i));
                    }
                }

                refreshData();
            } catch (Exception e) {
                String error = e.getMessage();
            }
        }, error -> {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        reqXunPanListSum.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        reqXunPanListSum.setTag("getXunPanList");
        requestQueue.add(reqXunPanListSum);
    }

    private void refreshData() {
        listData.clear();
        List<XunpanModel> models = new ArrayList<>();
        try {
            int total = inquirylist.length();
            for (int i = 0; i < total; i++) {
                Object inquiry = inquirylist.get(i);
                XunpanModel json = JsonUtil.convertJsonToObj(inquiry.toString(), XunpanModel.class);
                models.add(json);
            }

        } catch (Exception e) {
            e.getMessage();
        }
        xunPanAdapter.addDatas(models);
        xunPanAdapter.notifyAdapter();
    }

    private List<XunpanModel> getData() {
        List<XunpanModel> list = new ArrayList<>();
        try {
            int total = inquirylist.length();
            for (int i = 0; i < total; i++) {
                Object inquiry = inquirylist.get(i);
                XunpanModel json = JsonUtil.convertJsonToObj(inquiry.toString(), XunpanModel.class);
                list.add(json);
            }

        } catch (Exception e) {
            e.getMessage();
        }

        return list;
    }

    public void onEventMainThread(XunpanUnreadEvent event) {
        logger.e(event.getEvent() + "   " + event.getUnread());
        switch (event.getEvent()) {
            case HISTORY_XUNPAN:
                int history = event.getUnread();
                if (history == 0) {
                    historySumLayourt.setVisibility(View.GONE);
                } else {
                    historySumLayourt.setVisibility(View.VISIBLE);
                    if (history > 99) {
                        historySumTv.setText("99+");
                    } else {
                        historySumTv.setText(String.valueOf(history));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 适配器
     */
    public class XunPanAdapter extends RecyclerView.Adapter<XunPanAdapter.VerticalViewHolder> {

        private Context context;

        public XunPanAdapter(@NonNull Context context) {
            this.context = context;
        }


        /**
         * 通知更新数据
         */
        public void notifyAdapter() {
            if (listData != null) {
                notifyDataSetChanged();
            }
        }

        /**
         * 添加网络请求结果
         *
         * @param XunpanText
         */
        public void addDatas(List<XunpanModel> XunpanText) {
            if (listData != null) {
                listData.addAll(XunpanText);
            }
        }


        @Override
        public int getItemCount() {
            return listData.size();
        }

        /**
         * @param holder   控件管理类  ：根据 onCreateViewHolder 的返回值 holder
         * @param position 索引
         */
        @Override
        public void onBindViewHolder(@NonNull XunPanAdapter.VerticalViewHolder holder, int position) {
            XunpanModel xunpanModel = listData.get(position);
            logger.e("wwwwwww" + listData.size());
            if (xunpanModel.getIsread().equals("0")) {
                holder.isread.setBackgroundResource(R.mipmap.mail_icon_unread);
                holder.topic.setTextColor(getResources().getColor(R.color.black1));
                holder.time.setTextColor(getResources().getColor(R.color.black1));
                holder.topic.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                holder.layout.setBackgroundColor(getResources().getColor(R.color.white));

            } else {
                holder.topic.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.isread.setBackgroundResource(R.mipmap.mail_icon_read);
                holder.topic.setTextColor(getResources().getColor(R.color.gray_7));
                holder.time.setTextColor(getResources().getColor(R.color.gray_7));
                holder.layout.setBackgroundColor(getResources().getColor(R.color.gray_f7));
            }
            if (xunpanModel.getBuyer_reply() != 0) {
                holder.isread.setBackgroundResource(R.mipmap.mail_icon_reply);
            }
            holder.topic.setText(xunpanModel.getTopic());
            holder.time.setText(xunpanModel.getAddtime());
        }

        /**
         * 该方法的返回值给 onBindViewHolder方法的 参数holder
         *
         * @param parent   父控件中
         * @param viewType 类型
         * @return 返回单个Item控件
         */
        @NonNull
        @Override
        public XunPanAdapter.VerticalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new XunPanAdapter.VerticalViewHolder(LayoutInflater.from(context).inflate(R.layout.xunpan_list_item, parent, false));
        }


        /**
         * Item 控件管理类
         */
        class VerticalViewHolder extends RecyclerView.ViewHolder {
            private ImageView isread, country;
            private TextView topic, time;
            private RelativeLayout layout;

            private VerticalViewHolder(View itemView) {
                super(itemView);
                topic = itemView.findViewById(R.id.topic_tv);
                time = itemView.findViewById(R.id.time_tv);
                country = itemView.findViewById(R.id.country_iv);
                isread = itemView.findViewById(R.id.read_or_unread_iv);
                layout = itemView.findViewById(R.id.layout);
            }
        }


    }
}

package com.obtania.forummaoyt.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.HistoryXunPanActivity;
import com.obtania.forummaoyt.ui.activity.MaoytEnquiryActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.SearchXunpanActivity;
import com.obtania.forummaoyt.ui.event.XunpanUnreadEvent;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentXunpan extends Fragment {

    private RelativeLayout XunpanCenter, XunpanMy, XunpanProduct, XunpanType;
    private LinearLayout XunpanCenterLayout, XunpanMyLayout, XunpanProductLayout;
    private View centerView, myView, productView;
    private RelativeLayout historySumLayourt;
    private RequestQueue requestQueue;

    private TextView historySumTv;
    private TextView historyOrUnreadTv;
    private TextView xunpanTypeText;
    private RelativeLayout historyLayout, searchLayout;

    private int history = 0;
    private int unread = 0;

    private int lable = 1;   //1表示是询盘中心 2表示是我的询盘,3表示是产品询盘
    private CustomDialog customDialog;
    public Logger logger = Logger.getLogger(FragmentXunpan.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xunpan, container, false);
        EventBus.getDefault().registerSticky(this);
        findViews(view);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        getXunPanList();
        initViews();
        canipPhone();
        checkNotification();
        return view;
    }

    public void getXunPanList() {
        String all = "&type=all";
        String urlXunPanListSum = StringUtil.GET_XUNPAN_LIST + all;
        MyJsonObjectRequest reqXunPanListSum = new MyJsonObjectRequest(urlXunPanListSum, null, response -> {
            try {
                if (response.has("products")) {
                    if (!response.getString("products").equals("0")) {
                        XunpanProduct.setVisibility(View.VISIBLE);
                    }
                }
                if (response.has("inquiry_from_yxt")) {
                    JSONObject inquery_from_yxt = response.getJSONObject("inquiry_from_yxt");
                    if (inquery_from_yxt.has("is_open")) {
                        if (inquery_from_yxt.getString("is_open").equals("1")) {
                            XunpanType.setVisibility(View.VISIBLE);
                            xunpanTypeText.setText("宜选通询盘");
                        }
                    }
                }
                if (response.has("inquiry_from_wz")) {
                    JSONObject inquery_from_wz = response.getJSONObject("inquiry_from_wz");
                    if (inquery_from_wz.has("is_open")) {
                        if (inquery_from_wz.getString("is_open").equals("1")) {
                            XunpanType.setVisibility(View.VISIBLE);
                            xunpanTypeText.setText("旺站询盘");
                        }
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage();
            }

        }, error -> {

        });
        reqXunPanListSum.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        reqXunPanListSum.setTag("getXunPanMoreList");
        reqXunPanListSum.setShouldCache(false);
        requestQueue.add(reqXunPanListSum);
    }


    /* 询盘中心的询盘通讯录功能 */
    private void canipPhone() {
        MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.TELLINFO + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), response -> {
            try {
                int result = response.getInt("result");
                if (result == 0) {
                    JSONObject jsonObject = response.getJSONObject("data");
                    String telState = jsonObject.getString("telstate");
                    SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, telState);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void findViews(View view) {
        XunpanCenter = (RelativeLayout) view.findViewById(R.id.xunpan_center);
        XunpanMy = (RelativeLayout) view.findViewById(R.id.xunpan_my);
        XunpanProduct = (RelativeLayout) view.findViewById(R.id.xunpan_product);
        XunpanType = (RelativeLayout) view.findViewById(R.id.xunpan_huiyuan_layout);
        XunpanCenterLayout = (LinearLayout) view.findViewById(R.id.xunpan_center_layout);
        XunpanMyLayout = (LinearLayout) view.findViewById(R.id.xunpan_my_layout);
        XunpanProductLayout = (LinearLayout) view.findViewById(R.id.xunpan_product_layout);
        centerView = view.findViewById(R.id.select_center);
        myView = view.findViewById(R.id.select_my);
        productView = view.findViewById(R.id.select_product);
        historyLayout = (RelativeLayout) view.findViewById(R.id.history_layout);
        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        historySumLayourt = (RelativeLayout) view.findViewById(R.id.history_sum_layout);
        historySumTv = (TextView) view.findViewById(R.id.history_sum);
        historyOrUnreadTv = (TextView) view.findViewById(R.id.unread_or_history);
        xunpanTypeText = (TextView) view.findViewById(R.id.huiyuan_type_tv);
    }

    // 点击选项卡切换事件
    private void initViews() {
        XunpanCenter.setOnClickListener(view -> {
            lable = 1;
            XunpanCenterLayout.setVisibility(View.VISIBLE);
            XunpanMyLayout.setVisibility(View.GONE);
            XunpanProductLayout.setVisibility(View.GONE);
            centerView.setVisibility(View.VISIBLE);
            myView.setVisibility(View.GONE);
            productView.setVisibility(View.GONE);
            historyOrUnreadTv.setText("浏览历史");
            historyLayout.setVisibility(View.VISIBLE);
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
        });
        XunpanMy.setOnClickListener(view -> {
            lable = 2;
            XunpanCenterLayout.setVisibility(View.GONE);
            XunpanMyLayout.setVisibility(View.VISIBLE);
            XunpanProductLayout.setVisibility(View.GONE);
            centerView.setVisibility(View.GONE);
            myView.setVisibility(View.VISIBLE);
            productView.setVisibility(View.GONE);
            historyOrUnreadTv.setText("未读询盘");
            historyLayout.setVisibility(View.VISIBLE);
            if (unread == 0) {
                historySumLayourt.setVisibility(View.GONE);
            } else {
                historySumLayourt.setVisibility(View.VISIBLE);
                if (unread > 99) {
                    historySumTv.setText("99+");
                } else {
                    historySumTv.setText(String.valueOf(unread));
                }
            }
        });
        XunpanProduct.setOnClickListener(view -> {
            lable = 3;
            XunpanCenterLayout.setVisibility(View.GONE);
            XunpanMyLayout.setVisibility(View.GONE);
            XunpanProductLayout.setVisibility(View.VISIBLE);
            centerView.setVisibility(View.GONE);
            myView.setVisibility(View.GONE);
            productView.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);
        });
        XunpanType.setOnClickListener(view -> {
            String huiyuanType = xunpanTypeText.getText().toString();
            Intent intent = new Intent(getActivity(), MaoytEnquiryActivity.class);
            intent.putExtra("isFromXunPan", true);
            if (!TextUtils.isEmpty(huiyuanType)) {
                if ("宜选通询盘".equals(huiyuanType)) {
                    intent.putExtra("src_type", "yxt");
                }
                if ("旺站询盘".equals(huiyuanType)) {
                    intent.putExtra("is_wz", true);
                    intent.putExtra("src_type", "wz");
                }
            }
            startActivity(intent);
        });


        historyLayout.setOnClickListener(view -> {
            if (lable != 2) {
                Intent intent = new Intent(getActivity(), HistoryXunPanActivity.class);
                startActivity(intent);
            }
        });
        searchLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SearchXunpanActivity.class);
            intent.putExtra("lable", lable);
            startActivity(intent);
        });
    }

    public void onEventMainThread(XunpanUnreadEvent event) {
        logger.e(event.getEvent() + "   " + event.getUnread());
        switch (event.getEvent()) {
            case HISTORY_XUNPAN:
                history = event.getUnread();
                if (lable == 2) {  //当前页面是我的询盘页面时不显示浏览历史数
                    return;
                }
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
            case MY_XUNPAN:
                unread = event.getUnread();
                if (lable == 2) { //当前页面是我的询盘页面才进行赋值显示
                    if (unread == 0) {
                        historySumLayourt.setVisibility(View.GONE);
                    } else {
                        historySumLayourt.setVisibility(View.VISIBLE);
                        if (unread > 99) {
                            historySumTv.setText("99+");
                        } else {
                            historySumTv.setText(String.valueOf(unread));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        requestQueue.cancelAll("getXunPanMoreList");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
        }
    }

    private void checkNotification() {
        if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {//判断应用是否有通知权限
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String permissions[] = {Manifest.permission.POST_NOTIFICATIONS};
                int check = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil.requestPermissions(getActivity(), 1, permissions);
                }
            } else {//没有打开则弹出dialog 引导到设置里打开
                customDialog = new CustomDialog(getActivity(), R.style.DialogTheme, "未打开推送通知，是否前去设置？", "否", "是");
                customDialog.setNoOnclickListener(() -> {//关闭
                    if (!getActivity().isFinishing()) {
                        customDialog.dismiss();
                    }
                });
                customDialog.setYesOnclickListener(() -> {//接受
                    if (!getActivity().isFinishing()) {
                        customDialog.dismiss();
                    }
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                    startActivity(intent);

                });
                if (!getActivity().isFinishing()) {
                    customDialog.show();
                }
            }


        }
    }
}

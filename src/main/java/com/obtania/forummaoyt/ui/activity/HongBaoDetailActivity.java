/*
 * Shows one red envelope's details: sender, message, avatar, expiry and a status title, with a
 * list of who has claimed it. The envelope id, a group flag and a sent-or-received type are read
 * from the launching intent, and then initData requests the details by id. The reply fills the
 * header views, and the title and visibility rules combine the group flag, the type and the
 * claimed count. Claim records are shown through a nested BaseAdapter that formats each claim time
 * as month, day and clock time. The record button opens the red envelope list screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ReceiveHongbao;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.ImageLoaderUtil;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HongBaoDetailActivity extends ParentActivity {
    private TextView closeTv, recordTv, sendNameTv, descriptionTv, dateLineTv, titleTv;
    private ImageView picIv;
    private ListView hongbaoLv;

    private ArrayList<ReceiveHongbao> receiveHongbaoList;
    /**
     * Envelope id from the intent extra "id". It is sent as the id query parameter.
     */
    private String id;

    /**
     * Chooses the multi-recipient layout, which always shows the claim list and the expiry line.
     */
    private boolean isGroup;
    private int redenvelopeNum, receiveNum, ismySend;//总个数、已领取个数、我发送的还是我接收的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_hongbao);
        getIntentData();
        findViews();
        initViews();
        initData();
    }

    /**
     * 获取跳转过来的传递的数据
     */
    private void getIntentData() {
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        // Missing extras fall back to a single-recipient envelope and type 0. Any type other than
        // 1 is treated as a received envelope.
        isGroup = intent.getBooleanExtra("isGroup", false);
        ismySend = intent.getIntExtra("type", 0);
    }

    private void findViews() {
        closeTv = (TextView) findViewById(R.id.close_tv);
        recordTv = (TextView) findViewById(R.id.record_tv);
        picIv = (ImageView) findViewById(R.id.pic_iv);

        sendNameTv = (TextView) findViewById(R.id.name_tv);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        dateLineTv = (TextView) findViewById(R.id.date_line_tv);
        titleTv = (TextView) findViewById(R.id.list_title);

        hongbaoLv = (ListView) findViewById(R.id.hongbao_lv);

    }

    private void initViews() {
        closeTv.setOnClickListener((View view) -> {
            finish();
        });
        // Starts HongBaoActivity as a new screen without finishing this one.
        recordTv.setOnClickListener((View view) -> {
            Intent intent = new Intent(HongBaoDetailActivity.this, HongBaoActivity.class);
            startActivity(intent);
        });
    }

    private void initData() {
        // A fresh list is made on each call, so rows from an earlier request are not carried over.
        receiveHongbaoList = new ArrayList<ReceiveHongbao>();
        // The query carries the cached user's ec_uid, the cached EC_AUTH3 value and this
        // envelope's id.
        String url = UtilString.GET_SEND_REDENVELOPE_INFO + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&id=" + id;
        MyStringObjectRequest request = new MyStringObjectRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    int result = json.getInt("result");
                    if (1 == result) {
                        if (json.has("data")) {
                            JSONObject jsonData = json.getJSONObject("data");
                            // All header filling, the title logic and the claim list sit inside
                            // this check. A reply without "re" updates nothing and shows no error.
                            if (jsonData.has("re")) {
                                JSONObject jsonRe = jsonData.getJSONObject("re");
                                if (jsonRe.has("content")) {
                                    String content = jsonRe.getString("content");
                                    descriptionTv.setText(content);
                                }
                                if (jsonRe.has("sender_name")) {
                                    String sendName = jsonRe.getString("sender_name");
                                    sendNameTv.setText(sendName);
                                }
                                if (jsonRe.has("sender_avatar")) {
                                    // Uses the launcher icon when the avatar URL is empty, caches
                                    // in memory and rounds the corners with a 20 pixel radius. The
                                    // row adapter builds the same options.
                                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                                            .showImageForEmptyUri(R.mipmap.ic_launcher)
                                            .cacheInMemory(true)
                                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                                            .displayer(new RoundedBitmapDisplayer(20))
                                            .build();
                                    ImageLoaderUtil.getInstance().displayFromInternetCorner(jsonRe.getString("sender_avatar"), picIv, options);
                                }
                                // Missing counts keep the field default of 0. A single envelope
                                // without receive_num is then shown as still waiting.
                                if (jsonRe.has("red_envelope_num")) {
                                    redenvelopeNum = jsonRe.getInt("red_envelope_num");
                                }
                                if (jsonRe.has("receive_num")) {
                                    receiveNum = jsonRe.getInt("receive_num");
                                }
                                if (jsonRe.has("expiry_day")) {
                                    // Reading with get and toString accepts expiry_day whether the
                                    // server sends it as a number or as a string.
                                    String expiry_day = jsonRe.get("expiry_day").toString();
                                    if (!TextUtils.isEmpty(expiry_day)) {
                                        dateLineTv.setText("询盘红包已入账，剩余有效期" + expiry_day + "天");
                                    }
                                }
                                // Example: for a group envelope sent by me with receive_num 2 and
                                // red_envelope_num 5, the title shows 2/5 claimed plus the notice
                                // about return after 24 hours. The same data opened as received
                                // drops that notice.
                                if (isGroup) {//多人红包
                                    if (1 == ismySend) {//我发送的
                                        titleTv.setText("领取" + receiveNum + "/" + redenvelopeNum + "个，24小时未领取将退回");
                                    } else {
                                        titleTv.setText("领取" + receiveNum + "/" + redenvelopeNum + "个");
                                    }
                                    hongbaoLv.setVisibility(View.VISIBLE);
                                    dateLineTv.setVisibility(View.VISIBLE);

                                } else {//单人红包
                                    // A single envelope that nobody has claimed hides the claim
                                    // list. Once it is claimed, the list is shown, and the expiry
                                    // line is hidden for the sender but shown for the receiver.
                                    if (receiveNum == 0) {
                                        if (1 == ismySend) {//我发送
                                            titleTv.setText("询盘红包等待对方领取，24小时未领取将退回");
                                        } else {
                                            titleTv.setText("询盘红包等待对方领取");
                                        }
                                        hongbaoLv.setVisibility(View.GONE);

                                    } else {
                                        if (1 == ismySend) {//我发送
                                            titleTv.setText("领取了你的询盘红包");
                                            dateLineTv.setVisibility(View.GONE);
                                        } else {
                                            titleTv.setText("你领取了询盘红包");
                                            dateLineTv.setVisibility(View.VISIBLE);
                                        }
                                        hongbaoLv.setVisibility(View.VISIBLE);
                                    }
                                }
                                // The adapter is set only when "list" is present, so without it
                                // the list view keeps no adapter.
                                if (jsonData.has("list")) {
                                    JSONArray jsonArray = jsonData.getJSONArray("list");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        ReceiveHongbao receiveHongbao = JsonUtil.convertJsonToObj(jsonArray.getJSONObject(i), ReceiveHongbao.class);
                                        receiveHongbaoList.add(receiveHongbao);
                                    }
                                    hongbaoLv.setAdapter(new ReceiveHongBaoAdapter(receiveHongbaoList));
                                }
                            }
                        }
                    } else {
                        Toast.makeText(HongBaoDetailActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(HongBaoDetailActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
            }
        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Plain ListView adapter over the claim records. Rows reuse recycled views through a
     * ViewHolder stored as the view's tag.
     */
    private class ReceiveHongBaoAdapter extends BaseAdapter {
        private List<ReceiveHongbao> receiveHongbaoList;

        public ReceiveHongBaoAdapter(List<ReceiveHongbao> receiveHongbaoList) {
            this.receiveHongbaoList = receiveHongbaoList;
        }

        @Override
        public int getCount() {
            return receiveHongbaoList.size();
        }

        @Override
        public Object getItem(int position) {
            return receiveHongbaoList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder vHolder;
            View view;
            // A new row is inflated only when there is no view to recycle. Otherwise the tagged
            // holder skips the findViewById lookups.
            if (convertView == null) {
                vHolder = new ViewHolder();
                // Inflating with a null parent means the row layout's root layout parameters are
                // not applied from a parent.
                view = LayoutInflater.from(HongBaoDetailActivity.this).inflate(R.layout.item_receive_hongbao, null);

                vHolder.pic = (SimpleDraweeView) view.findViewById(R.id.pic_iv);
                vHolder.name = (TextView) view.findViewById(R.id.name_tv);
                vHolder.time = (TextView) view.findViewById(R.id.receive_time_tv);
                view.setTag(vHolder);
            } else {
                view = convertView;
                vHolder = (ViewHolder) view.getTag();
            }

            ReceiveHongbao receiveHongbao = receiveHongbaoList.get(position);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.ic_launcher)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .build();
            ImageLoaderUtil.getInstance().displayFromInternetCorner(receiveHongbao.getReceive_avatar(), vHolder.pic, options);
            vHolder.name.setText(receiveHongbao.getReceive_name());
            // Example: a time formatted as yyyy-MM-dd HH:mm:ss is split at the space into date and
            // clock. The date's second and third hyphen parts give the month and day, so the row
            // reads as the month, then the day, then the full clock time.
            String timeStr = HelperDate.timeStamp2Date(receiveHongbao.getReceive_time(), "yyyy-MM-dd HH:mm:ss");
            String time = timeStr.split(" ")[1];
            String month = timeStr.split(" ")[0].split("-")[1];
            String day = timeStr.split(" ")[0].split("-")[2];
            vHolder.time.setText(month + "月" + day + "日 " + time);
            return view;
        }

        class ViewHolder {
            SimpleDraweeView pic;
            TextView name, time;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position is used as the id.
            return position;
        }
    }
}

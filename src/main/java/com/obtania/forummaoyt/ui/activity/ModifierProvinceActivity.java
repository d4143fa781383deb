/*
 * Lets the user set their area, either by tapping the detected city shown at the top or by
 * choosing a province and then a city in ModifierCityActivity. initData fetches the province tree
 * from the server, saves the raw array in SharedPreferences and parses it through praseJson into
 * provinceList, which ProvinceAdapter displays. On a server error, bad JSON or a network failure,
 * the last saved array is parsed instead. A successful save of the detected city, or RESULT_OK
 * coming back from the city screen, makes this screen return RESULT_OK and finish.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.City;
import com.obtania.forummaoyt.bean.Province;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifierProvinceActivity extends ParentActivity {

    /**
     * Filled only by praseJson, which appends and never clears it. Each response path calls
     * praseJson at most once, and the adapter and the item click listener index into this list by
     * position.
     */
    private List<Province> provinceList;

    private ListView provinceLv;
    private Dialog dialog;
    private ImageView backIv;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    private LinearLayout localLayout;
    private TextView localTv;
    /**
     * Detected city name from the "localcity" extra. It is forwarded to the city screen under the
     * key "localCity".
     */
    private String localcity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifier_province);
        findViews();
        // initGetIntent must run before initViews, which displays localcity or the failure text.
        initGetIntent();
        initViews();
        initData();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        localTv = (TextView) findViewById(R.id.local_city);
        provinceLv = (ListView) findViewById(R.id.province_lv);
        localLayout = (LinearLayout) findViewById(R.id.local_layout);
    }

    private void initGetIntent() {
        localcity = getIntent().getStringExtra("localcity");
    }

    private void initViews() {
        if (!TextUtils.isEmpty(localcity)) {
            localTv.setText(localcity);
        } else {
            localTv.setText("获取失败");
        }

        backIv.setOnClickListener(v -> {
            finish();
        });
        // Passes the tapped province's city list to the next screen. Request code 1 is what
        // onActivityResult checks.
        provinceLv.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(ModifierProvinceActivity.this,
                    ModifierCityActivity.class);
            intent.putExtra("localCity", localcity);
            intent.putExtra("citylist", (Serializable) provinceList.get(position)
                    .getCityList());
            startActivityForResult(intent, 1);
        });
        // Tapping the detected city saves it directly on the server. An empty name shows a toast
        // and sends nothing.
        localLayout.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(localcity)) {
                dialog = managerLodingDialog
                        .createLoadingDialog(ModifierProvinceActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                getCityInfo(localcity);
            } else {
                managerToast.getCustomToast("无法获取当前位置").show();
            }

        });
        // Assigned after the listeners are registered but still within onCreate, so they are set
        // before any click handler can use them.
        managerLodingDialog = ManagerLodingDialog.getInstance();
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(this);
    }

    private void initData() {
        provinceList = new ArrayList<Province>();
        // The URL carries the cached user's ec_uid and auth token, so a User must already be
        // cached under "USER".
        String provinceUrl = "https://api.forum.example/index.php?r=userProfile/GetAreaList&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER"))
                        .getEc_uid()
                + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3");
        MyStringObjectRequest provinceRequest = new MyStringObjectRequest(
                provinceUrl, response -> {
                    JSONObject data;
                    try {
                        data = new JSONObject(response);

                        // getInt throws JSONException when "result" is missing or not numeric,
                        // which sends control to the catch block and its cached-list fallback.
                        int code = data.getInt("result");
                        if (1 == code) {
                            // A success reply without "data" neither saves nor shows anything, and
                            // the list stays without an adapter.
                            if (data.has("data")) {
                                JSONArray jsonArray = data.getJSONArray("data");
                                // cache the list so it can be shown when the request fails
                                SharePreferencesUtil.getInstance()
                                        .savaKeyValue("provincelist",
                                                jsonArray.toString());
                                praseJson(jsonArray.toString());
                            }
                        } else {
                            managerToast.getCustomToast(data.getString("msg")).show();
                            // The fallback runs only when a non-empty copy was saved earlier;
                            // otherwise the list view stays empty.
                            if (!TextUtils.isEmpty(SharePreferencesUtil
                                    .getInstance().getStringValue(
                                            "provincelist")))
                                praseJson(SharePreferencesUtil.getInstance()
                                        .getStringValue("provincelist"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        managerToast.getCustomToast("获取失败").show();
                        if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance()
                                .getStringValue("provincelist")))
                            praseJson(SharePreferencesUtil.getInstance()
                                    .getStringValue("provincelist"));
                    }
                }, error -> {
                    managerToast.getCustomToast("网络不通").show();
                    if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance()
                            .getStringValue("provincelist")))
                        praseJson(SharePreferencesUtil.getInstance()
                                .getStringValue("provincelist"));
                });
        HelperVolley.getInstance().getRequestQueue().add(provinceRequest);
    }

    /**
     * Sends the detected city name, URL-encoded, to the server as the user's new area.
     */
    private void getCityInfo(String citename) {
        String url = "https://api.forum.example/index.php?r=userProfile/GetCityInfoByApp&ec_uid="
                + ((User) LocalApplication.cache.getAsObject("USER"))
                        .getEc_uid()
                + "&ec_auth3="
                + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&city=" + URLEncoder.encode(citename);
        MyStringObjectRequest request = new MyStringObjectRequest(
                url, response -> {
                    JSONObject data;
                    try {
                        // Dismissed first inside the try so the dialog closes even when the reply
                        // fails to parse.
                        dialog.dismiss();
                        data = new JSONObject(response);

                        int code = data.getInt("result");
                        if (1 == code) {
                            // RESULT_OK is set before finish so the previous screen learns that
                            // the area changed.
                            setResult(RESULT_OK);
                            finish();
                            managerToast.getCustomToast("保存成功").show();
                        } else {
                            managerToast.getCustomToast(data.getString("msg")).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    dialog.dismiss();
                    managerToast.getCustomToast("网络错误").show();
                });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Converts a JSON array of province objects into Province beans. Each of code, name, level and
     * pcode is copied only when present, and a nested "list" becomes City objects through
     * JsonUtil. A province without "list" never has setCityList called on it.
     */
    private void praseJson(String jsonStr) {
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject js = jsonArray.getJSONObject(i);
                Province province = new Province();
                if (js.has("code")) {
                    province.setCode(js.getString("code"));
                }
                if (js.has("name")) {
                    province.setName(js.getString("name"));
                }
                if (js.has("level")) {
                    province.setLevel(js.getString("level"));
                }
                if (js.has("pcode")) {
                    province.setPcode(js.getString("pcode"));
                }
                if (js.has("list")) {
                    ArrayList<City> cityList = new ArrayList<City>();
                    JSONArray cityarray = js.getJSONArray("list");
                    for (int c = 0; c < cityarray.length(); c++) {
                        JSONObject js1 = cityarray.getJSONObject(c);
                        cityList.add(JsonUtil.convertJsonToObj(js1, City.class));
                    }
                    province.setCityList(cityList);

                }
                provinceList.add(province);
            }

            // The adapter is attached only after the whole array parses. A JSONException partway
            // through leaves the earlier provinces in provinceList but shows none of them.
            provinceLv.setAdapter(new ProvinceAdapter());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads provinceList directly rather than a copy, so getCount reports the list's size at the
     * moment the ListView asks.
     */
    private class ProvinceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return provinceList.size();
        }

        @Override
        public Object getItem(int position) {
            return provinceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id; provinces have no separate numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // Inflates a row only when there is no recycled view and stores its TextView in a
            // ViewHolder tag, so reused rows skip findViewById.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(ModifierProvinceActivity.this)
                        .inflate(R.layout.item_province_lv, null);
                holder.province = (TextView) view.findViewById(R.id.province);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Province province = provinceList.get(position);
            holder.province.setText(province.getName());
            return view;
        }

        class ViewHolder {

            TextView province;
        }

    }

    /**
     * Request code 1 comes from a province tap. When the city screen returns RESULT_OK, this
     * screen passes it on and closes, so both screens close after a city is chosen; a cancel
     * leaves this list open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

}

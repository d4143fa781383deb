/*
 * Lets the user pick a city from a list passed in by the caller, or use the located city, and
 * saves the choice to the server through Volley. The intent supplies localCity and a serializable
 * citylist. Picking a row sends that City's pcode and code joined by a slash, while tapping the
 * located-city row sends the city name for the server to look up. Both requests authenticate with
 * the cached USER's ec_uid and the cached EC_AUTH3. They finish with RESULT_OK when the JSON reply
 * has result 1 and otherwise toast its msg.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.City;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *修改城市界面
 */
public class ModifierCityActivity extends ParentActivity {

    private ImageView backIv;
    private TextView localTv;//定位城市
    private List<City> cityList;
    private ListView cityLv;
    private String localCity;//当前定位城市
    /**
     * Shared by both save paths. Each request's callbacks dismiss whatever dialog this field holds
     * when they run.
     */
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;
    private ManagerToast managerToast;
    private LinearLayout localLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifier_city);

        // Views are looked up and the intent is read before initViews, because initViews fills the
        // views from localCity and cityList.
        findViews();
        initGetIntent();
        initViews();
    }

    private void findViews(){
        backIv = (ImageView) findViewById(R.id.back);
        localTv = (TextView) findViewById(R.id.local_city);
        cityLv = (ListView) findViewById(R.id.city_lv);
        localLayout = (LinearLayout) findViewById(R.id.local_layout);
    }

    /**
     * 获取城市列表数据
     */
    private void initGetIntent() {
        Intent intent = getIntent();
        localCity = intent.getStringExtra("localCity");
        // Null when the caller passes no list, in which case initViews attaches no adapter.
        cityList = (ArrayList<City>) intent.getSerializableExtra("citylist");
    }

    /**
     * 初始化各控件
     */
    private void initViews() {
        // An empty or missing located city shows a failure label. Tapping the located-city row
        // then only shows a toast instead of saving.
        if (!TextUtils.isEmpty(localCity)){
            localTv.setText(localCity);
        }
        else {
            localTv.setText("获取失败");
        }

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //省市列表点击保存地区
        cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position indexes cityList directly, as the adapter's rows do.
                String code = cityList.get(position).getCode();
                String pcode = cityList.get(position).getPcode();

                dialog = managerLodingDialog.createLoadingDialog(ModifierCityActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                // Example: a City with pcode P and code C sends city=P/C.
                String url = "https://api.forum.example/index.php?r=userProfile/setUserCity" + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                        + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&city=" + pcode + "/" + code;

                MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, s -> {
                    dialog.dismiss();
                    try {
                        JSONObject obj = new JSONObject(s);
                        // Only result 1 counts as saved. Any other value shows the server's msg
                        // and keeps the screen open. A reply that is not JSON, or lacks these
                        // keys, is only printed, with no toast.
                        if (1 == obj.getInt("result")) {
                            managerToast.getCustomToast("保存成功").show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            managerToast.getCustomToast(obj.getString("msg")).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, volleyError -> {
                    // A network error closes the dialog and shows a toast, and the screen stays
                    // open.
                    dialog.dismiss();
                    managerToast.getCustomToast("网络不通").show();

                });
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);

            }
        });

        // The adapter reads cityList without a null check, so it is attached only when the list
        // exists.
        if (cityList != null) {
            cityLv.setAdapter(new CityAdapter());
        }
        // These managers are assigned after the listeners above are set. That works because the
        // listeners only run after onCreate returns.
        managerLodingDialog = ManagerLodingDialog.getInstance();
        managerToast = ManagerToast.getInstance();
        managerToast.initToastManager(ModifierCityActivity.this);

        localLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(localCity)){
                    dialog = managerLodingDialog.createLoadingDialog(ModifierCityActivity.this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    //根据位置获取编码,再保存
                    getCityInfo(localCity);

                }
                else {
                    managerToast.getCustomToast("无法获取当前位置").show();
                }
            }
        });
    }

    /**
     * 根据位置获取编码,再保存
     * @param locatCity 当前定位城市
     */
    private void getCityInfo(String locatCity){
        // The one-argument URLEncoder.encode uses the platform default charset.
        String url = "https://api.forum.example/index.php?r=userProfile/GetCityInfoByApp" + "&ec_uid=" + ((User) LocalApplication.cache
                .getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache
                .getAsString("EC_AUTH3") + "&city=" + URLEncoder.encode(locatCity);

        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, s -> {
           try {
               dialog.dismiss();
               JSONObject obj = new JSONObject(s);
               // Same contract as the list path: result 1 sets RESULT_OK and finishes, and the
               // success toast is shown after finish is called.
               if (1 == obj.getInt("result")) {
                   setResult(RESULT_OK);
                   finish();
                   managerToast.getCustomToast("保存成功").show();
               }else {
                   managerToast.getCustomToast(obj.getString("msg")).show();
               }
           }catch (JSONException e){
               e.printStackTrace();
           }

        }, volleyError -> {
            dialog.dismiss();
            managerToast.getCustomToast("网络错误").show();
        });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    private class CityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int position) {
            return cityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused through convertView, with a ViewHolder stored in the tag so the
            // child lookups run once per inflated row.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ModifierCityActivity.this).inflate(R.layout.item_province_lv, null);
                holder.province = (TextView) convertView.findViewById(R.id.province);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            City city = cityList.get(position);
            // The arrow from item_province_lv is always hidden in this list.
            holder.arrow.setVisibility(View.GONE);
            holder.province.setText(city.getName());
            return convertView;
        }

        class ViewHolder {
            TextView province;
            ImageView arrow;
        }
    }
}

/*
 * Lets the user decline a purchase intention by ticking preset reasons and optionally typing their
 * own, then sends the refusal to one of two server endpoints. The caller passes the intention id,
 * the reason list, the uid and an endpoint flag as Intent extras, which initData reads. Tick state
 * lives in Mitem objects in dataList: Myadpter draws them, and both send methods read them back to
 * build one semicolon-terminated reason string. On success either endpoint shows a centered toast,
 * sets result code 2 and finishes. On failure it shows the server message or a network warning.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 拒绝意向,选择填写原因界面
 */
public class RefuseMsgActivity extends ParentActivity {
    private ImageView back;
    private ListView listView;
    private TextView ensure;
    private EditText editText;
    private String iid;
    private ArrayList<String> list;
    private ArrayList<Mitem> dataList;
    private Myadpter myadpter;
    private RequestQueue requestQueue;
    private Dialog pd;
    private String uid;
    private boolean isUseUcData;
    private LinearLayout liner1;//最外层布局


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuse_msg);
        // Views are bound first, then listeners attached, then data loaded. The item click
        // listener only fires after initData has filled dataList and myadpter.
        initViews();
        addListener();
        initData();
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.back_iv);
        ensure = (TextView) findViewById(R.id.ensure);
        editText = (EditText) findViewById(R.id.edittext);
        listView = (ListView) findViewById(R.id.listView);
        liner1 = (LinearLayout) findViewById(R.id.liner1);

    }

    private void addListener() {
        // Tapping the outer layout moves focus off the EditText and hides the soft keyboard.
        // Returning false leaves the touch unconsumed, so it still reaches other handlers.
        liner1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                liner1.setFocusable(true);
                liner1.setFocusableInTouchMode(true);
                liner1.requestFocus();
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(liner1.getWindowToken(), 0);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips the stored tick for that row and notifies the adapter, which
                // redraws every CheckBox from dataList. The model, not the CheckBox, holds the
                // choice.
                if (dataList.get(position).ischeck()) {
                    dataList.get(position).setIscheck(false);
                } else {
                    dataList.get(position).setIscheck(true);
                }
                myadpter.notifyDataSetChanged();
                // Focus is moved away and the keyboard hidden here too, so picking a reason closes
                // any open text input.
                liner1.setFocusable(true);
                liner1.setFocusableInTouchMode(true);
                liner1.requestFocus();
                // 隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(liner1.getWindowToken(), 0);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag read from the Intent picks either the UC endpoint with its signed URL
                // or the token-based endpoint.
                if(isUseUcData){
                    refuseEnquiryByUC();
                }else {
                    refuseEnquiry();
                }
            }
        });
    }

    private void initData() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // A tap outside the loading dialog dismisses it, while the request keeps running and its
        // callbacks still call dismiss.
        pd = ParentActivity.createLoadingDialog(this,"");
        pd.setCanceledOnTouchOutside(true);
        Intent intent = getIntent();
        iid = intent.getStringExtra("iid");
        // msgList may be absent or empty. dataList is then empty and the list shows no rows,
        // though typed text can still be sent.
        list = (ArrayList<String>) intent.getSerializableExtra("msgList");
        uid = intent.getStringExtra("uid");
        isUseUcData = intent.getBooleanExtra("isUseUcData", false);
        dataList = new ArrayList<>();
        if (null != list && list.size() > 0) {
            for (String string : list) {
                dataList.add(new Mitem(string, false));
            }
        }
        myadpter = new Myadpter();
        listView.setAdapter(myadpter);
        // The height is fixed after the adapter is attached, because the measuring helper returns
        // early without one.
        setListViewHeightBasedOnChildren(listView);

    }

    /**
     * 拒绝采购意向,非UC数据
     */
    private void refuseEnquiry() {
        pd.show();
        String url;
        // Reasons are joined in list order, each followed by a semicolon, with the typed text
        // last. Ticking A and B and typing C gives A;B;C;, and nothing at all gives an empty
        // string.
        String reasons = "";
        for (Mitem item : dataList) {
            if (item.ischeck()) {
                reasons = reasons + item.getString() + ";";
            }
        }
        String editString = editText.getText().toString();
        if (!TextUtils.isEmpty(editString)) {
            reasons = reasons + editString + ";";
        }
        try {
            // The msg value is URL-encoded as UTF-8, and type=2 plus the user token from the cache
            // complete the query.
            url = StringUtil.SET_XUNPAN_TAG_URL
                    + "&token="
                    + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN)
                    + "&iid=" + iid
                    + "&type=2&msg="
                    + URLEncoder.encode(reasons, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            url = null;
        }
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        try {
                            // This endpoint reports success as result 0, and failures carry their
                            // text in message. A missing result key throws and is only logged,
                            // leaving the dialog dismissed and the screen open.
                            if (response.getInt("result") == 0) {
                                /** 拒绝了意向 */
                                Toast mToast = Toast.makeText(RefuseMsgActivity.this,
                                        "你已拒绝该条采购意向!", Toast.LENGTH_SHORT);
                                mToast.setGravity(Gravity.CENTER, 0, 0);
                                mToast.show();
                                // Result code 2 tells the launching screen that the refusal went
                                // through.
                                setResult(2, new Intent());
                                finish();
                            } else {
                                Toast toast = Toast.makeText(RefuseMsgActivity.this,
                                       response.optString("message"), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        Toast toast = Toast.makeText(RefuseMsgActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                });
        // Caching is off so every refusal reaches the server. The shared tag lets pending refusal
        // requests be cancelled together through the Volley queue.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setTag("yixiangsettag");
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * 拒绝采购意向，UC数据
     */
    private void refuseEnquiryByUC(){
        pd.show();
        StringBuilder stringBuilder = new StringBuilder(UtilString.BUSINESS_RECEIVE_REFUSE_YXW_UC)
                .append("?uid=").append(uid)
                .append("&id=").append(iid);
        // The token is the MD5 of iid, uid, the millisecond timestamp and a fixed suffix,
        // concatenated in that order. The same time string is also sent as its own parameter.
        String time = String.valueOf(System.currentTimeMillis());
        String token = StringUtil.md5(iid + uid + time + "receiveorrefusebusinessYOUR_SECRET_KEY");
        stringBuilder.append("&time=").append(time)
                .append("&token=").append(token)
                .append("&action_type=refuse");

        // Reason text is built exactly as in refuseEnquiry: ticked rows in order, then the typed
        // text, each ending in a semicolon.
        String reasons = "";
        for (Mitem item : dataList) {
            if (item.ischeck()) {
                reasons = reasons + item.getString() + ";";
            }
        }
        String editString = editText.getText().toString();
        if (!TextUtils.isEmpty(editString)) {
            reasons = reasons + editString + ";";
        }
        try {
            stringBuilder.append("&msg=").append(URLEncoder.encode(reasons, "utf-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
                stringBuilder.toString(), null,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.dismiss();
                        try {
                            // The UC endpoint signals success with code 0 and puts error text in
                            // msg. optInt returns 0 for a missing code, so a reply without that
                            // key counts as success.
                            if(response.optInt("code") == 0){
                                /** 拒绝了意向 */
                                Toast mToast = Toast.makeText(RefuseMsgActivity.this, "你已拒绝该条采购意向!", Toast.LENGTH_SHORT);
                                mToast.setGravity(Gravity.CENTER, 0, 0);
                                mToast.show();
                                setResult(2, new Intent());
                                finish();
                            } else {
                                Toast toast = Toast.makeText(RefuseMsgActivity.this,
                                        response.optString("msg"), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        Toast toast = Toast.makeText(RefuseMsgActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
        );
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setTag("yixiangsettag");
        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Treats any gap between the decor view's height and the bottom of the visible frame as the
     * soft keyboard being up. With a 1920px decor and a frame ending at 1100, the gap is 820 and
     * it returns true.
     */
    private boolean isSoftShowing() {
        // 获取当前屏幕的高度
        int screenHeight = getWindow().getDecorView().getHeight();
        // 获取当前窗口可视化的大小
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int sensorHeight = screenHeight - rect.bottom;
        if (sensorHeight != 0) {
            // 软件盘弹起
            return true;
        }
        return false;
    }

    /**
     * dp转换为px
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result rounds to the nearest pixel. 10dp at density
        // 1.75 gives 17.5 + 0.5 = 18, while at 2.625 it gives 26.25 + 0.5 = 26.75, stored as 26.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Sizes the ListView to show every row at once, so it does not scroll on its own inside the
     * layout.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        float pading = 20;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Rows are measured at most as wide as the screen less 20dp of padding, so wrapped text
        // reports its true height. The height spec of 0 means UNSPECIFIED.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                screenWidth - dip2px(this, pading),
                View.MeasureSpec.AT_MOST);

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // len是Adapter中的条目个数


            View listItem = listAdapter.getView(i, null, listView); // 获取子项的真实高度
            listItem.measure(widthMeasureSpec, 0);
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three 50px rows with a 2px divider give 150
        // + 2 × 2 = 154px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }


    /**
     * One preset reason and whether the user has ticked it. The list stores these so ticks survive
     * row recycling.
     */
    class Mitem {
        String string;
        boolean ischeck;

        public Mitem(String string, boolean ischeck) {
            this.string = string;
            this.ischeck = ischeck;
        }

        public String getString() {
            return string;
        }

        public void setString(String string) {
            this.string = string;
        }

        public boolean ischeck() {
            return ischeck;
        }

        public void setIscheck(boolean ischeck) {
            this.ischeck = ischeck;
        }
    }

    class Myadpter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row and its holder only when no recycled view is given. Recycled views
            // already carry their holder as a tag.
            if (convertView == null) {
                convertView = View.inflate(RefuseMsgActivity.this, R.layout.refuslist_items, null);
                Myhodler holder = new Myhodler();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.rdio1);
                holder.textView = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(holder);
            }
            Myhodler holder = null;
            holder = (Myhodler) convertView.getTag();

            // Both text and tick are rebound every time, because a recycled row may still show
            // another position's values.
            holder.textView.setText(dataList.get(position).getString());

            holder.checkBox.setChecked(dataList.get(position).ischeck());
            return convertView;
        }

        class Myhodler {
            CheckBox checkBox;
            TextView textView;
        }
    }
}

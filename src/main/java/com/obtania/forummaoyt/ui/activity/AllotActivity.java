/*
 * Lets the user pick one staff member from a JSON list passed in as an extra, then either hands
 * that choice straight back to the caller or posts an allocation request to the server. onCreate
 * reads the extras and preselects the row whose username matches the "current" extra. The states
 * map records the chosen row and is read by both the click handler and the adapter, while uid and
 * name carry the chosen person into the result intent or the request URL. Result code 1 means the
 * sheet was dismissed, 0 that a person was chosen or allocated.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 询盘分配，采购意向分配
 *
 */
public class AllotActivity extends ParentActivity {

    /**
     * Toast texts: WARN00 when nobody is selected, WARN01 after a successful inquiry allocation,
     * WARN03 when the request fails at the network level.
     */
    private static String WARN00="请选择分配人员！";
    private static String WARN01="询盘分配成功";
    private static String WARN02="分配失败";
    private static String WARN03="亲，网络不给力，分配失败！";

    private ListView allotstaffeslistview;

    private RequestQueue requestQueue;
    /**
     * iid identifies the inquiry or purchase intent being allocated and goes into the request URL;
     * uid and name hold the selected person and stay null until a row is preselected or tapped.
     */
    private String iid, uid, name;
    private String currentPerson;

    private Button submitbutton;
    private JSONArray userlist;
    private TextView title;
    /**
     * 1 selects the inquiry wording for the title and success toast; any other value, including
     * the default 0 when the extra is absent, selects the purchase-intent wording.
     */
    private int lable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before super.onCreate and setContentView add
        // content, because window features cannot be requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allot);

        // Stretches the window to full width and pins it to the bottom of the screen. Touches
        // outside it do not close it, so only cancel, Back or a selection ends the screen.
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(wl);
        setFinishOnTouchOutside(false);

        //标题栏
        title = (TextView) findViewById(R.id.allot_title);
        //取消按钮
        Button canclebutton = (Button) findViewById(R.id.canclebutton);
        canclebutton.setOnClickListener(v -> {
            // Result 1 tells the caller nothing was chosen.
            setResult(1);
            finish();
        });

        Intent intent = getIntent();
        //区分的标志
        lable = intent.getIntExtra("lable", 0);
        if(lable == 1){
            title.setText("询盘分配");
        }
        else{
            title.setText("采购意向分配");
        }
        //在跟谁聊天
        currentPerson = intent.getStringExtra("current");

        //获取分配的用户信息
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                try {
                    userlist = new JSONArray(bundle.getString("USERLIST"));
                    //预先选中当前人员
                    if(!TextUtils.isEmpty(currentPerson)){
                        // Stops at the first username equal to currentPerson, marks that index
                        // true in states and copies its uid and username; with no match nothing is
                        // preselected.
                        for(int i = 0 ; i<userlist.length(); i++){
                            if(userlist.getJSONObject(i).getString("username").equals(currentPerson)) {
                                states.put(String.valueOf(i), true);
                                uid = userlist.getJSONObject(i).getString("uid");
                                name = userlist.getJSONObject(i).getString("username");
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //获取询盘id和采购意向id
            if (intent.getStringExtra("IID") != null) {
                iid = intent.getStringExtra("IID");
            }
        }

        //分配人员LISTVIEW
        adapter=new AllotBaseAdapter(userlist);
        allotstaffeslistview=(ListView)findViewById(R.id.allotstaffeslistview);
        allotstaffeslistview.setAdapter(adapter);
        allotstaffeslistview.setOnItemClickListener((parent, view, position, id) -> {
            // Unboxing assumes getView already stored an entry for this position, which it does
            // for every row it draws. Tapping the chosen row deselects it and clears uid, so the
            // check below shows WARN00 instead of returning.
            if(states.get(String.valueOf(position))){
                //取消
                states.put(String.valueOf(position), false);
                uid = null;
            }else{
                //选择方式：只允许选中一个，把其他的都清空了
                try {
                    JSONObject tempObject=userlist.getJSONObject(position);
                    uid=tempObject.getString("uid");
                    name=tempObject.getString("username");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every stored flag is cleared before this one is set, keeping at most one true
                // entry. Example: with row 0 preselected, tapping row 2 sets "0" to false and "2"
                // to true, and uid and name take row 2's values.
                for(String key : states.keySet()){
                    states.put(key, false);
                }
                states.put(String.valueOf(position), true);
            }
            //更新界面
            adapter.notifyDataSetChanged();

            //没有选中人员时uid是空的（打开时没有预选，或取消了选中），所以在改变state的时候判断一下，或者用场景来判断uid是否为空
            if(uid==null||"".equals(uid)||"null".equals(uid)) {
                Toast.makeText(AllotActivity.this,WARN00,Toast.LENGTH_SHORT).show();
            }else {
                Intent iroom =new Intent();
                iroom.putExtra("NAME",name);
                iroom.putExtra("UID",uid);
                setResult(0,iroom);
                finish();
            }
        });

        //提交询盘分配请求
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        submitbutton=(Button)findViewById(R.id.submitbutton);
        submitbutton.setOnClickListener(view -> {
            if(uid==null||"".equals(uid)||"null".equals(uid)) {
                Toast.makeText(AllotActivity.this,WARN00,Toast.LENGTH_SHORT).show();
            }else {
            // Appends the cached user token, iid and uid to StringUtil.DELIVERURL; the check above
            // ensures uid is set before sending.
            MyJsonObjectRequest request = new MyJsonObjectRequest(StringUtil.DELIVERURL+"&"+
                    "token="+ LocalApplication.cache.getAsString(USERTOKEN)+"&iid="+iid+"&uid="+uid,
                    null, jsonObject -> {
                        if (jsonObject.has("result")) {
                            try {
                                // Comparing the toString form lets both a numeric 0 and the string
                                // "0" count as success; the caller then gets result 0 with only
                                // NAME, unlike the tap path, which also passes UID.
                                if ("0".equals(jsonObject.get("result").toString())) {
                                    if(1==lable){
                                        //询盘分配成功
                                        Toast.makeText(AllotActivity.this,WARN01,Toast.LENGTH_SHORT).show();
                                    }else{
                                        String warn = "采购意向分配成功";
                                        Toast.makeText(AllotActivity.this,warn,Toast.LENGTH_SHORT).show();
                                    }
                                    Intent iroom =new Intent();
                                    iroom.putExtra("NAME",name);
                                    setResult(0,iroom);
                                    finish();

                                } else if(jsonObject.has("message") && !TextUtils.isEmpty(jsonObject.getString("message"))) {
                                    Toast.makeText(AllotActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, volleyError -> {
                Toast.makeText(AllotActivity.this, WARN03, Toast.LENGTH_SHORT).show();
            });
            requestQueue.add(request);
            // This tag is what onPause and onStop cancel by; it is set on the main thread right
            // after add, before either lifecycle callback can run.
            request.setTag("Allot");
        }});
    }

    /**
     * Cancels a pending allocation request so its toast and finish do not run once the screen is
     * stopped; onPause does the same.
     */
    @Override
    public void onStop(){
        super.onStop();
        //取消网络请求
        requestQueue.cancelAll("Allot");
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onResume report this screen's visibility to the JPush SDK as a pair.
        JPushInterface.onPause(AllotActivity.this);
        requestQueue.cancelAll("Allot");
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(AllotActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets result 1, like the cancel button, before finishing; the key event is still
        // passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //用来记录listview中每个item的选中状态
    HashMap<String,Boolean> states=new HashMap<String, Boolean>();

    //分配人员的listview选项适配器
    private AllotBaseAdapter adapter;
    /**
     * Shows each username from the JSON array, with a check icon and green text on the row marked
     * true in states.
     */
    private class AllotBaseAdapter extends BaseAdapter{

        private LayoutInflater inflater;
        private JSONArray list;

        public AllotBaseAdapter(JSONArray jsonArray){
            this.list=jsonArray;
            inflater=getLayoutInflater();
        }

        @Override
        public int getCount() {
            return list.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                return list.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled through a ViewHolder stored in the view tag, so findViewById runs
            // only when a new row is inflated.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.enquiry_tag_item, null);
                viewHolder=new ViewHolder();
                viewHolder.name=(TextView)convertView.findViewById(R.id.qnquiry_tag_item_name);
                viewHolder.tagIcon=(ImageView)convertView.findViewById(R.id.select_status_status);
                viewHolder.itemlinearlayout = (LinearLayout)convertView.findViewById(R.id.totalitemlinearlayout);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)convertView.getTag();
            }

            //判断当前item是否被点击
            boolean selectStatus = false;   //默认为false，没有选中
            // A missing entry is stored as false here, which is what lets the click handler unbox
            // states for any row already drawn.
            if(states.get(String.valueOf(position))!=null && states.get(String.valueOf(position))){
                selectStatus = true;
            }else {
                states.put(String.valueOf(position), false);
            }
            
            try {
            // Reads userlist rather than list; both refer to the array handed to the constructor
            // in onCreate.
            JSONObject oo = userlist.getJSONObject(position);
                    viewHolder.name.setText(oo.get("username").toString());

            if (selectStatus) {
                viewHolder.tagIcon.setVisibility(View.VISIBLE);
                viewHolder.name.setTextColor(getResources().getColor(R.color.chartgreencolor));
            } else {
                viewHolder.tagIcon.setVisibility(View.GONE);
                viewHolder.name.setTextColor(getResources().getColor(R.color.dialgtextblack));
            }
            }catch (JSONException e){
            e.printStackTrace();
        }

            return convertView;
        }
    }

    private class ViewHolder{
        TextView name;
        ImageView tagIcon;
        LinearLayout itemlinearlayout;
    }
}

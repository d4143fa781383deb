/*
 * Shows a list of friend groups fetched from the server, lets the user pick one and optionally
 * type a remark, then sends a request to a URL supplied by the caller with the chosen group id
 * appended. onCreate seeds the selection, initview wires the views and the send button, and
 * initdata creates the adapter and queues the group-list request whose response fills the list.
 * The highlighted row index p and the group id gid are shared by the list click handler, the
 * adapter and the send handler. A tap on a row updates both values before the user presses send.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.FenzuBean;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XuanzuActivity extends ParentActivity {
    MyStringObjectRequest xuanzu;
    Intent intent;
    /**
     * Index of the highlighted row; the adapter compares each position against it.
     */
    int p = 0;
    ArrayList<FenzuBean> list;
    Myadapter adapter;
    ListView listView;
    private TextView title;
    ImageView back;
    TextView send;
    String tag;
    /**
     * Shared by the response callbacks, each of which overwrites it with the latest parsed
     * message.
     */
    ResponseMeg responseMeg;
    MyStringObjectRequest gstringRequestfs;
    public static final String TAG_FSRES = "forrequestfenzuname";
    MyStringObjectRequest fasongyanzhen;
    public static final String TAG_XUANZU = "forrequestxuahnzu";

    /**
     * Group id placed in outgoing requests; it starts equal to the "pos" extra and changes to the
     * tapped group's id on each row click.
     */
    int gid = 0;
    String touid;
    String note;
    private LinearLayout remarkLayout;
    private EditText remarkEt;
    private String nickname="";
    private String url="";
    private String isaddfriend="";
    private String fUserName="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xuanzu);
        // The same "pos" integer seeds both the highlighted row and gid, so until a row is tapped
        // the request carries that value as the group id.
        gid = p = getIntent().getIntExtra("pos", 0);

        initview();
        initdata();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley's cancelAll by tag stops pending requests from delivering callbacks to this
        // finished activity.
        if (gstringRequestfs != null) HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_FSRES);
        if (xuanzu != null) HelperVolley.getInstance().getRequestQueue().cancelAll(TAG_XUANZU);
    }

    private void initdata() {
        list = new ArrayList<>();
        adapter = new Myadapter();
        listView.setAdapter(adapter);
        gstringRequestfs = initStringRequestfenzu();
        gstringRequestfs.setTag(TAG_FSRES);
        // A 5000 ms timeout with 0 retries and backoff 1 means the group list is tried once only.
        gstringRequestfs.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1f));
        HelperVolley.getInstance().getRequestQueue().add(gstringRequestfs);

    }

    private MyStringObjectRequest initStringRequestfenzu() {
        // The URL carries the cached auth token and user id. The listener accepts result "1" and
        // rebuilds the list from "data"; any other result shows the server's msg. JSON errors are
        // only printed, so the list stays empty.
        return new MyStringObjectRequest("http://api.forum.example/index.php?r=userProfile/GetFriendgroups&flag=1&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    responseMeg = new ResponseMeg();
                    responseMeg.setResult(jsonObject.getString("result"));
                    if (jsonObject.has("msg")) {
                        responseMeg.setMsg(jsonObject.getString("msg"));
                    }
                    if ("1".equals(responseMeg.getResult())) {
                        if (jsonObject.has("data")) {
                            // The adapter reads the field list directly, so assigning a new
                            // ArrayList here and then notifying is enough to show the fresh
                            // groups.
                            list = new ArrayList<>();
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                FenzuBean mFenzu = new FenzuBean();
                                JSONObject object = jsonArray.getJSONObject(i);
                                if (object.has("gid")) {
                                    // 分组的 gid 存放在 count 字段中
                                    mFenzu.setCount(object.getInt("gid"));
                                }
                                if (object.has("gname")) {
                                    mFenzu.setName(object.getString("gname"));
                                }
                                list.add(mFenzu);
                            }

                            // Runs only when "data" is present; a success without it leaves the
                            // previous list on screen.
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(XuanzuActivity.this, responseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }, error -> {
            Toast.makeText(XuanzuActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Backed by the outer list and p rather than its own copy, so any change to either needs
     * notifyDataSetChanged to appear.
     */
    class Myadapter extends BaseAdapter {
        private class ViewHolder {
            ImageView chose;
            TextView name;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            // Inflates and looks up child views only for new rows; recycled rows reuse the holder
            // stored in the view's tag.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(XuanzuActivity.this).inflate(R.layout.layout_xuanzu, null);
                mViewHolder.chose = (ImageView) convertView.findViewById(R.id.icon);
                mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(mViewHolder);
            }

            mViewHolder = (ViewHolder) convertView.getTag();
            mViewHolder.name.setText(list.get(position).getName());
            // For example, with p = 2 only row 2 shows the icon. The explicit GONE branch matters
            // because a recycled row may still have the icon visible from an earlier position.
            if (position == p) {
                mViewHolder.chose.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.chose.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private void initview() {
        remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
        remarkEt = (EditText) findViewById(R.id.remark_et);
        // Reads the extras "nickname", "title", "button", "url", "fUserName" and "isaddfriend"
        // that configure this screen.
        nickname = getIntent().getStringExtra("nickname");
        if(!TextUtils.isEmpty(nickname)){
            remarkEt.setText(nickname);
            // Places the cursor after the prefilled nickname so typing appends to it.
            remarkEt.setSelection(nickname.length());
        }else{
            remarkEt.setHint("请输入备注");
        }
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(view -> finish());
        send = (TextView) findViewById(R.id.send);
        title.setText(getIntent().getStringExtra("title"));
        send.setText(getIntent().getStringExtra("button"));
        url=getIntent().getStringExtra("url");
        fUserName=getIntent().getStringExtra("fUserName");
        isaddfriend=getIntent().getStringExtra("isaddfriend");
        // The remark field shows whenever isaddfriend is null, empty or anything other than "1",
        // and the send handler applies the same test.
        if(TextUtils.isEmpty(isaddfriend)||!isaddfriend.equals("1")){
            remarkLayout.setVisibility(View.VISIBLE);
        }else{
            remarkLayout.setVisibility(View.GONE);
        }
        send.setOnClickListener(view -> {
            String nickname = remarkEt.getText().toString();
            String requestUrl;
            // gid is appended straight after url with no separator, so the url extra must end
            // where the group id value belongs. For example, url "X?g=", gid 3 and remark "hi
            // there" give "X?g=3&note=hi+there", because URLEncoder turns spaces into '+'.
            if(TextUtils.isEmpty(isaddfriend)||!isaddfriend.equals("1")){
                String encodedNote;
                try {
                    encodedNote = URLEncoder.encode(nickname, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported on the JVM, so falling back to the raw text is not
                    // expected to happen.
                    encodedNote = nickname;
                }
                requestUrl = url+gid+"&note="+encodedNote;
            }else{
                requestUrl = url+gid;
            }
            MyStringObjectRequest stringObjectRequest = new MyStringObjectRequest(requestUrl, s -> {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getString throws when "result" is missing, which lands in the catch and
                    // shows the failure toast.
                    String result = jsonObject.getString("result");
                    if ("1".equals(result)) {
                        requestUrl.contains("dealaddfriends");
                    }
                    // The activity closes only when the response carries "msg"; without it the
                    // user stays on this screen.
                    if (jsonObject.has("msg")) {
                        ResponseMeg mResponseMeg = new ResponseMeg();
                        mResponseMeg.setMsg(jsonObject.getString("msg"));
                        Toast.makeText(XuanzuActivity.this, mResponseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(XuanzuActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }, volleyError -> {
                Toast.makeText(XuanzuActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
            });
            HelperVolley.getInstance().getRequestQueue().add(stringObjectRequest);
        });
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            p = position;
            // FenzuBean keeps the group id in count, so this copies the tapped group's id into gid
            // before the row highlight refreshes.
            gid = list.get(position).getCount();
            adapter.notifyDataSetChanged();
        });

    }

    /**
     * Appends "&gid=" and the id to the given url. On result "1" it sets result code 501 for tag
     * "newfs" or 502 for "newfs1" and then finishes. Other results show the msg, and network
     * errors are only logged.
     */
    private MyStringObjectRequest initStringRequestxuanzu(String url, int gid) {
        return new MyStringObjectRequest(url + "&gid=" + gid, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("msg")) {
                    responseMeg = new ResponseMeg();
                    responseMeg.setMsg(jsonObject.getString("msg"));
                }
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    if ("1".equals(result)) {//返回结果 true
                        if (tag.equals("newfs")) {
                            setResult(501, new Intent());
                            finish();
                        }
                        if (tag.equals("newfs1")) {
                            setResult(502, new Intent());
                            finish();
                        }

                    } else {
                        Toast.makeText(XuanzuActivity.this, responseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            UtilLog.e("网络错误");
        });
    }

    /**
     * 向目标uid发送好友验证请求
     */
    public MyStringObjectRequest initStringRequestApplyFriend() throws UnsupportedEncodingException {
        // Builds the add-friend request from the touid, note and gid fields, so these must be set
        // before the call. URLEncoder.encode is the source of the declared
        // UnsupportedEncodingException.
        String url = "http://api.forum.example/index.php?r=userProfile/AddFriends" +
                "&touid=" + touid +
                "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") +
                "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() +
                "&note=" + URLEncoder.encode(note, "utf-8") +
                "&gid=" + gid;
        return new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("msg")) {
                    responseMeg = new ResponseMeg();
                    responseMeg.setMsg(jsonObject.getString("msg"));
                }
                if (jsonObject.has("result")) {
                    String result = jsonObject.getString("result");
                    // On success it returns result code 101 to the caller, confirms with a toast
                    // and closes. Any other result shows the server's msg.
                    if ("1".equals(result)) {//返回结果 true
                        setResult(101, new Intent());
                        Toast.makeText(XuanzuActivity.this, "发送好友验证成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(XuanzuActivity.this, responseMeg.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(XuanzuActivity.this, "网络访问失败", Toast.LENGTH_SHORT).show();
        });
    }
}

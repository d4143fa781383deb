/*
 * A dial pad screen for placing VoIP calls. Key presses append characters to the number view, and
 * a number can also arrive from sticky EventBus events, from the host activity's pending number,
 * or from the call history screen. Pressing call checks the cached token and a non-empty number,
 * then fetches user info, refreshes the token and checks the account's voip flag and the audio
 * permission. It then reads the point balance that queryPoint stored in the shared "FULLQUIT"
 * preferences. Only after a background permission check does it open the call screen with the
 * number, optional name and optional country code.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.StringEvent;
import com.obtania.forummaoyt.ecerim.event.StringEvent2;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.DialstateActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.PermissionDenyDialogActivity;
import com.obtania.forummaoyt.ui.activity.VoipHistoryActivity;
import com.obtania.forummaoyt.ui.activity.VoipNoPointDialogActivity;
import com.obtania.forummaoyt.ui.contry.CountryActivity;
import com.obtania.forummaoyt.util.CheckPermissionUtils;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.StringUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVoip extends Fragment {
    /**
     * The same preference file name appears as a literal in initMaoyt, so the point balance
     * written by queryPoint is the one read there.
     */
    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    private View mRootView;
    private TextView dialxinhao;
    private TextView dial1;
    private TextView dial2;
    private TextView dial3;
    private TextView dial4;
    private TextView dial5;
    private TextView dial6;
    private TextView dial7;
    private TextView dial8;
    private TextView dial9;
    private TextView dial0;
    private TextView dialjing;
    private ImageView dialbo;
    private ImageView dialdel;

    private TextView num;

    /**
     * Holds the number as it arrived, with any "+", "-" or spaces, while num shows the stripped
     * form. Calls are placed from num's text, not from this field.
     */
    public String phoneNumber="";
    private MainActivity activity;
    private TextView Code;
    /**
     * An empty or null value means no country code is chosen. Only a non-empty value is sent to
     * the call screen as "code".
     */
    private String contryCode;
    private SharedPreferences preferences;
    /**
     * Set only from a launch intent flagged "voip" and cleared in onPause, so a name accompanies a
     * call only within the resume that read it.
     */
    private String toName;
    private String toPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before queryPoint runs, because that request's callback writes the point
        // balance through this field.
        preferences=getActivity().getSharedPreferences(SHAREDPREFERENCES_NAME,Context.MODE_PRIVATE);
        mRootView = inflater.inflate(R.layout.fragment_voip, container, false);
        initView();
        initListener();
        queryPoint();
        // Sticky registration delivers the last posted number event at once, so a number posted
        // before this view existed still shows up. It must follow initView because the handlers
        // write to num. The subscription lasts until onDestroyView.
        EventBus.getDefault().registerSticky(this);
        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, because onResume reads and clears its pending phone
        // number.
        activity = (MainActivity)getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers events to methods with this name on the main thread. For example, "+1
     * 555-0100" is shown as "15550100".
     */
    public void onEventMainThread(StringEvent event) {
        Log.e("wwwww2", "   "+event.getEvent()+"   "+event.getString());
        switch (event.getEvent()) {
            case TEL_PHONE_NUMBER:
                phoneNumber=event.getString();
                num.setText(event.getString().replace("+","").replace("-","").replace(" ",""));
                break;
        }
    }

    /**
     * Same handling as the StringEvent handler, but for the sent-number event type.
     */
    public void onEventMainThread(StringEvent2 event) {
        Log.e("wwwww3", "   "+event.getEvent()+"   "+event.getString());
        switch (event.getEvent()) {
            case TEL_PHONE_NUMBER_SENDENT:
                phoneNumber=event.getString();
                num.setText(event.getString().replace("+","").replace("-","").replace(" ",""));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset on the intent after being read, so later resumes of the same activity
        // do not clear the country code again.
        if(getActivity().getIntent().getBooleanExtra("voip",false)){
            toName = getActivity().getIntent().getStringExtra("name");
            toPhone = getActivity().getIntent().getStringExtra("tocall");
            contryCode="";
            Code.setVisibility(View.GONE);
            getActivity().getIntent().putExtra("voip",false);
        }
        // The host's pending number is taken once and then cleared, so returning to this screen
        // later does not overwrite what the user typed.
        if(!TextUtils.isEmpty(activity.getPhoneNumber())){
            phoneNumber=activity.getPhoneNumber();
            activity.setPhoneNumber("");
            num.setText(phoneNumber.replace("-","").replace("+","").replace(" ",""));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        toName=null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes the stored point balance each time the fragment is shown again after being
        // hidden.
        if(!hidden){
            queryPoint();

        }
    }

    private void queryPoint() {
        // With no cached token, no request is made and any previously stored balance is kept.
        if(TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))){
            return;
        }
        String url= StringUtil.POINT_INFO_URL+"&token="+LocalApplication.cache.getAsString(ParentActivity.USERTOKEN);
        MyJsonObjectRequest myJsonObjectRequest=new MyJsonObjectRequest(Request.Method.POST, url, response -> {
            try {
                // Here a "result" of 0 means success, whereas the user info request in initMaoyt
                // treats 1 as success.
                if(response.has("result")&&response.getInt("result")==0){
                    JSONObject data=response.getJSONObject("data");
                    String leftpoints = data.getString("leftpoints");
                    // If "leftpoints" cannot be parsed, the balance stays 0. The int cast
                    // truncates, so "12.9" is stored as 12.
                    double result=0;
                    try{
                        result=Double.parseDouble(leftpoints);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    int Point= (int) result;
                    // commit writes synchronously, so a later read in initMaoyt sees the new
                    // value.
                    preferences.edit().putInt(StringUtil.SP_Point,Point).commit();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }, error -> {

        });
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
        // The tag lets the request queue cancel this request by name.
        myJsonObjectRequest.setTag("companyPoint");
    }

    private void initView() {
        Code = (TextView) mRootView.findViewById(R.id.contry_code);
        num = (TextView) mRootView.findViewById(R.id.num);
        dial1 = (TextView) mRootView.findViewById(R.id.dial1);
        dial2 = (TextView) mRootView.findViewById(R.id.dial2);
        dial3 = (TextView) mRootView.findViewById(R.id.dial3);
        dial4 = (TextView) mRootView.findViewById(R.id.dial4);
        dial5 = (TextView) mRootView.findViewById(R.id.dial5);
        dial6 = (TextView) mRootView.findViewById(R.id.dial6);
        dial7 = (TextView) mRootView.findViewById(R.id.dial7);
        dial8 = (TextView) mRootView.findViewById(R.id.dial8);
        dial9 = (TextView) mRootView.findViewById(R.id.dial9);
        dialxinhao = (TextView) mRootView.findViewById(R.id.dialxinhao);
        dial0 = (TextView) mRootView.findViewById(R.id.dial0);
        dialjing = (TextView) mRootView.findViewById(R.id.dialjing);
        dialbo = (ImageView) mRootView.findViewById(R.id.dial_bo);
        dialdel = (ImageView) mRootView.findViewById(R.id.dialdel);
        // Without a token, a one-button notice dialog is shown, and both of its buttons just
        // dismiss it. Otherwise the history screen opens, and its result, handled under request
        // code 2, fills num.
        mRootView.findViewById(R.id.voip_record).setOnClickListener(v -> {
            if(TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))){
                CustomDialog customDialog = new CustomDialog(getActivity(), R.style.DialogTheme,"升级宜选通或旺站后可获取积分。","","确定");
                customDialog.setNoOnclickListener(() -> customDialog.dismiss());
                customDialog.setYesOnclickListener(() -> customDialog.dismiss());
                customDialog.show();
                return;
            }
            startActivityForResult(new Intent(getActivity(),VoipHistoryActivity.class),2);
        });
        // The picked country comes back through onActivityResult under request code 1.
        mRootView.findViewById(R.id.voip_contry).setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(),CountryActivity.class),1);
        });
    }

    private void initListener() {

        // Each key listener below appends its own character to the current text of num, so the
        // display is the dialed string.
        dial0.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "0");
            } else {
                num.setText("0");
            }
        });
        // Returning true consumes the long press, so the normal click does not also append "0"
        // after the "+".
        dial0.setOnLongClickListener(view -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "+");
            } else {
                num.setText("+");
            }
            return true;
        });
        dial1.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "1");
            } else {
                num.setText("1");
            }

        });

        dial2.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "2");
            } else {
                num.setText("2");
            }

        });
        dial3.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "3");
            } else {
                num.setText("3");
            }

        });
        dial4.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "4");
            } else {
                num.setText("4");
            }

        });
        dial5.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "5");
            } else {
                num.setText("5");
            }

        });
        dial6.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "6");
            } else {
                num.setText("6");
            }

        });
        dial7.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "7");
            } else {
                num.setText("7");
            }

        });
        dial8.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "8");
            } else {
                num.setText("8");
            }

        });
        dial9.setOnClickListener(v -> {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "9");
            } else {
                num.setText("9");
            }

        });

        // The checks run in order: the token first, then a non-empty number, and only then the
        // network step in initMaoyt.
        dialbo.setOnClickListener(v -> {
            if(TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))){
                CustomDialog customDialog = new CustomDialog(getActivity(), R.style.DialogTheme,"升级宜选通或旺站后可获取积分。","","确定");
                customDialog.setNoOnclickListener(() -> customDialog.dismiss());
                customDialog.setYesOnclickListener(() -> customDialog.dismiss());
                customDialog.show();
                return;
            }
            Intent intent = new Intent(getActivity(), DialstateActivity.class);
            if (num.getText() == null || "".equals(num.getText().toString())) {
                Toast.makeText(getActivity(), "请输入电话号码", Toast.LENGTH_LONG).show();
                return;
            }
            initMaoyt();
        });
        // On an empty number, a press removes the country code instead, if one is set. Otherwise
        // it drops the last character, for example "1234" becomes "123".
        dialdel.setOnClickListener(v ->   {
            if(TextUtils.isEmpty(num.getText().toString())){
                if(!TextUtils.isEmpty(contryCode)){
                    contryCode="";
                    Code.setVisibility(View.GONE);
                }
                return;
            }
            String string = num.getText().toString();
            string = string.substring(0, string.length() - 1);
            num.setText(string);
        });
        // Returning false lets the normal click still fire on release. With the text already
        // empty, that click then also clears any country code.
        dialdel.setOnLongClickListener(v -> {
            num.setText("");
            return false;
        });
        dialxinhao.setOnClickListener(v ->   {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "*");
            } else {
                num.setText("*");
            }
        });
        dialjing.setOnClickListener(v ->   {
            String string = num.getText().toString();// 获取电话text
            if (string != null) {
                num.setText(string + "#");
            } else {
                num.setText("#");
            }
        });

    }

    /**
     * Does nothing unless a User object is cached. Otherwise it requests the user's info, using
     * the cached "EC_AUTH3" value and the user's ec_uid.
     */
    private void initMaoyt() {
        if(LocalApplication.cache.getAsObject("USER")==null){
            return;
        }
        MyStringObjectRequest myStringObjectRequest=new MyStringObjectRequest("https://api.forum.example/index.php?r=userInfo/GetWzUserInfo&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that comes after the user left the screen has no activity to act on.
                if (getActivity() == null) {
                    return;
                }
                // The raw reply is cached under "maoytBase" before it is parsed, so even a reply
                // that fails to parse is stored.
                LocalApplication.cache.put("maoytBase",response);
                try {
                    JSONObject jsonObject=new JSONObject(response);
                    int result=jsonObject.optInt("result");
                    String loginError="您的账号，暂不支持voip电话!";
                    // On success, a returned token replaces the cached USERTOKEN that queryPoint
                    // and the button checks rely on.
                    if(result==1){
                        JSONObject data = jsonObject.getJSONObject("data");
                        if(data!=null&&data.has("token")){
                            LocalApplication.cache.put(ParentActivity.USERTOKEN,data.getString("token"));
                        }
                        if(data!=null&&data.has("voip")){
                            int voip = data.optInt("voip");
                            // A "voip" value other than 1 shows the not-supported toast. If the
                            // key is absent, nothing happens.
                            if(voip==1){
                                // When the audio permission still needs to be requested, this
                                // branch takes no further step.
                                if(!PermissionUtil.isNeedRequestPermission(getActivity(),Manifest.permission.RECORD_AUDIO)){
                                    // The default of -1 means a balance that was never stored
                                    // counts as none, which opens the no-points screen. A stored 0
                                    // does the same.
                                    int points = getActivity().getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE).getInt(StringUtil.SP_Point, -1);
                                    if(points<=0){
                                        startActivity(new Intent(getActivity(),VoipNoPointDialogActivity.class));
                                    }else{
                                        // A positive balance moves on to the second permission
                                        // check, which runs on a background thread.
                                        new AudioRecordTask().execute();
                                    }
                                }
                            }else{
                                Toast.makeText(getActivity(), "您的账号，暂不支持voip电话!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }else{
                        // A message from the server is shown when present. Otherwise a fixed text
                        // is shown.
                        if (jsonObject.has("msg")) {
                            String errorMsg = jsonObject.optString("msg");
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), loginError, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, so the user sees no feedback.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        myStringObjectRequest.setTag("GETMAOYTTOKEN");
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen code is shown in full-width brackets and kept in contryCode for the call
        // intent.
        if(requestCode==1&&resultCode==Activity.RESULT_OK){
            contryCode = data.getStringExtra("countryNumber");
            Code.setText("（"+contryCode+"）");
            Code.setVisibility(View.VISIBLE);
        }else if(requestCode==2&&resultCode==Activity.RESULT_OK){
            String tocall = data.getStringExtra("tocall");
            Log.e("wwwwww",tocall);
            getActivity().runOnUiThread(() -> {
                num.setText(tocall.replace("-","").replace("+","").replace(" ",""));
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An inner class, so it reaches the fragment's fields. doInBackground runs off the main
     * thread, and onPostExecute runs back on it.
     */
    class AudioRecordTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPostExecute(Boolean hasPermission) {
            super.onPostExecute(hasPermission);
            // The fragment may have been detached while the check ran. In that case there is no
            // activity to start anything from.
            if (getActivity() == null) {
                return;
            }
            if(hasPermission){
                Intent intent = new Intent(getActivity(), DialstateActivity.class);
                // The trimmed text of num is what gets dialed, including any "*", "#" or "+" that
                // was typed.
                intent.putExtra("num", num.getText().toString().trim());
                if (!TextUtils.isEmpty(toName)) {
                    intent.putExtra("name", toName);
                }
                if (!TextUtils.isEmpty(contryCode)) {
                    intent.putExtra("code", contryCode);
                }
                startActivity(intent);
            }else{
                startActivity(new Intent(getActivity(), PermissionDenyDialogActivity.class));
            }

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a worker thread, so this permission check does not block the UI.
            return CheckPermissionUtils.getinstance().isHasPermission();
        }
    }

}

/*
 * Collects a password and nickname for a phone number verified on an earlier screen, registers the
 * account with a POST, then signs the new user in to the IM service, sets the push alias and
 * uploads the device record, and finally loads the forum profile before opening MainActivity. The
 * mobile number and code arrive through the launching intent. The IM service connector is bound in
 * onCreate, before the views are set up, so imService is usually set by the time the registration
 * reply arrives. regist hands off either to toAuth, when the server asks the user to agree to
 * terms, or straight to initMaoyt. All of these steps share one loading dialog, which stays up
 * until a failure or the final profile load dismisses it. Leaving by the back icon or key reports
 * RESULT_CANCELED, and a completed flow reports RESULT_OK.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.ui.widget.AuthDialog;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilRsa;
import com.obtania.forummaoyt.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistInfoActivity extends ParentActivity{
	private ImageView backIv;
	private EditText passwordEt;
	private TextView passwordTailTv;
	private ImageView visibleIv;
	private EditText nicknameEt;
	private TextView nicknameTaliTv;
	private ImageView clearnicknameIv;
	private Button saveBt;

	/**
	 * Verification code and phone number from the previous screen; both go to regist unchanged and
	 * are null if the intent lacks them.
	 */
	private String mobileCode;
	private String telnumber;

	/**
	 * Set only by the connector callback below; it stays null until the service binds, and in that
	 * case IM login after registration is skipped with a toast.
	 */
	private IMService imService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_info);
		
		// The config store must be initialised with a context before the login server address is
		// written into it.
		SystemConfigSp.instance().init(getApplicationContext());
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER,"http://imlogin.app.example:8080/msg_server");
        // Bound early so the service can connect before a registration reply arrives; onDestroy
        // unbinds it.
        imServiceConnector.connect(this);
		
		initGetIntent();
		findViews();
		initViews();
	}

	private void initGetIntent(){
		Intent intent = getIntent();
		mobileCode = intent.getStringExtra("mobileCode");
		telnumber = intent.getStringExtra("telnumber");
	}

	private void findViews(){
		backIv = (ImageView)findViewById(R.id.back);
		passwordEt = (EditText)findViewById(R.id.password_et);
		passwordTailTv = (TextView)findViewById(R.id.password_tail);
		visibleIv = (ImageView)findViewById(R.id.visibility_iv);
		nicknameEt = (EditText)findViewById(R.id.nickname_et);
		nicknameTaliTv = (TextView)findViewById(R.id.nickname_tail);
		clearnicknameIv = (ImageView)findViewById(R.id.clear_nickname_iv);
		saveBt = (Button)findViewById(R.id.save_bt);
	}

	private void initViews(){
		
		// Closing here reports cancellation to the caller, the same as the hardware back key in
		// onKeyDown.
		backIv.setOnClickListener((v)->{
			setResult(RESULT_CANCELED);
			finish();
		});
		
		/*EditText auto focus*/
		passwordEt.setFocusable(true);
		passwordEt.setFocusableInTouchMode(true);
		passwordEt.requestFocus();
		// Keeps the soft keyboard open for the focused password field when the screen appears.
		RegistInfoActivity.this.getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
	    passwordEt.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) { 
	            // Save is toggled by this field alone, and the nickname watcher below toggles it
	            // by its own field, so the click handler re-checks both fields for emptiness
	            // before sending.
	            if (!"".equals(passwordEt.getText().toString())) {
					saveBt.setEnabled(true);
	            }else {
					saveBt.setEnabled(false);
				}
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }
	        @Override
	        public void afterTextChanged(Editable s) {
	        }
	    });
	
	    visibleIv.setOnClickListener((v)->{
			// The tag holds the current state as "show" or "unshow" and must be non-null before
			// the first tap; any value other than "unshow" is treated as shown and switches the
			// field back to masked.
			if (visibleIv.getTag().equals("unshow")) {
				visibleIv.setTag("show");
				visibleIv.setImageResource(
				        R.drawable.show);
				// HideReturnsTransformationMethod shows the characters as plain text, and
				// PasswordTransformationMethod masks them again.
				passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());		        
			}else {
				visibleIv.setTag("unshow");
				visibleIv.setImageResource(
				        R.drawable.unshow);
				passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
	    });
	
	    nicknameEt.addTextChangedListener(new TextWatcher() {
	
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) { 
	            if (!"".equals(nicknameEt.getText().toString())) {
	                // INVISIBLE rather than GONE keeps the clear icon's space, so the layout does
	                // not shift as text appears or is cleared.
	                clearnicknameIv.setVisibility(android.view.View.VISIBLE);
					saveBt.setEnabled(true);
	            }else {
	                clearnicknameIv.setVisibility(android.view.View.INVISIBLE);
					saveBt.setEnabled(false);
				}
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }
	        @Override
	        public void afterTextChanged(Editable s) {
	        }
	    });
    
    
    clearnicknameIv.setOnClickListener((v)->{
    nicknameEt.setText("");
    });
	// 按钮默认不可点击
		saveBt.setEnabled(false);
    saveBt.setOnClickListener((v)->{
        String password = passwordEt.getText().toString();
        String nickname = nicknameEt.getText().toString();
        HelperCheck check = HelperCheck.getInstance();
        // Empty fields are rejected with a toast first, so only non-empty input reaches the format
        // checks in HelperCheck.
        if(TextUtils.isEmpty(password)){
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if(TextUtils.isEmpty(nickname)){
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
    
        // When both checks pass, the hints are reset to their neutral state before the request.
        // Otherwise each field shows its own error independently, so both can be flagged at once.
        if(check.checkPassword(password) && check.checkNickName(nickname)){
            passwordTailTv.setVisibility(View.INVISIBLE);
            nicknameTaliTv.setText("昵称是你在示例网外贸论坛的唯一表示，设置后不能修改");
            nicknameTaliTv.setTextColor(getResources().getColor(R.color.textgray));
            /*注册请求*/
            regist(telnumber,password,nickname,mobileCode);
        }else{
            if(!check.checkPassword(password)){
                passwordTailTv.setVisibility(View.VISIBLE);
                passwordTailTv.setText("密码长度应为6~16个字符，区分大小写");
            }else{
                passwordTailTv.setVisibility(View.INVISIBLE);    
            }

            if(!check.checkNickName(nickname)){
                nicknameTaliTv.setText("昵称须字母开头，由6~16个字母、数字、下划线组成");
                nicknameTaliTv.setTextColor(getResources().getColor(R.color.red));
            }else{
                nicknameTaliTv.setText("昵称是你在示例网外贸论坛的唯一表示，设置后不能修改");
                nicknameTaliTv.setTextColor(getResources().getColor(R.color.textgray));
            }    
        }
    });
}

	//注册请求
    private void regist(String mobile,String password,String username,String mobilecode){
        // The loading dialog stays up through every follow-up request. A failure here dismisses
        // it; otherwise toAuth or initMaoyt dismisses it later.
        Dialog proDialog = Util.creatloaddialog(RegistInfoActivity.this,"保存注册信息...");
        proDialog.show();
        String url = UtilString.NEW_REGIST;
        MyStringObjectRequest request = new MyStringObjectRequest(Request.Method.POST, url,
			response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A result of 1 means success and 7 means the nickname is taken; any other
                        // value shows the server's msg text. A missing result or a malformed body
                        // goes to the JSONException handler.
                        if (1 == jsonObject.getInt("result")) {
                            User user = new User();
                            if (jsonObject.has("data")) {
                                // When data is the empty array "[]", the User stays unfilled and
                                // both IM login and saving the account are skipped, but the steps
                                // after this block still run.
                                if (!"[]".equals(jsonObject.get("data").toString())) {
                                    JSONObject json = new JSONObject(jsonObject.get("data").toString());
                                    if (json.has("ec_auth3")) {
                                        user.setEc_auth3(json.get("ec_auth3").toString());
                                        // The auth token is also cached under EC_AUTH3, where
                                        // toAuth and initMaoyt read it to build their URLs.
                                        LocalApplication.cache.put("EC_AUTH3", json.get("ec_auth3").toString());
                                    }
                                    if (json.has("ec_username")) {
                                        user.setEc_username(json.get("ec_username").toString());
                                    }
                                    if (json.has("ec_uid")) {
                                        user.setEc_uid(json.get("ec_uid").toString());
                                    }
                                    String im_username = user.getEc_username();
                                    // The IM account reuses the forum username, with a password
                                    // made of a fixed prefix plus that username, and the uid
                                    // parsed as its numeric id.
                                    String im_passowrd = "<IM_PASSWORD_PREFIX>"+user.getEc_username();
				    String ecUid = user.getEc_uid();
                                    //判断IM服务是否已连接
                                    if (imService == null){
                                        //IM服务未连接
                                        Toast.makeText(RegistInfoActivity.this, "云通讯登录失败", Toast.LENGTH_SHORT).show();
                                    } else {
                                        //登陆IM
                                        imService.getLoginManager().login(im_username,im_passowrd,Integer.valueOf(ecUid));
                                    }
                                    // Adds the phone number, the entered password and the uid to
                                    // the locally stored account list, alongside the accounts
                                    // already there.
                                    SaveUserListUtil saveinstance = SaveUserListUtil.getInstance();
                                    ArrayList<LoginUser> arrayList = saveinstance.getUserList(RegistInfoActivity.this);
                                    LoginUser loginUser = new LoginUser();
                                    loginUser.setLoginname(mobile);
                                    loginUser.setLoginpassword(password);
                                    loginUser.setUid(json.get("ec_uid").toString());
                                    saveinstance.saveUserList(RegistInfoActivity.this, arrayList, loginUser);
                                    
                                }
                            }

                            // Registers the uid as the push alias; the callback logs only when the
                            // status code is 0 and ignores other codes.
                            JPushInterface.setAlias(RegistInfoActivity.this,user.getEc_uid(),new TagAliasCallback(){
                                @Override
                                public void gotResult(int i, String s, Set<String> set) {
                                    if(i == 0){
                                        Log.e("JPush","setAliaSuccess");
                                    }
                                }
                            });

                            CustomRequest.uploadDeviceInfo(user);

                            String authTitle = "";
                            String authContent = "";
                            // When auth_show is 1, the user must tick the agreement in AuthDialog
                            // before toAuth runs; the title and content fall back to empty strings
                            // when they are absent or empty. Otherwise the User is cached and the
                            // profile loads at once.
                            if(jsonObject.has("auth_show") && 1 == jsonObject.getInt("auth_show")){
                                if(jsonObject.has("auth_title") && !TextUtils.isEmpty(jsonObject.getString("auth_title"))){
                                    authTitle = jsonObject.getString("auth_title");
                                }

                                if(jsonObject.has("auth_content") && !TextUtils.isEmpty(jsonObject.getString("auth_content"))){
                                    authContent = jsonObject.getString("auth_content");
                                }

                                AuthDialog authDialog = new AuthDialog(RegistInfoActivity.this, authTitle, authContent);
                                authDialog.setOnClickBottomListener(()->{
                                    if(authDialog.isCheck()){
                                        authDialog.dismiss();
                                        toAuth(proDialog, RegistInfoActivity.this, user);
                                    }else{
                                        Toast.makeText(RegistInfoActivity.this, "同意后，才可登录！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                authDialog.show();
                            }else {
                                LocalApplication.cache.put("USER", user);
                                initMaoyt(proDialog);
                            }

                            // This toast appears as soon as registration succeeds, before the
                            // agreement step or the profile load has finished.
                            Toast.makeText(RegistInfoActivity.this, "注册成功", Toast.LENGTH_SHORT).show();

                        }else if (7 == jsonObject.getInt("result")){
                            proDialog.dismiss();
                            // Code 7 is reported inline under the nickname field instead of as a
                            // toast.
                            nicknameTaliTv.setText("昵称被占用");
                            nicknameTaliTv.setTextColor(getResources().getColor(R.color.red));
                        } else{
                            proDialog.dismiss();
                            Toast.makeText(RegistInfoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        proDialog.dismiss();
                        Toast.makeText(RegistInfoActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    }
			},error ->{
                // Network or HTTP errors end the flow here, before anything has been cached.
                proDialog.dismiss();
                Toast.makeText(RegistInfoActivity.this, "网络出错", Toast.LENGTH_SHORT).show();
			}){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The parent's map is discarded, so only the fields built here are sent as the
                // form body.
                super.getParams();
                Map<String,String> params = new HashMap<String, String>();
                params.put("mobile", mobile);
                // Only the password is encrypted with the RSA public key; the other fields are
                // sent as given.
                params.put("password",UtilRsa.encryptByPublic(password));
                params.put("username", username);
                params.put("version", "2.0");
                params.put("mobileCode", mobilecode);
                return params;
            }

        };
        HelperVolley.getInstance().getRequestQueue().add(request);
	}

	/**
	 * Tells the server that the user agreed to the terms, authenticated by the cached EC_AUTH3
	 * token and the UC_COOKIE cookie. On result 1 it caches the User and continues to initMaoyt.
	 * Every failure path dismisses the shared dialog and shows a login-failed toast.
	 */
	private void toAuth(Dialog proDialog, Activity activity, User user){

        String url = "http://api.app.example/index.php?r=userInfo/agreeauth&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + user.getEc_uid() + "&version=2.0";
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, null,
                response ->{
                    // A reply that arrives after the screen has begun closing is dropped, so no
                    // dialog or toast touches a finishing activity.
                    if (isFinishing()) {
                        return;
                    }

                    try {
                        if (response.has("result") && 1 == response.getInt("result")){
                            LocalApplication.cache.put("USER", user);
                            initMaoyt(proDialog);
                        }else {
                            proDialog.dismiss();
                            Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        proDialog.dismiss();
                        Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                    }

                },volleyError ->{
                    proDialog.dismiss();
                    Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                });

        myJsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        // The tag allows the request to be cancelled as a group through the Volley queue.
        myJsonObjectRequest.setTag("userAuth");
        HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
    }

	/**
	 * Fetches the profile for the cached User, stores the raw reply under maoytBase, then opens
	 * MainActivity with RESULT_OK and finishes. Nothing is requested when no USER is cached, so
	 * callers must cache the User first, as both call sites do.
	 */
	private void initMaoyt(Dialog dialog){
	    if (LocalApplication.cache.getAsObject("USER")==null){
            return;
        }
        String neturl = "http://api.app.example/index.php?r=userInfo/GetWzUserInfo&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
        MyStringObjectRequest request = new MyStringObjectRequest(neturl,
                response ->{
                    // Navigation happens before the body is parsed. The token step below still
                    // runs after finish, because finish only schedules the close.
                    LocalApplication.cache.put("maoytBase", response);
                    dialog.dismiss();
                    setResult(RESULT_OK);
                    startActivity(new Intent(RegistInfoActivity.this, MainActivity.class));
                    finish();

                    try {
                        JSONObject object = new JSONObject(response);
                        // A token is cached only on result 1. Any other result, or a parse
                        // failure, removes a previously cached token so no stale one remains.
                        if (object.getInt("result") == 1){
                            JSONObject data = object.getJSONObject("data");
                            LocalApplication.cache.put(USERTOKEN, data.getString("token"));
                        }else {
                            LocalApplication.cache.remove(USERTOKEN);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LocalApplication.cache.remove(USERTOKEN);
                    }
                },
                volleyError ->{
                    volleyError.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(RegistInfoActivity.this,"登录失败",Toast.LENGTH_LONG).show();
                });

        request.setTag("GETMAOYTTOKEN");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the flow like the back icon; super is still called and also receives the
        // key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Bridges the IM service binding. On connect it stores the service in imService for the login
	 * step in regist; a disconnect is only logged and leaves imService as it was.
	 */
	private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onServiceDisconnected() {
            logger.e("login#onServiceDisconnected");

        }
        @Override
        public void onIMServiceConnected() {
            logger.e("login#onIMServiceConnected");
            imService = imServiceConnector.getIMService();
            try{
                IMService service = imService;
            } catch (Exception e) {
                logger.w("loadIdentity failed");
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate.
        super.onDestroy();
	    imServiceConnector.disconnect(this);
    }
}

/*
 * Runs an email sign-up form that checks email, password, confirmation and nickname one at a time,
 * in that order. The first failure dismisses the loading dialog and shows a toast naming the
 * problem. Each entered value is written to LocalApplication.cache before its check, and initView
 * refills the fields from those cache keys, so input is restored when the screen opens again. A
 * valid form is sent as a tagged Volley request built by CustomRequest, which onPause cancels by
 * that tag. A connectivity receiver, registered in onCreate and unregistered in onDestroy, shows
 * or hides a notice asking the user to connect.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperCheck;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.CustomRequest;
import com.obtania.forummaoyt.receiver.ConnectionChangeReceiver;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.umeng.analytics.MobclickAgent;

public class RegisterActivity extends ParentActivity implements IViews,View.OnClickListener {
	/** 邮箱 **/
	private EditText email;
	/** 密码 **/
	private EditText password;
	/** 确认密码 **/
	private EditText cpassword;
	/** 昵称 **/
	private EditText nickname;
	/** 请先连接网络 textview **/
	private TextView connect;
	/** user实体类 用户的注册信息 **/
	private User user;
	/** Volley网络请求类 **/
	private MyStringObjectRequest stringRequest;
	/** 数据请求的返回对象类responseMeg **/
	private ResponseMeg responseMeg;
	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private ConnectionChangeReceiver myReceiver;
	/**自定义吐司管理类**/
	private ManagerToast managerToast;
    /**自定义加载类**/
	private ManagerLodingDialog managerLodingDialog;
    /**自定义正则验证**/
	private HelperCheck helperCheck;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		// The receiver callbacks use connect, which initView assigns afterward. Broadcasts
		// registered this way are delivered on the main thread, so no callback runs before
		// onCreate returns.
		registerReceiver();
		initView();
		initDataObject();
	}

	/**
	 * 注册监听网络变化的广播
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// 创建BroadcastReceiver对象
		myReceiver = new ConnectionChangeReceiver() {
			@Override
			public void isConnection() {
				super.isConnection();
				// A working connection hides the notice; losing it shows the notice again.
				connect.setVisibility(View.GONE);
			}

			@Override
			public void noConnection() {
				super.noConnection();
				connect.setVisibility(View.VISIBLE);
			}
		};
		// 注册监听网络变化的广播
		registerReceiver(myReceiver, filter);
	}

	/**
	 * 取消注册
	 */
	private void unregisterReceiver() {
		// 停止监听网络变化的广播
		unregisterReceiver(myReceiver);
	}

	@Override
	public void initView() {
		ImageView backImageButton =  findViewById(R.id.back);
		email =  findViewById(R.id.email);
		password =  findViewById(R.id.password);
		cpassword =  findViewById(R.id.cpassword);
		nickname =  findViewById(R.id.nickname);
		connect =  findViewById(R.id.connect);
		Button registerbutton =  findViewById(R.id.registerbutton);
		backImageButton.setOnClickListener(this);
		registerbutton.setOnClickListener(this);
		
		managerToast=ManagerToast.getInstance();
		managerToast.initToastManager(RegisterActivity.this);
		managerLodingDialog=ManagerLodingDialog.getInstance();
		helperCheck=HelperCheck.getInstance();
		// Each field is refilled only if its cache key holds a value, so a first visit leaves the
		// layout defaults in place.
		if(LocalApplication.cache.getAsString("REGISTEREMAIL")!=null){
			email.setText(LocalApplication.cache.getAsString("REGISTEREMAIL"));
		}
		if(LocalApplication.cache.getAsString("REGISTERPASSWORD")!=null){
			password.setText(LocalApplication.cache.getAsString("REGISTERPASSWORD"));
		}
		if(LocalApplication.cache.getAsString("REGISTERCPASSWORD")!=null){
			cpassword.setText(LocalApplication.cache.getAsString("REGISTERCPASSWORD"));
		}
		if(LocalApplication.cache.getAsString("REGISTERNICKNAME")!=null){
			nickname.setText(LocalApplication.cache.getAsString("REGISTERNICKNAME"));
		}
	}

	@Override
	public void initData() {

	}

	@Override
	public void initDataObject() {
		// user is later handed to the request builder when the form is submitted.
		user=new User();
		responseMeg=new ResponseMeg();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back://返回
			// Back routing depends on the flag extra. "mainnext" just closes this screen. Any
			// other or missing flag opens LoginActivity, forwarding "main" or "out" when present,
			// and then closes this screen.
			if("mainnext".equals(getIntent().getStringExtra("flag"))){
				RegisterActivity.this.finish();
			}else{
				Intent intent=new Intent(RegisterActivity.this,LoginActivity.class);
				if("main".equals(getIntent().getStringExtra("flag"))){
					intent.putExtra("flag", "main");
				}
				if("out".equals(getIntent().getStringExtra("flag"))){
					intent.putExtra("flag", "out");
				}
				startActivity(intent);
				RegisterActivity.this.finish();
			}
			break;
		case R.id.registerbutton://提交注册
			// The dialog is shown before validation starts. Each failing branch dismisses it, and
			// on success it is handed to the request builder together with the toast manager.
			final Dialog  dialo=managerLodingDialog.createLoadingDialog(RegisterActivity.this);
			dialo.setCanceledOnTouchOutside(true);
			dialo.show();
			if (null != email.getText()) {
				if (!"".equals(email.getText().toString())) {
					
					String em = email.getText().toString();
                    // The value is cached before the format check, so even a rejected value is
                    // restored on the next visit.
                    LocalApplication .cache.put("REGISTEREMAIL", em);
					if (helperCheck.checkEmail(em)) {
						if (null != password.getText()) {
							if (!"".equals(password.getText().toString())) {
								
								String pa = password.getText().toString();
								LocalApplication .cache.put("REGISTERPASSWORD", pa);
								if (helperCheck.checkPassword(pa)) {
									if (null != cpassword.getText()) {
										if (!"".equals(cpassword.getText().toString())) {
											
											String cpa = cpassword.getText().toString();
											LocalApplication .cache.put("REGISTERCPASSWORD", cpa);
											// Exact string comparison, so a difference in case or
											// whitespace counts as a mismatch.
											if (cpa.equals(pa)) {
												if (null != nickname.getText()) {
													if (!"".equals(nickname.getText().toString())) {
														
														String nn = nickname.getText().toString();
														LocalApplication .cache.put("REGISTERNICKNAME", nn);
														if (helperCheck.checkNickName(nn)) {
													// The empty-string arguments and "2.0" are passed as
													// given, alongside the validated email, password and
													// nickname.
													stringRequest = CustomRequest.initRegisterStringResquestPost(em, "", pa, nn, "2.0", user,
															managerToast, RegisterActivity.this, dialo, "");
													// This tag must match the one onPause cancels by.
													stringRequest.setTag("REGISTERACTIVITYSTRINGREQUEST");
													// Sets a 10000 ms timeout with 0 retries, so a
													// timed-out request fails once without being resent.
													stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
															DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
													HelperVolley.getInstance().getRequestQueue().add(stringRequest);
														} else {
															dialo.dismiss();
															managerToast.getCustomToast("昵称格式错误，须以字母开头6-16位的字母和数字").show();
														}																				
													} else {
														dialo.dismiss();
                                                     managerToast.getCustomToast("请输入昵称！").show();														
													}
												}
											} else {
												dialo.dismiss();
                                        managerToast.getCustomToast("两次密码不一致，请重新确认！").show();					
											}
										} else {
											dialo.dismiss();
                                  managerToast.getCustomToast("请输入确认密码！").show();					
										}									
									}
								} else {
									dialo.dismiss();
									managerToast.getCustomToast("密码需6位及以上，无空格，数字或字母组成！").show();					
								}									
							} else {
								dialo.dismiss();
								managerToast.getCustomToast("请输入密码！").show();					
							}								
						}
					} else {
						dialo.dismiss();
						managerToast.getCustomToast("邮箱格式错误！格式为:XXX@XXX.XXX").show();					
					}
				} else {
					dialo.dismiss();
					managerToast.getCustomToast("请输入常用邮箱！").show();					
				}								
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Uses the same flag-based routing as the back button, and the event still reaches the
		// superclass afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if("mainnext".equals(getIntent().getStringExtra("flag"))){
				RegisterActivity.this.finish();
			}else{
				Intent intent=new Intent(RegisterActivity.this,LoginActivity.class);
				if("main".equals(getIntent().getStringExtra("flag"))){
					intent.putExtra("flag", "main");
				}
				if("out".equals(getIntent().getStringExtra("flag"))){
					intent.putExtra("flag", "out");
				}
				startActivity(intent);
				RegisterActivity.this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences sharedPreferences = ManagerSharedpreferences.getInstance().getPreferencesLogin(
				RegisterActivity.this);
		// If the QUIT flag in the login preferences is set, the screen closes as soon as it
		// resumes. The flag is read again on every resume.
		Boolean quit = sharedPreferences.getBoolean("QUIT", false);
		if (quit) {
			RegisterActivity.this.finish();// 退出页面
		}	

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cancels by tag only after a request has been created, which means a valid form was
		// submitted at least once.
		if (stringRequest != null) {
			HelperVolley.getInstance().getRequestQueue().cancelAll("REGISTERACTIVITYSTRINGREQUEST");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate.
		unregisterReceiver();
	}

}

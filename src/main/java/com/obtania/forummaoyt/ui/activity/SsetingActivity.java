/*
 * Shows the settings screen: local sound, vibration and notification switches are kept in shared
 * preferences and pushed to the IM service, and three per-category switches are read from and
 * written to the server over Volley. In onCreate, the IM service connection and event bus
 * registration come first, then the views are bound, then the request queue is set, and only then
 * is the server state fetched, because both server calls need the queue. Local switch changes
 * reach the IM service only after the connector has supplied it. Logging out, or a logout reported
 * by the account screen, ends with result code 123.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bradanex.protobuf.imservice.event.PushEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerSharedpreferences;
import com.obtania.forummaoyt.promotion.Promotion;
import com.obtania.forummaoyt.ui.widget.FilingInfoDialog;
import com.obtania.forummaoyt.ui.widget.SimpleDialog;
import com.obtania.forummaoyt.util.Constants;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state beyond its views, the connected IM service, the request queue and the confirm
 * dialog; everything persistent lives in shared preferences or on the server.
 */
public class SsetingActivity extends ParentActivity{
	
    
	ImageView back;
    TextView banbenhao;
    Button quitnow;
    /**
     * Stays null until onIMServiceConnected runs, so every push-settings call is guarded by a null
     * check; preference writes still happen without it.
     */
    private IMService imService;
    private Logger logger = Logger.getLogger(MainActivity.class);
	private ToggleButton bbsNotify;
	private ToggleButton inqueryNotify;
	private ToggleButton dakaNotify;
	private TextView notifyTv;
	private RequestQueue requestQueue;
	/**
	 * Kept as a field so onDestroy can dismiss it if it is still showing.
	 */
	private Dialog notifyOffDialog;
	ToggleButton togglenotify;
	/**
	 * Connection callback that publishes the bound service into imService; until it fires, local
	 * toggles only change preferences.
	 */
	private IMServiceConnector imServiceConnector = new IMServiceConnector()
	{
		public void onIMServiceConnected()
		{
			SsetingActivity.this.logger.e("login#onIMServiceConnected");
			SsetingActivity.this.imService = SsetingActivity.this.imServiceConnector.getIMService();
			try
			{
				IMService service = SsetingActivity.this.imService;
			} catch (Exception e) {
				SsetingActivity.this.logger.w("loadIdentity failed");
			}
		}

		public void onServiceDisconnected()
		{
			SsetingActivity.this.logger.e("login#onServiceDisconnected");
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sseting);
		// Starts the IM service binding; it is undone in onDestroy along with the bus
		// registration.
		imServiceConnector.connect(this);
		EventBus.getDefault().register(this);
		initView();
		// Must be assigned before getNotifyStatus and before any category toggle can be clicked,
		// since both enqueue requests on it.
		requestQueue = HelperVolley.getInstance().getRequestQueue();
		initViews();
		initdata();
		getNotifyStatus();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		banbenhao = (TextView) findViewById(R.id.banbenhao);
		quitnow = (Button) findViewById(R.id.quitnow);
		back.setOnClickListener(onClickListener);
		quitnow.setOnClickListener(onClickListener);
	}
	private void initViews() {
	

		// Request code 9123 is matched in onActivityResult to detect a logout from the account
		// screen.
		findViewById(R.id.feedback).setOnClickListener(v -> startActivity(new Intent(this, FeedbackActivity.class)));
		findViewById(R.id.account_manager).setOnClickListener(v -> startActivityForResult(new Intent(this, AccountManagerActivity.class), 9123));
		findViewById(R.id.filings_info_rl).setOnClickListener(v -> {
			new FilingInfoDialog(this, "备案信息", Constants.FILING_INFO, "确认", "取消", View.GONE, View.VISIBLE, View.VISIBLE, false, false){

				@Override
				public void dialogsubmitclick() {

				}

				@Override
				public void dialogignoreclick() {

				}

				@Override
				public void dialogcancelclick() {

				}

				@Override
				public void dialogcloseimageclick() {

				}
			};
		});



		ToggleButton toggleSound = (ToggleButton) findViewById(R.id.togglesound);
		ToggleButton toggleVibrate = (ToggleButton) findViewById(R.id.togglevibrate);
		// Each switch gets its checked state here, before its listener is attached, so restoring
		// the saved state neither rewrites preferences nor opens the confirm dialog.
		this.togglenotify = ((ToggleButton) findViewById(R.id.togglenotify));
		this.banbenhao = ((TextView) findViewById(R.id.banbenhao));
		// Defaults matter on first launch: sound starts off, while vibration, notifications and
		// push start on, and setPushNotify reads with the same defaults.
		Boolean isSound = ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("SETTINGSOUND", false);
		Boolean isVibrate = ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("SETTINGVIBRATION", true);
		Boolean isNotify = ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("SETTINGNOTIFY", true);
		Boolean isPush = ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("ispush", true);
		if (isSound) {
			toggleSound.setChecked(true);
		} else {
			toggleSound.setChecked(false);
		}
		if (isVibrate) {
			toggleVibrate.setChecked(true);
		} else {
			toggleVibrate.setChecked(false);
		}
		if (isNotify) {
			this.togglenotify.setChecked(true);
		} else {
			this.togglenotify.setChecked(false);
		}
		toggleSound.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).edit();
				editor.putBoolean("SETTINGSOUND", true);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).edit();
				editor.putBoolean("SETTINGSOUND", false);
				editor.apply();
			}
			if (imService != null) {
				setPushNotify(this.imService);
			}
		});
		toggleVibrate.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).edit();
				editor.putBoolean("SETTINGVIBRATION", true);
				editor.apply();
			} else {
				SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).edit();
				editor.putBoolean("SETTINGVIBRATION", false);
				editor.apply();
			}
			if (imService != null) {
				setPushNotify(this.imService);
			}
		});
		// Turning notifications on is saved at once, but turning them off is only saved after the
		// user confirms in showDialog.
		this.togglenotify.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(this).edit();
				editor.putBoolean("SETTINGNOTIFY", true);
				editor.apply();
				if (this.imService != null) {
					setPushNotify(this.imService);
				}
			} else {
				showDialog();
			}
		});
		
		findViewById(R.id.textview1).setOnClickListener(v -> {
			Intent intent = new Intent(this,PrivateActivity.class);
			intent.putExtra("lable","服务协议");
			intent.putExtra("address","https://privacy.example/agreement.html");
			startActivity(intent);
		});
		findViewById(R.id.textview2).setOnClickListener(v -> {
			Intent intent = new Intent(this,PrivateActivity.class);
			intent.putExtra("lable","隐私政策");
			intent.putExtra("address", StringUtil.privacy_url);
			startActivity(intent);
		});
		
		// These three switches reflect server-side settings rather than preferences; type 1 is
		// bbs_msg_set, type 2 is inquiry_msg_set and type 3 is score_msg_set.
		bbsNotify = (ToggleButton) findViewById(R.id.bbs_notify);
		inqueryNotify = (ToggleButton) findViewById(R.id.inquery_notify);
		dakaNotify = (ToggleButton) findViewById(R.id.daka_notify);
		notifyTv = (TextView) findViewById(R.id.notify_web);
		// Uses a click listener rather than a checked-change listener, so calling setChecked from
		// a server response does not send a new request; by the time onClick runs the switch
		// already holds its new state.
		bbsNotify.setOnClickListener(view -> {
			Log.e("http",""+bbsNotify.isChecked());
			if(bbsNotify.isChecked()){
				setNotifyStatus(1,1);
			}else{
				setNotifyStatus(0,1);
			}
		});

		inqueryNotify.setOnClickListener(view -> {
			if(inqueryNotify.isChecked()){
				setNotifyStatus(1,2);
			}else{
				setNotifyStatus(0,2);
			}
		});

		dakaNotify.setOnClickListener(view -> {
			if(dakaNotify.isChecked()){
				setNotifyStatus(1,3);
			}else{
				setNotifyStatus(0,3);
			}
		});

		notifyTv.setOnClickListener(view -> {
			Intent intent = new Intent(SsetingActivity.this,PrivateActivity.class);
			intent.putExtra("lable","使用帮助");
			intent.putExtra("address", "http://help.example/html/android.html");
			startActivity(intent);
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 123 from the account screen is passed on with the same code the logout path sets,
		// and this screen closes too.
		if (123 == resultCode && 9123 == requestCode) {
			setResult(123, new Intent());
			finish();
		}
	}
	/**
	 * Sends open as 1 or 0 for the given type, after the switch has already flipped, and flips it
	 * back if the server refuses or the request fails. Example: checking bbsNotify sends
	 * open=1&push_type=1; if the reply is {"result":0}, bbsNotify becomes unchecked again and a
	 * toast shows 0.
	 */
	private void setNotifyStatus(int open,int type){
		String url = UtilString.SET_NOTIFY_STATUS;
		url += "&ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3");
		// Requires a User object cached under USER; the uid and auth token are taken from the
		// application cache on every call.
		url += "&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
		url += "&open="+open;
		url += "&push_type="+type;
		StringRequest request = new MyStringObjectRequest(url, response -> {
			try {
				JSONObject jsonObj = new JSONObject(response);
				// A reply without a result key, or one with result 1, leaves the switch as the
				// user set it.
				if(jsonObj.has("result")){
					if(1!=jsonObj.getInt("result")){
						// Revert the toggle when the server rejects the change
						if(1==type){
							if(bbsNotify.isChecked()){
								bbsNotify.setChecked(false);
							}else {
								bbsNotify.setChecked(true);
							}
						}else if(2==type){
							if(inqueryNotify.isChecked()){
								inqueryNotify.setChecked(false);
							}else {
								inqueryNotify.setChecked(true);
							}
						}else if(3==type){
							if(dakaNotify.isChecked()){
								dakaNotify.setChecked(false);
							}else {
								dakaNotify.setChecked(true);
							}
						}
						Toast.makeText(SsetingActivity.this, jsonObj.get("result").toString(), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.getMessage();
			}
		}, error -> {
			// On a network error the switch is flipped back the same way as on a refused reply, so
			// the UI matches the last known server state.
			if(1==type){
				if(bbsNotify.isChecked()){
					bbsNotify.setChecked(false);
				}else {
					bbsNotify.setChecked(true);
				}
			}else if(2==type){
				if(inqueryNotify.isChecked()){
					inqueryNotify.setChecked(false);
				}else {
					inqueryNotify.setChecked(true);
				}
			}else if(3==type){
				if(dakaNotify.isChecked()){
					dakaNotify.setChecked(false);
				}else {
					dakaNotify.setChecked(true);
				}
			}
			Toast.makeText(SsetingActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
		});
		// The tag lets onDestroy cancel any request still in flight.
		request.setTag("setNotifyStatus");
		requestQueue.add(request);
	}
	/**
	 * Loads the three category switches once at startup; a key missing from data leaves that
	 * switch unchanged.
	 */
	private void getNotifyStatus(){
		String url = UtilString.GET_NOTIFY_STATUS;
		url += "&ec_auth3="+ LocalApplication.cache.getAsString("EC_AUTH3");
		url += "&ec_uid="+((User)LocalApplication.cache.getAsObject("USER")).getEc_uid();
		StringRequest request = new MyStringObjectRequest(url, response -> {
			try {
				JSONObject jsonObj = new JSONObject(response);
				if(jsonObj.has("result")){
					if(1==jsonObj.getInt("result")){
						if(jsonObj.has("data")){
							JSONObject jsonObj1 = jsonObj.getJSONObject("data");
							if(jsonObj1.has("bbs_msg_set")){
								// Compares the value as a string, so both a numeric 1 and the text
								// "1" count as on, and any other value turns the switch off.
								if(jsonObj1.get("bbs_msg_set").toString().equals("1")){
									bbsNotify.setChecked(true);
								}else{
									bbsNotify.setChecked(false);
								}
							}
							if(jsonObj1.has("inquiry_msg_set")){
								if(jsonObj1.get("inquiry_msg_set").toString().equals("1")){
									inqueryNotify.setChecked(true);
								}else{
									inqueryNotify.setChecked(false);
								}
							}

							if(jsonObj1.has("score_msg_set")){
								if(jsonObj1.get("score_msg_set").toString().equals("1")){
									dakaNotify.setChecked(true);
								}else{
									dakaNotify.setChecked(false);
								}
							}
						}
					}else{
						Toast.makeText(SsetingActivity.this, jsonObj.get("result").toString(), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.getMessage();
				Toast.makeText(SsetingActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}
		}, error -> {
			Toast.makeText(SsetingActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
		});
		request.setTag("getNotifyStatus");
		requestQueue.add(request);
	}



	/**
	 * Builds a bottom sheet that asks the user to confirm turning notifications off. Confirming
	 * saves SETTINGNOTIFY as false and syncs the IM service. Cancelling, by the button or by
	 * dismissing the sheet, re-checks togglenotify, which through its listener saves true again.
	 */
	private void showDialog(){
		notifyOffDialog = new Dialog(SsetingActivity.this, R.style.my_dialog);
		LinearLayout root = (LinearLayout) LayoutInflater.from(SsetingActivity.this).inflate(R.layout.dialog_notify, null);
		notifyOffDialog.setContentView(root);
		root.findViewById(R.id.dialog_ok).setOnClickListener(view -> {
			SharedPreferences.Editor editor = ManagerSharedpreferences.getInstance().getPreferencesSetting(SsetingActivity.this).edit();
			editor.putBoolean("SETTINGNOTIFY", false);
			editor.apply();
			if (imService != null) {
				setPushNotify(imService);
			}
			notifyOffDialog.dismiss();
		});
		root.findViewById(R.id.dialog_cancel).setOnClickListener(view -> notifyOffDialog.cancel());
		// Back press and outside touch also lead here, so every path except confirm restores the
		// switch.
		notifyOffDialog.setOnCancelListener(dialog -> togglenotify.setChecked(true));
		Window dialogWindow = notifyOffDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = -20;
		lp.width = getResources().getDisplayMetrics().widthPixels;
		// measure(0, 0) passes UNSPECIFIED specs, so the height is the layout's natural height;
		// the width is set to the full screen width.
		root.measure(0, 0);
		lp.height = root.getMeasuredHeight();
		lp.alpha = 9f;
		dialogWindow.setAttributes(lp);
		notifyOffDialog.show();
	}

	private void initdata() {
		// Example: a versionName of 2.3.1 is shown as V2.3.1.
		this.banbenhao.setText("V" + getVersionName(this));
	}
	
    public static String getVersionName(Context context)
    {  
        return getPackageInfo(context).versionName;  
    }  
  
    /**
     * Returns the package info for this app, or null when the lookup throws.
     */
    private static PackageInfo getPackageInfo(Context context)  
    {  
        PackageInfo pi = null;  
  
        try  
        {  
            PackageManager pm = context.getPackageManager();  
            pi = pm.getPackageInfo(context.getPackageName(),  
                    PackageManager.GET_CONFIGURATIONS);  
  
            return pi;  
        } catch (Exception e)  
        {  
            e.printStackTrace();  
        }  
  
        return pi;  
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.imServiceConnector.disconnect(this);
		EventBus.getDefault().unregister(this);
		// Dismissing a dialog that is still open before the activity goes away prevents a leaked
		// window.
		if ((this.notifyOffDialog != null) && (this.notifyOffDialog.isShowing())) {
			this.notifyOffDialog.dismiss();
			this.notifyOffDialog = null;
		}
		// Cancels both tagged requests so their callbacks do not touch switches of a destroyed
		// screen.
		requestQueue.cancelAll("getNotifyStatus");
		requestQueue.cancelAll("setNotifyStatus");
	}

	/**
	 * The event bus calls this on the main thread because the method is named onEventMainThread;
	 * registering in onCreate needs at least one such method. Both push results are logged only.
	 */
	public void onEventMainThread(PushEvent event)
	{
		logger.e("PushEvent " + event.getEvent());
		switch (event.getEvent())
		{
		case SET_PUSH_NOTIFY_FAIL:
			break;
		case SET_PUSH_NOTIFY_SUCCESS:
			break;
		}
	}

	/**
	 * Reads all three preferences fresh, with the same defaults as initViews, so one call sends
	 * the full current state whichever switch changed. Example: notify on, sound off, vibrate on
	 * sends (0, 1, 0).
	 */
	private void setPushNotify(IMService imService) {
		Boolean isSound = Boolean.valueOf(ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("SETTINGSOUND", false));
		Boolean isVibrate = Boolean.valueOf(ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("SETTINGVIBRATION", true));
		Boolean isNotify = Boolean.valueOf(ManagerSharedpreferences.getInstance().getPreferencesSetting(this)
				.getBoolean("SETTINGNOTIFY", true));
		// The server expects 0 for enabled and 1 for disabled
		imService.getLoginManager().setPushNotify(isNotify.booleanValue() ? 0 : 1, isSound.booleanValue() ? 0 : 1, isVibrate.booleanValue() ? 0 : 1);
	}



	/**
	 * The field initializer runs when the activity is constructed, before onCreate, so the
	 * listener exists when initView attaches it.
	 */
	private View.OnClickListener onClickListener = view -> {
		switch (view . getId ()){
			case R.id.back:
				finish();
				break;
			case R.id.quitnow:
				new SimpleDialog(this,"提示信息","确认退出登录吗？","确认","取消",View.GONE,View.VISIBLE,View.VISIBLE,false,false) {
					@Override
					public void dialogignoreclick() {
					}
					@Override
					public void dialogsubmitclick() {
						// Result 123 tells the caller a logout happened, the same signal passed on
						// from the account screen.
						SsetingActivity.this.setResult(123,new Intent());
						// The main screen is told to refresh, and then the IM session is closed.
						// Setting kickout to false before logOut marks this as a voluntary logout.
						// Cached groups and promotion state are cleared before the screen closes.
						EventBus.getDefault().post(new ToflushMainactivitydata(0));
						IMLoginManager.instance().setKickout(false);
						IMLoginManager.instance().logOut();
						LocalApplication.groupMap.clear();
						Promotion.release();
						SsetingActivity.this.finish();
					}

					@Override
					public void dialogcancelclick() {
					}

					@Override
					public void dialogcloseimageclick() {
					}
				};
		}
	};
	
}

/*
 * Final registration screen. Tapping the head-image area opens MainActivity flagged with
 * "REGISTER", while back and done close the screen and post a refresh event for the main screen.
 * onResume closes it when no user is logged in.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

public class Register2Activity extends ParentActivity implements IViews{
	
	private LinearLayout addheadimage;
	private ImageView back;
	private Button button;
	TextView textView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		initView();
		initDataObject();
		initData();
		
	}

	@Override
	public void initView() {
		addheadimage = (LinearLayout)findViewById(R.id.addheadimage);
		back = (ImageView)findViewById(R.id.back);
		addheadimage.setOnClickListener((v)->{
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("flag", "REGISTER");
			startActivity(intent);
			finish();
		});
        // The event is posted after finish, which only schedules the close, so subscribers still
        // receive it.
        back.setOnClickListener((v)->{
        	finish();
            EventBus.getDefault().post(new ToflushMainactivitydata(1));
		});
        textView =(TextView)findViewById(R.id.done_text);
        textView.setOnClickListener((v)->{
            finish();
            EventBus.getDefault().post(new ToflushMainactivitydata(1));
		});
	}

	@Override
	public void initDataObject() {
		
	}

	@Override
	public void initData() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired here and in onPause.
		MobclickAgent.onResume(this);
		// Returning to this screen without a logged-in user closes it at once.
		if (!Util.isLoinged()){
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}

/*
 * Lets the user write a note for a friend request to the user named by the touid extra, prefilled
 * with "我是" followed by the cached user's name. Sending builds an AddFriends URL from the encoded
 * target id, the encoded note and the cached auth values. It hands that URL to XuanzuActivity
 * along with a title and button label for choosing a group, then closes this screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RfriendsActivity extends ParentActivity {
	ImageView back, del;
	EditText edit;
	Button sendfriend;
	String name, realname, touid;
	Dialog dialog;
	ManagerLodingDialog managerLodingDialog;
	ResponseMeg responseMeg;
	/** Volley网络请求类 **/
	MyStringObjectRequest stringRequest;
	Boolean tuijian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanzhen);
		// Reads the cached USER object; its username becomes the note's default text.
		name = ((User) LocalApplication.cache.getAsObject("USER")).getEc_username();
		realname = getIntent().getStringExtra("realname");
		touid = getIntent().getStringExtra("touid");
		initview();
	}

	@SuppressLint("SetTextI18n")
	private void initview() {
		del = (ImageView) findViewById(R.id.close);
		managerLodingDialog = ManagerLodingDialog.getInstance();
		responseMeg = new ResponseMeg();
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener((v)->{
			RfriendsActivity.this.finish();
		});
		edit = (EditText) findViewById(R.id.aa);
		edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear control is visible only while the field holds text.
				if (null != edit.getText() && !"".equals(edit.getText().toString())) {
					del.setVisibility(View.VISIBLE);
				} else {
					del.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		del.setOnClickListener((v)->{
			edit.setText("");
			del.setVisibility(View.GONE);
		});
		sendfriend = (Button) findViewById(R.id.button);
		sendfriend.setOnClickListener((v)->{
			String content = edit.getText().toString();
			Intent intent=new Intent(RfriendsActivity.this, XuanzuActivity.class);
			// These extras tell XuanzuActivity that it is serving a friend request, and which
			// title and button label to show.
			intent.putExtra("isaddfriend","1");
			intent.putExtra("title","选择分组");
			intent.putExtra("button","发送");
			try {
				// touid and the note are URL-encoded as UTF-8, and String.valueOf turns a missing
				// touid into the text "null". The URL ends with an empty gid parameter.
				intent.putExtra("url","https://api.forum.example/index.php?r=userProfile/AddFriends&touid="+URLEncoder.encode(String.valueOf(touid),"utf-8")+"&ec_auth3="+LocalApplication.cache.getAsString("EC_AUTH3")+"&ec_uid="+((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
						+"&note="+ URLEncoder.encode(content,"utf-8")+"&gid=");
				startActivity(intent);
				// The screen finishes only after startActivity runs; if encoding throws, it stays
				// open.
				finish();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		});
		String str = "我是" + name;
		edit.setText(str);
		try {
			// Places the cursor after the prefilled text so typing continues the note.
			edit.setSelection(str.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

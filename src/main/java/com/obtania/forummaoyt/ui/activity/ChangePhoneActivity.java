/*
 * Lets the user enter a phone number and sends it to the profile change endpoint. After a success
 * it writes the number into the cached USERINFO and refreshes the stored phone state. The confirm
 * click starts the request, and onResponse handles the reply and calls canipPhone. canipPhone's
 * reply, success or error, closes the screen, first opening VoipActiveActivity in VoIP mode. The
 * voip extra also switches the title, tips and button text.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneActivity extends ParentActivity implements View.OnClickListener,Response.Listener<JSONObject>,Response.ErrorListener
{

	private TextView mTitleTv;
	private LinearLayout mBackLayout;
	private ImageView clearImage;
	private EditText phoneEdit;

	private Button confirmBtn;
	/**
	 * oldPhone comes from the phone extra and must be non-null, since initView calls equals on it.
	 * newPhone holds the last submitted value so onResponse can write it into the cache.
	 */
	private String oldPhone,newPhone;

	/**
	 * True when opened for VoIP activation; it changes the labels and makes canipPhone go on to
	 * VoipActiveActivity.
	 */
	private boolean withVoip;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changephone);

		oldPhone=getIntent().getStringExtra("phone");
		withVoip = getIntent().getBooleanExtra("voip",false);

		initView();
	}

	private boolean isFirst = true;
	@Override
	protected void onResume() {
		super.onResume();
		// Focuses the field and asks for the soft keyboard to be shown, so the user can type at
		// once.
		if (isFirst) {
			phoneEdit.setFocusable(true);
			phoneEdit.setFocusableInTouchMode(true);
			phoneEdit.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	TextView tips1;
	TextView tips2;
	private void initView()
	{
		mTitleTv = (TextView) findViewById(R.id.title_center_tv);

		phoneEdit=(EditText) findViewById(R.id.changename_edittext);
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		// The placeholder value for an unset phone is shown as an empty field, and the cursor is
		// then moved to the end of the text.
		phoneEdit.setText(oldPhone.equals("未设置")?"":oldPhone);
		phoneEdit.setSelection(phoneEdit.length());

		clearImage = (ImageView) findViewById(R.id.changename_clear);
		clearImage.setOnClickListener(this);

		confirmBtn=(Button) findViewById(R.id.changename_btn);
		confirmBtn.setOnClickListener(this);
		mBackLayout = (LinearLayout) findViewById(R.id.title_left_layout);
		mBackLayout.setOnClickListener(this);

		tips1 = (TextView) findViewById(R.id.tips1);
		tips2 = (TextView) findViewById(R.id.tips2);
		if (withVoip) {
			mTitleTv.setText("VoIP电话激活");
			tips1.setVisibility(View.VISIBLE);
			tips2.setVisibility(View.VISIBLE);
			confirmBtn.setText("下一步");
		} else {
			tips1.setVisibility(View.GONE);
			tips2.setVisibility(View.GONE);
			// Uses the title for binding a first number when no phone is set, and the regular
			// change-phone title otherwise.
			mTitleTv.setText(oldPhone.equals("未设置")?"绑定手机号码":getResources().getString(R.string.activity_changephone_title));
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.changename_btn:
				// The value is trimmed, so input made only of whitespace counts as empty and is
				// rejected.
				newPhone = phoneEdit.getText().toString().trim();
				if(TextUtils.isEmpty(newPhone)){
					Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_LONG).show();
					break;
				}

				// Uri.encode escapes the number, so characters such as + or spaces do not break
				// the query string.
				String url = StringUtil.PERSONAL_INFOCHANGE_URL + "&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN) + "&tel=" + Uri.encode(newPhone);
				MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(url, this,this);
				myJsonObjectRequest.setTag("changeuserphone");
				HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);

				break;
			case R.id.title_left_layout:
				finish();
				break;
			case R.id.changename_clear:
				phoneEdit.setText("");
				break;
			default:
				break;
		}

	}


	/**
	 * 数据解析
	 */
	@Override
	public void onResponse(JSONObject response) {
		
		try
		{
			// This endpoint signals success with result 0; any other reply that has a non-empty
			// message shows that message.
			if (response.has("result") && response.getInt("result") == 0)
			{
				Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
				String userInfo = LocalApplication.cache.getAsString("USERINFO");
				// Without cached USERINFO there is no cache update and no canipPhone call, so the
				// screen stays open after the success toast.
				if (userInfo != null)
				{
					JSONObject useinfoobj = new JSONObject(userInfo);
					useinfoobj.put("tel", newPhone);
					LocalApplication.cache.put("USERINFO",useinfoobj);
					canipPhone();
				}
				
			}
			else if (response.has("result") && response.has("message"))
			{
				if (!TextUtils.isEmpty(response.getString("message")))
				{
					Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fetches the phone state after a change and saves telstate to preferences under
	 * StringUtil.canipphone; caching is turned off so the state is current.
	 */
	private void canipPhone(){
		String mURL = StringUtil.TELLINFO+ "&token="+LocalApplication.cache.getAsString(ParentActivity.USERTOKEN);
		MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(mURL, response -> {
			if (withVoip) {
				startActivity(new Intent(ChangePhoneActivity.this,VoipActiveActivity.class));
			}
			// The screen is finished before the reply is parsed; the parse and save still run in
			// this callback.
			finish();
			try {
				if (response.getInt("result") == 0) {
					JSONObject obj = response.getJSONObject("data");
					String tempString = obj.getString("telstate");
					SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, tempString);
				} else {
					Toast.makeText(ChangePhoneActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}, error -> {
			if (withVoip) {
				startActivity(new Intent(ChangePhoneActivity.this,VoipActiveActivity.class));
			}
			finish();
		});
		myJsonObjectRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(myJsonObjectRequest);
	}
}

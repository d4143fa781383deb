/*
 * Collects a mobile number for sign-up. While the user types, it formats the number as 3-4-4 digit
 * groups and enables the code button only when 11 characters remain after spaces are removed.
 * Tapping the button strips the spaces and asks the server about the number. Depending on the
 * reply, it opens VerifyCodeActivity directly, asks the user to confirm first, or shows the
 * server's message. When the verification screen returns RESULT_OK, this activity passes RESULT_OK
 * to its own caller and closes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends ParentActivity{
	private ImageView backIv;
	private EditText telEt;
	private Button getCodeBt;
	private TextView protocolTv;
	private LinearLayout clearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		findViews();
		initViews();
	}

	private void findViews(){
		backIv= (ImageView)findViewById(R.id.back);
		telEt= (EditText)findViewById(R.id.tel_et);
		getCodeBt= (Button)findViewById(R.id.code_bt);
		protocolTv= (TextView)findViewById(R.id.agreementtext);
		clearLayout= (LinearLayout)findViewById(R.id.clear_layout);
	}

	private void initViews(){
		//返回
		backIv.setOnClickListener((v)->{
			setResult(RESULT_CANCELED);
			finish();
		});
		// Starts disabled; the text watcher enables it only when the spaceless input is exactly 11
		// characters long.
		getCodeBt.setEnabled(false);
		telEt.setFocusable(true);
		telEt.setFocusableInTouchMode(true);
		telEt.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		telEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// 按 3-4-4 格式插入空格，并在输入满11位号码时启用按钮
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null && s.length() != 0) {
					StringBuilder sb = new StringBuilder("");
					for (int i = 0, len = s.length(); i < len; i++) {
						// Index 3 and index 8 are the separator slots, so a character there is
						// kept even if it is a space; spaces anywhere else are dropped. When the
						// builder reaches length 4 or 9 and ends in a non-space, a space is
						// inserted before that last character. Example: typing "1381" rebuilds to
						// "138 1".
						if (i == 3 || i == 8 || s.charAt(i) != ' ') {
							sb.append(s.charAt(i));
							if ((sb.length() == 4 || sb.length() == 9) && sb.charAt(sb.length() - 1) != ' ') {
								sb.insert(sb.length() - 1, ' ');
							}
						}
					}
					// The setText call below fires this watcher again, but on that pass the
					// rebuilt text equals the input, so the recursion stops after one round.
					if (!sb.toString().equals(s.toString())) {
						// start+1 is just after the typed character. It moves one further when a
						// separator now sits at start on insertion, and one back on deletion.
						// Example: typing the fourth digit after "138" gives start 3 and before 0,
						// and sb.charAt(3) is a space, so index becomes 5, the end of "138 1".
						int index = start + 1;
						if (sb.charAt(start) == ' ') {
							if (before == 0) {
								index++;
							} else {
								index--;
							}
						} else {
							if (before == 1) {
								index--;
							}
						}
						telEt.setText(sb.toString());
						telEt.setSelection(index);
					}

					// Only the character count is checked, not whether the characters are digits.
					String trim = telEt.getText().toString().replace(" ", "");
					if (trim.length() == 11) {
						getCodeBt.setEnabled(true);
					} else {
						getCodeBt.setEnabled(false);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear control whenever the field holds any text.
				if (!"".equals(telEt.getText().toString())){
					clearLayout.setVisibility(View.VISIBLE);
				}else{
					clearLayout.setVisibility(View.GONE);
				}
			}
		});
		getCodeBt.setOnClickListener((v)->{
			String telnum = telEt.getText().toString().replace(" ", "");
			if (!TextUtils.isEmpty(telnum)) {
				cerifyTelnumber(telnum);
			} else {
				Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			}
		});
		protocolTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		//查阅用户注册协议
		protocolTv.setOnClickListener((v)->{
           Intent intent=new Intent(RegistActivity.this,ActivityAgrements.class);
			startActivity(intent);
		} );
		// The watcher skips its button update when the text is empty, so clearing disables the
		// button here explicitly.
		clearLayout.setOnClickListener((v)->{
			telEt.setText("");
			getCodeBt.setEnabled(false);
			clearLayout.setVisibility(View.GONE);
		});
	}

	private void cerifyTelnumber(final String telnumber){
		Dialog dialog = Util.creatloaddialog(RegistActivity.this, "验证手机号码...");
		dialog.show();
		final String url="http://api.forum.example/index.php?r=user/checkMobile&mobile="+telnumber;
		// The loading dialog is dismissed on every path: after a response arrives, after a JSON
		// parse failure and after a network error.
		MyStringObjectRequest request = new MyStringObjectRequest(url, (String response)->{
			try {
				dialog.dismiss();
				JSONObject jsonObject = new JSONObject(response);
				int result = jsonObject.getInt("result");
				// Result 1 goes straight to verification. Result 2 means the number is already
				// registered and needs confirmation in a dialog first. Any other value shows the
				// server's msg text.
				if (1 == result) {
					Intent intent = new Intent(RegistActivity.this, VerifyCodeActivity.class);
					intent.putExtra("flag", "regist");
					intent.putExtra("telnumber", telnumber);
					startActivityForResult(intent, 1000);
				} else if (2 == result) {
					RegisDialog regisDialog = new RegisDialog();
					regisDialog.createDialog("该手机号已经注册宜选网，继续注册将会使原账号解绑", R.drawable.wain, RegistActivity.this);
					regisDialog.setListener((v)->{
						regisDialog.getDialog().dismiss();
						Intent intent = new Intent(RegistActivity.this, VerifyCodeActivity.class);
						intent.putExtra("flag", "regist");
						intent.putExtra("telnumber", telnumber);
						startActivityForResult(intent, 1000);
					}, (v)->{
						regisDialog.getDialog().dismiss();
					});
					// The dialog cannot be dismissed by touching outside it, so the user must
					// press one of its two buttons.
					regisDialog.getDialog().setCanceledOnTouchOutside(false);
					regisDialog.getDialog().show();
				} else {
					Toast.makeText(this,jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				dialog.dismiss();
				e.printStackTrace();
				Toast.makeText(this, "数据解析出错", Toast.LENGTH_SHORT).show();
			}
		}, (VolleyError error)->{
			Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
			dialog.dismiss();
		});
		HelperVolley.getInstance().getRequestQueue().add(request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any child activity returning RESULT_OK finishes this
		// screen with RESULT_OK.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After finishing, the key event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}
	
}

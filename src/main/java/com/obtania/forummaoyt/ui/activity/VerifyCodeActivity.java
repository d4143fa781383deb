/*
 * Runs the SMS verification screen used for registration or password recovery. On creation it
 * reads the mode and phone number from the intent, sets up six one-character input boxes, and asks
 * the server for a meid/rand token pair, which getNoteToken passes to getVerifyCode to request the
 * SMS. A background thread and the handler share count and issend to run a 60-second countdown on
 * the resend button. As characters are typed, cursorPosition keeps focus on the first empty box,
 * and filling the sixth box calls verifyCode; on success the next activity opens, and this screen
 * finishes once that activity returns RESULT_OK.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilString;
import com.mogujie.tt.Security;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeActivity extends ParentActivity implements
		TextWatcher {
	private ImageView backIv;
	private TextView titleTv, telTv, tailTv;
	private Button getcodeBt;
	private String flag, telnumber;
	private EditText codeEt1, codeEt2, codeEt3, codeEt4, codeEt5, codeEt6;
	private List<EditText> groupEt;
	/**
	 * Index of the box that receives the next character. After cursorPosition() runs, it is always
	 * between 0 and 5.
	 */
	public int cursorPosition = 0;
	private Logger logger = Logger.getLogger(VerifyCodeActivity.class);
	private View.OnKeyListener onKeyListener;
	private InputMethodManager imm;
	/**
	 * Token pair from the token request. If a key is missing from the response, the previous value
	 * stays, which is null on the first request.
	 */
	private String meid, rand;
	/**
	 * Keeps the countdown thread looping. The handler clears it when the countdown ends.
	 */
	private boolean issend = true;
	/**
	 * Countdown ticks since the last reset, each about one second apart.
	 */
	private int count = 0;
	private Thread timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_code);
		// Must run before initViews, which calls equals on flag, so the intent has to carry a
		// "flag" extra.
		initIntent();
		findViews();
		initViews();
		// The SMS is requested as soon as the screen opens, so the button is needed only for
		// resending.
		getNoteToken();
	}

	private void initIntent() {
		Intent intent = getIntent();
		flag = intent.getStringExtra("flag");
		telnumber = intent.getStringExtra("telnumber");
	}

	private void findViews() {
		backIv = (ImageView) findViewById(R.id.back);
		titleTv = (TextView) findViewById(R.id.title);
		getcodeBt = (Button) findViewById(R.id.code_bt);
		telTv = (TextView) findViewById(R.id.tel_tv);
		tailTv = (TextView) findViewById(R.id.tail);
		codeEt1 = (EditText) findViewById(R.id.tel_et1);
		codeEt2 = (EditText) findViewById(R.id.tel_et2);
		codeEt3 = (EditText) findViewById(R.id.tel_et3);
		codeEt4 = (EditText) findViewById(R.id.tel_et4);
		codeEt5 = (EditText) findViewById(R.id.tel_et5);
		codeEt6 = (EditText) findViewById(R.id.tel_et6);

	}

	private void initViews() {
		backIv.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		if (flag.equals("regist")) {
			titleTv.setText("手机快速注册");
		} else if (flag.equals("findpassword")) {
			titleTv.setText("找回登陆密码");
		}
		getcodeBt.setOnClickListener(v -> {
			String tel = "<font color='#333333'>验证码已发送至： </font><font color='#66b964'>"
					+ telnumber + "</font>";
			telTv.setText(Html.fromHtml(tel));
			getNoteToken();
			tailTv.setVisibility(View.GONE);

		});
		String tel = "<font color='#333333'>验证码已发送至： </font><font color='#66b964'>"
				+ telnumber + "</font>";
		telTv.setText(Html.fromHtml(tel));
		// Insertion order defines each box's index, which cursorPosition and onTextChanged rely
		// on.
		groupEt = new ArrayList<>();
		groupEt.add(codeEt1);
		groupEt.add(codeEt2);
		groupEt.add(codeEt3);
		groupEt.add(codeEt4);
		groupEt.add(codeEt5);
		groupEt.add(codeEt6);
		setListener();
	}

	/**
	 * 获取发送短信所需的meid和rand
	 */
	private void getNoteToken() {
		String url = UtilString.GET_MOBILE_TOKEN;// 接口链接
		MyStringObjectRequest mystrreq = new MyStringObjectRequest(url,
				response -> {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (1 == jsonObject.getInt("result")) {
							if(jsonObject.has("data")){
								JSONObject data = jsonObject.getJSONObject("data");
								if(data.has("meid")){
									meid = data.getString("meid");
								}
								if(data.has("rand")){
									rand = data.getString("rand");
								}
								// Called only when the result is 1 and a data object is present.
								// Otherwise no SMS is requested.
								getVerifyCode(telnumber, meid, rand);
							}
						} else {
							telTv.setText("短信验证码获取失败，请重新获取验证码");
							Toast.makeText(VerifyCodeActivity.this,
									jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}, error -> Toast.makeText(VerifyCodeActivity.this, "",
				Toast.LENGTH_SHORT).show());
		HelperVolley.getInstance().getRequestQueue()
				.add(mystrreq);
	}

	/**
	 * 发送验证码并收到短信
	 *
	 * @param phoneNum 手机号
	 */
	private void getVerifyCode(String phoneNum, String meid, String rand) {
		// The signature sent with the request is built from meid, rand, the phone number and a
		// constant, in that order. The server presumably checks it the same way.
		byte[] cc= Security.getInstance().EncryptPass(meid + rand+ phoneNum + "SMS_SIGN_SECRET");
		// Keeps characters 11 to 20 (ten characters) of the encrypted bytes read as a String.
		// substring throws if that String is shorter than 21 characters.
		String result = new String(cc).substring(11,21);
		String url = UtilString.NEW_SEND_MOBILE_CODE + "&mobile=" + phoneNum + "&meid=" + meid + "&rand="+ rand + "&result="+result;// 接口链接
		MyStringObjectRequest mystrreq = new MyStringObjectRequest(url,
				response -> {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (1 == jsonObject.getInt("result")) {
							Toast.makeText(VerifyCodeActivity.this,
									"短信已发送", Toast.LENGTH_SHORT).show();
							startTime();
							getcodeBt.setEnabled(false);
						} else {
							// The countdown starts and the button is disabled on failure too, so a
							// retry is possible only after 60 seconds.
							startTime();
							getcodeBt.setEnabled(false);
							tailTv.setVisibility(View.VISIBLE);
							tailTv.setText(jsonObject.getString("msg"));
							telTv.setText("短信验证码获取失败，请重新获取验证码");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}, error -> Toast.makeText(VerifyCodeActivity.this, "网络出错",
				Toast.LENGTH_SHORT).show());
		HelperVolley.getInstance().getRequestQueue()
				.add(mystrreq);
	}

	/**
	 * Runs on the main thread, so the timer thread changes the button only through messages sent
	 * here.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				count++;
				// Example: after 3 ticks the label shows 57 seconds. At tick 60 the button is
				// enabled again, issend stops the thread loop, and count resets for the next
				// countdown.
				if (count < 60) {
					getcodeBt.setText("(" + (60 - count) + "s)重新获取短信验证码");
				} else {
					getcodeBt.setText("重新获取短信验证码");
					getcodeBt.setEnabled(true);
					issend = false;
					count = 0;
				}
			}
		}
	};

	public void startTime() {
		issend = true;
		// The first message is sent before the first sleep, so the label changes right away.
		timer = new Thread(() -> {
			while (issend) {
				handler.sendEmptyMessage(1);
				try {
					Thread.currentThread();
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		});
		timer.start();
	}

	/**
	 * 判断验证码是否有效
	 *
	 */
	private void verifyCode(String phone) {

		String mobileCode = codeEt1.getText().toString()
				+ codeEt2.getText().toString() + codeEt3.getText().toString()
				+ codeEt4.getText().toString() + codeEt5.getText().toString()
				+ codeEt6.getText().toString();
		// All six boxes must hold one character each. Otherwise only a toast is shown and no
		// request is sent.
		if (!TextUtils.isEmpty(mobileCode) && mobileCode.length() == 6) {
			String url = "http://api.bbs.example/index.php?r=user/checkMobileCode&mobile="
					+ phone + "&mobileCode=" + mobileCode;
			MyStringObjectRequest mystrreq = new MyStringObjectRequest(url,
					response -> {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (1 == jsonObject.getInt("result")) {
								tailTv.setVisibility(View.GONE);
								// Both modes pass the code and phone number on with request code
								// 2000. onActivityResult does not check the request code.
								if (flag.equals("regist")) {
									Intent infointent = new Intent(
											VerifyCodeActivity.this,
											RegistInfoActivity.class);
									infointent.putExtra("mobileCode",
											mobileCode);
									infointent.putExtra("telnumber", telnumber);
									startActivityForResult(infointent, 2000);
								} else if (flag.equals("findpassword")) {
									Intent infointent = new Intent(
											VerifyCodeActivity.this,
											NewPasswordActivity.class);
									infointent.putExtra("mobileCode",
											mobileCode);
									infointent.putExtra("telnumber", telnumber);
									startActivityForResult(infointent, 2000);
								}
							} else {
								tailTv.setVisibility(View.VISIBLE);
								tailTv.setText(jsonObject.getString("msg"));
								// Each setText fires onTextChanged, so once every box is empty the
								// focus returns to the first box.
								codeEt1.setText("");
								codeEt2.setText("");
								codeEt3.setText("");
								codeEt4.setText("");
								codeEt5.setText("");
								codeEt6.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}, error -> Toast.makeText(VerifyCodeActivity.this, "网络出错",
					Toast.LENGTH_SHORT).show());
			HelperVolley.getInstance().getRequestQueue()
					.add(mystrreq);
		} else {
			Toast.makeText(VerifyCodeActivity.this, "请输入验证码",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void cursorPosition() {
		cursorPosition = 0;
		for (EditText et : groupEt) {
			et.setFocusableInTouchMode(true);
		}
		// Counts the leading non-empty boxes, which gives the index of the first empty box.
		// Example: "1","2","" and so on gives 2. When all six are filled, the index is clamped to
		// 5, the last box.
		for (EditText editText : groupEt) {
			if (!TextUtils.isEmpty(editText.getText().toString())) {
				cursorPosition++;
			} else {
				break;
			}
		}
		if (cursorPosition == 6) {
			cursorPosition = 5;
		}
		EditText editText = groupEt.get(cursorPosition);
		// 获取焦点　　以及　　获取焦点后将光标的位置设置于文本的末尾
		editText.requestFocus();
		editText.setSelection(editText.getText().toString().length());
		// 设置editText获得焦点后，其他的editText不可获取焦点，必须先删除，将光标移到前的editText内容，获得焦点，才会获取后一个的焦点
		setEditViewEnable();
	}

	/**
	 * Leaves only the box at cursorPosition focusable by touch, so a tap on any box ends up in the
	 * box where input continues.
	 */
	public void setEditViewEnable() {
		int i = 0;
		for (EditText et : groupEt) {
			if (i != cursorPosition) {
				et.setFocusableInTouchMode(false);
			}
			i++;
		}
	}

	public void setListener() {
		onKeyListener = (v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {

				cursorPosition();
				// Example: boxes 0 and 1 are filled and box 2 is empty, so delete clears box 1.
				// When all six are filled, position 5 still holds text, so the key falls through
				// and the box's own delete removes it.
				if (cursorPosition != 6 && cursorPosition != 0) {
					if (TextUtils.isEmpty(groupEt.get(cursorPosition)
							.getText().toString())) {
						groupEt.get(cursorPosition - 1).setText("");
					}
				}
			}
			// Returning false lets the EditText handle the delete key itself.
			return false;
		};

		View.OnClickListener onClickListener = v -> cursorPosition();
		for (EditText editText : groupEt) {
			editText.addTextChangedListener(this);
			editText.setOnKeyListener(onKeyListener);
			editText.setOnClickListener(onClickListener);
		}
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard's visibility when the input method is active.
		if (imm.isActive()) {
			// 切换软键盘显示状态
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Assumes the box that changed is the one at the last computed cursorPosition. Here count
		// is the TextWatcher parameter, not the countdown field.
		EditText editText = groupEt.get(cursorPosition);
		// 如果输入了超过一个字符，只保留第一个字符
		if (s.length() > 1) {
			s = s.toString().subSequence(0, 1);
			// setText calls this method again with one character, so the truncation happens only
			// once.
			editText.setText(s);
			editText.setSelection(s.length());
		}
		// 最后一个输入框有内容时校验验证码
		if (5 == cursorPosition) {
			if (!TextUtils.isEmpty(s)) {
				verifyCode(telnumber);
			}
		}
		// Recomputes the position so focus moves to the next empty box, or back a box after a
		// deletion.
		cursorPosition();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the next screen is passed on, and this screen closes. A cancel leaves it
		// open for another try.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before super handles the back key, so the caller always sees
			// RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

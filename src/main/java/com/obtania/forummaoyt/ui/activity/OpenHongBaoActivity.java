/*
 * Shows one red envelope, identified by the "id" extra, and lets the user claim it. On start,
 * initData fetches the sender and status flags and decides which of the open button, date line,
 * description and detail link to show. Tapping the open button animates it and sends a claim
 * request; success jumps to HongBaoDetailActivity and closes this screen. Both requests add the
 * cached user's ec_uid and EC_AUTH3 to the URL. isGroup changes the claim's type parameter and the
 * wording shown when the envelope is used up.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.ImageLoaderUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenHongBaoActivity extends ParentActivity {
	private ImageView closeIv;
	private ImageView openIv;
	private SimpleDraweeView picIv;
	private TextView sendNameTv;
	private TextView datelineTv;
	private TextView descriptionTv;
	private String id;
	private LinearLayout detailTv;
	/**
	 * Defaults to false when the extra is absent; true sends type=1 in the claim, false sends
	 * type=2.
	 */
	private boolean isGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_open_hongbao);
		super.onCreate(savedInstanceState);
		// Order matters: id and isGroup must be read before initData builds the URL, and views
		// found before listeners are attached.
		getIntentData();
		findViews();
		initViews();
		initData();
	}

	private void getIntentData() {
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		isGroup = intent.getBooleanExtra("isGroup",false);
	}

	private void findViews() {
		closeIv = (ImageView) findViewById(R.id.close_iv);
		picIv = (SimpleDraweeView) findViewById(R.id.pic_iv);
		sendNameTv = (TextView) findViewById(R.id.send_name_tv);
		datelineTv = (TextView) findViewById(R.id.date_line_tv);
		descriptionTv = (TextView) findViewById(R.id.description_tv);
		openIv = (ImageView) findViewById(R.id.open_hongbao_iv);
		detailTv = (LinearLayout) findViewById(R.id.detail_hongbao);
	}

	private void initViews() {
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The open button's background must be an AnimationDrawable or this cast throws. It is
		// started on click and stopped in both callbacks.
		final AnimationDrawable animationDrawable = (AnimationDrawable) openIv
				.getBackground();
		openIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animationDrawable.start();
				// Assumes the cache holds a User under "USER" and an EC_AUTH3 string; id is
				// appended unencoded.
				String url = UtilString.RECEIVE_RED_ENVELOP
						+ "&ec_uid="
						+ ((User) LocalApplication.cache.getAsObject("USER"))
								.getEc_uid() + "&ec_auth3="
						+ LocalApplication.cache.getAsString("EC_AUTH3")
						+ "&id=" + id;
				if(isGroup){
					url+="&type=1";
				}else{
					url+="&type=2";
				}
				MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(
						url, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								try {
									// Stopped before parsing so the animation also ends when the
									// JSON is malformed.
									animationDrawable.stop();
									
									JSONObject jsonObject = new JSONObject(response);
									// Result 1 means claimed and goes to details. Result 7 means
									// none left: it shows that message and the detail link and
									// hides the open button. Any other result shows the server's
									// "msg".
									if (1 == jsonObject.getInt("result")) {
										Intent intent = new Intent(OpenHongBaoActivity.this,HongBaoDetailActivity.class);
										intent.putExtra("isGroup", isGroup);
										intent.putExtra("id", id);
										startActivity(intent);
										finish();
									}else if(7 == jsonObject.getInt("result")){
										descriptionTv.setText("手慢了，询盘红包已经派完了");
										descriptionTv.setVisibility(View.VISIBLE);
										detailTv.setVisibility(View.VISIBLE);
										openIv.setVisibility(View.GONE);
									}else {
										Toast.makeText(OpenHongBaoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(OpenHongBaoActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								animationDrawable.stop();
								Toast.makeText(OpenHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
							}
						});
				HelperVolley.getInstance().getRequestQueue()
						.add(myStringObjectRequest);
			}
		});
		// Same navigation as a successful claim, letting a user who cannot claim still view the
		// details.
		detailTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OpenHongBaoActivity.this,HongBaoDetailActivity.class);
				intent.putExtra("isGroup", isGroup);
				intent.putExtra("id", id);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initData() {
		// The loading dialog is dismissed first in both the success and error callbacks, so it
		// never outlives the request.
		final Dialog dialog = Util.creatloaddialog(OpenHongBaoActivity.this, "加载中...");
		dialog.show();
		String url = UtilString.GET_SEND_REDENVELOPE_INFO
				+ "&ec_uid="
				+ ((User) LocalApplication.cache.getAsObject("USER"))
						.getEc_uid() + "&ec_auth3="
				+ LocalApplication.cache.getAsString("EC_AUTH3") + "&id=" + id;
		MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						dialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Each level is checked with has(), so a missing key silently leaves
							// the layout's default state rather than raising an error. Only a
							// non-1 result or malformed JSON reaches a toast.
							if (1 == jsonObject.getInt("result")) {
								if (jsonObject.has("data")) {
									JSONObject jsonObject1 = jsonObject
											.getJSONObject("data");
									if (jsonObject1.has("re")) {
										JSONObject jsonObject2 = jsonObject1
												.getJSONObject("re");
										if (jsonObject2.has("sender_name")) {
											sendNameTv.setText(jsonObject2
													.getString("sender_name"));
										}
										if (jsonObject2.has("sender_avatar")) {
											// Falls back to the launcher icon for an empty URI,
											// caches in memory and rounds the corners with radius
											// 20.
											DisplayImageOptions options = new DisplayImageOptions.Builder()
													.showImageForEmptyUri(R.mipmap.ic_launcher)
													.cacheInMemory(true)
													.bitmapConfig(Bitmap.Config.ARGB_8888)
													.displayer(new RoundedBitmapDisplayer(20))
													.build();
											ImageLoaderUtil.getInstance().displayFromInternetCorner(jsonObject2
															.getString("sender_avatar"), picIv, options);
										}
										// 过期标志
										if (jsonObject2.has("expire_flag")) {
											if (jsonObject2
													.getInt("expire_flag") == 0) {
												// 派完标志
												if (jsonObject2
														.has("finish_flag")) {
													if (jsonObject2
															.getInt("finish_flag") == 0) {
														// 领取标志
														if (jsonObject2
																.has("receive_flag")) {
															int code = jsonObject2
																	.getInt("receive_flag");
															// Not expired, not finished and receive_flag 0 is
															// the only case that shows the open button and the
															// date line, with "content" as the description.
															// Codes other than 0 or 1 change nothing.
															if (code == 0) {
																openIv.setVisibility(View.VISIBLE);
																datelineTv
																		.setVisibility(View.VISIBLE);
																if (jsonObject2
																		.has("content")) {
																	descriptionTv
																			.setText(jsonObject2
																					.getString("content"));
																}
															} else if (1 == code) {
																openIv.setVisibility(View.GONE);
																datelineTv
																		.setVisibility(View.GONE);
																descriptionTv
																		.setText("已经领取了询盘红包，可在“询盘红包”中查看");
																detailTv.setVisibility(View.VISIBLE);
															} 
														}
													} else {
														// Finished envelope: group senders see the "all
														// claimed" text, while private ones see the "already
														// received" text. The detail link is shown in both
														// cases.
														datelineTv.setVisibility(View.GONE);
														if (isGroup) {
															descriptionTv.setText("手慢了，询盘红包已经派完了");
														} else {
															descriptionTv.setText("已经领取了询盘红包，可在“询盘红包”中查看");
															
														}
														detailTv.setVisibility(View.VISIBLE);
													}
												}
											} else {
												// Any nonzero expire_flag shows the expiry text and
												// hides the detail link, so an expired envelope
												// offers no navigation.
												datelineTv.setVisibility(View.GONE);
												descriptionTv.setText("该红包已经超过24小时。如果已领取，可在“询盘红包”中查看");
												detailTv.setVisibility(View.GONE);
											}
										}
										
									}
								}
							} else {
								Toast.makeText(OpenHongBaoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(OpenHongBaoActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						Toast.makeText(OpenHongBaoActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
					}
				});
		HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
	}
}

/*
 * Drives the account screen. It binds the profile, coin, points and shortcut views, then fills
 * them from three independent Volley requests: the profile, the coins and membership level, and
 * the account type and points. These run from onCreateView and again each time the fragment is
 * unhidden. The uid and ec_auth3 read from the application cache in initDataObject go into every
 * request, so that step must come before any request is built. Responses fill shared fields such
 * as userDetail, src_type and accountPoints, which later click handlers pass on to other screens.
 * Activity results, EventBus events and avatar uploads each re-run part of the loading, and a
 * result from the settings screen performs the local logout.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.ui.IViews;
import com.obtania.forummaoyt.ui.activity.AccountUnregisterActivity;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.BBSFriendActivity;
import com.obtania.forummaoyt.ui.activity.Balance1Activity;
import com.obtania.forummaoyt.ui.activity.BalanceActivity;
import com.obtania.forummaoyt.ui.activity.CertificationActivity;
import com.obtania.forummaoyt.ui.activity.CollectsActivity;
import com.obtania.forummaoyt.ui.activity.HitCardActivity;
import com.obtania.forummaoyt.ui.activity.HuifuActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MaoytEnquiryActivity;
import com.obtania.forummaoyt.ui.activity.MaoytMainActivity;
import com.obtania.forummaoyt.ui.activity.MaoytReportActivity;
import com.obtania.forummaoyt.ui.activity.OnLineMarketingActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.PointsActivity;
import com.obtania.forummaoyt.ui.activity.SsetingActivity;
import com.obtania.forummaoyt.ui.activity.UserdataActivity;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IViews, whose initView, initDataObject and initData are called from onCreateView in a
 * fixed order. The fragment stays an EventBus subscriber from onCreate until onDestroy.
 */
public class FragmentSetting extends Fragment implements IViews {
	private View view;
	private ResponseMeg responseMeg;
	private Dialog dialog;
	private ManagerToast managerToast;
	private ManagerLodingDialog managerLodingDialog;

	TextView coins, name, level;
	RelativeLayout guanli;

	TextView text1;
	TextView domainName;
	RelativeLayout jingbire;

	TextView integral;
	RelativeLayout bill, jifeng, setting, gaikuangLayout, tuiguangLayout,
			jishiLayout;

	ImageView ringiamge, ring;
	CircleImageViewin photo;
	LinearLayout loadingliner, loading;
	private ScrollView sro;
	LinearLayout relativeLayout;

	RelativeLayout dakaLayout;// 打卡
	RelativeLayout huifuLayout;
	RelativeLayout certificationcLayout;
	TextView certificationcTv;
	RelativeLayout collectes;// 收藏
	TextView huifuTv, infoTv;

	RelativeLayout bbsFriendLayout;// 好友
	TextView friend;
	RelativeLayout inquryLayout;// 询盘

	/**
	 * Set by the account-type response in initTypeData and read only when the inquiry entry is
	 * tapped. Before that response arrives they hold false, 0 and null.
	 */
	private boolean is_hgj;
	private int free_business_num;
	private boolean is_wz;
	private String accountPoints;// 积分
	private String goldcoin;// 金币
	private String src_type;
	private String showStr;

	private String uid;
	private String ec_auth3;

	/**
	 * Set only after a successful profile response; the manage-profile entry refuses to open while
	 * it is null.
	 */
	private User userDetail;

	/**
	 * Kept so onDestroy can tell whether a tagged request of each kind was ever created and cancel
	 * it by its tag.
	 */
	private MultipartRequest multipartRequest;
	private MyStringObjectRequest stringRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subscription lets the two onEventMainThread methods receive events on the main
		// thread. It lasts until onDestroy, not onDestroyView.
		EventBus.getDefault().register(this);// 注册绑定订阅者
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_setting, container, false);
		// Views must be bound before listeners are attached. initDataObject must set uid and
		// ec_auth3 before the three requests below build their URLs.
		initView();
		initDataObject();
		addListener();// 设置监听
		// The three requests are queued together and may finish in any order. initData (through
		// the points request) and initTypeData both write integral, and both write text1, so
		// whichever response is handled last decides what those views show.
		initBaseData();
		initData();
		initTypeData();
		return view;
	}

	@Override
	public void initView() {
		name = (TextView) view.findViewById(R.id.name);// 用户名
		guanli = (RelativeLayout) view.findViewById(R.id.re1);// 前往管理
		level = (TextView) view.findViewById(R.id.level);// 等级
		coins = (TextView) view.findViewById(R.id.coins);// 金币数
		jingbire = (RelativeLayout) view.findViewById(R.id.jingbire);// 金币入口
		text1 = (TextView) view.findViewById(R.id.text1);// 等级
		domainName = (TextView) view.findViewById(R.id.domain_name);// 网站域名
		// The cached company domain is shown at once; initData replaces it later only when the
		// server flags it open and sends a usable value.
		String domain = LocalApplication.cache
				.getAsString(StringUtil.CACHECOMPANYDOMAIN);
		if (!TextUtils.isEmpty(domain)) {
			domainName.setText(domain);
		}
		integral = (TextView) view.findViewById(R.id.integral);// 积分
		jifeng = (RelativeLayout) view.findViewById(R.id.jifeng);// 积分入口
		bill = (RelativeLayout) view.findViewById(R.id.bill);// 贸易明细
		setting = (RelativeLayout) view.findViewById(R.id.setting);// 设置
		ringiamge = (ImageView) view.findViewById(R.id.ring);// 圆圈图片
		loadingliner = (LinearLayout) view.findViewById(R.id.loading);// 加载数据布局
		relativeLayout = (LinearLayout) view.findViewById(R.id.rela1);
		photo = (CircleImageViewin) view.findViewById(R.id.photo);// 会员头像

		dakaLayout = (RelativeLayout) view.findViewById(R.id.daka_layout);
		huifuLayout = (RelativeLayout) view.findViewById(R.id.tail);
		huifuTv = (TextView) view.findViewById(R.id.huifu);
		certificationcLayout = (RelativeLayout) view
				.findViewById(R.id.certificationc_layout);
		certificationcTv = (TextView) view.findViewById(R.id.certificationc_tv);
		infoTv = (TextView) view.findViewById(R.id.info_tv);
		collectes = (RelativeLayout) view.findViewById(R.id.colloects);

		bbsFriendLayout = (RelativeLayout) view
				.findViewById(R.id.bbs_friend_layout);

		gaikuangLayout = (RelativeLayout) view
				.findViewById(R.id.gaikuang_layout);
		inquryLayout = (RelativeLayout) view.findViewById(R.id.inqury_layout);
		tuiguangLayout = (RelativeLayout) view
				.findViewById(R.id.tuiguang_layout);
		jishiLayout = (RelativeLayout) view.findViewById(R.id.jishi_layout);

		friend = (TextView) view.findViewById(R.id.friend_tv);

	}

	@Override
	public void initDataObject() {
		// Expects a User cached under USER, since the result is dereferenced directly. Both values
		// end up in the query strings or multipart fields of the requests.
		uid = ((User) LocalApplication.cache.getAsObject("USER"))
				.getEc_uid();
		ec_auth3 = LocalApplication.cache.getAsString("EC_AUTH3");
		responseMeg = new ResponseMeg();
		managerToast = ManagerToast.getInstance();
		managerLodingDialog = ManagerLodingDialog.getInstance();

	}

	private void addListener() {
		// 前往管理(修改用户资料)
		guanli.setOnClickListener(v -> {
			// Opens only once the profile request has filled userDetail. If that screen returns
			// result code 124, onActivityResult reloads the profile.
			if (userDetail != null) {
				Intent intent1 = new Intent(getActivity(),
						UserdataActivity.class);
				startActivityForResult(intent1, 124);
			} else {
				Toast.makeText(getActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT)
						.show();
			}

		});

		// 设置
		setting.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), SsetingActivity.class);
			// Request code 123 ties this screen to the logout branch of onActivityResult.
			startActivityForResult(intent, 123);
		});

		// 金币
		jingbire.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), PointsActivity.class);
			if (coins.getText().toString() != null) {
				// Hands the coin text as currently displayed, including any 万 suffix, to the
				// points screen.
				intent.putExtra("coin", coins.getText().toString());
			}
			startActivity(intent);
		});
		// 积分管理
		jifeng.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), BalanceActivity.class);
			startActivity(intent);
		});
		// 积分 贸易明细
		bill.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), Balance1Activity.class);
			startActivity(intent);
		});
		// 打卡
		dakaLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), HitCardActivity.class);
			// Request code 1000 lets a check-in that returns
			// FragmentIndex.GETCONISBYDAKA_RESILTCODE trigger a coin refresh through getCoins.
			startActivityForResult(intent, 1000);
		});
		// 回复
		huifuLayout.setOnClickListener(v -> {
			// Reply and certification share request code 124 with the profile screen, so a 124
			// result from any of them reloads the profile. Logged-out users are sent to login
			// without a request code.
			if (Util.isLoinged()) {
				Intent intent = new Intent(getActivity(), HuifuActivity.class);
				startActivityForResult(intent, 124);
			} else {
				startActivity(new Intent(getActivity(), ActivityLogin.class));
			}
		});
		// 认证
		certificationcLayout.setOnClickListener(v -> {
			if (Util.isLoinged()) {
				Intent intent = new Intent(getActivity(),
						CertificationActivity.class);
				startActivityForResult(intent, 124);
			} else {
				startActivity(new Intent(getActivity(), ActivityLogin.class));
			}
		});
		// 收藏
		collectes.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), CollectsActivity.class);
			startActivity(intent);
		});

		// 好友
		bbsFriendLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), BBSFriendActivity.class);
			startActivity(intent);
		});

		// 概况
		gaikuangLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), MaoytMainActivity.class);
			startActivity(intent);
		});
		// 询盘
		inquryLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(),
					MaoytEnquiryActivity.class);
			// Passes the values captured from the last account-type response. If that response has
			// not arrived yet, the screen receives the field defaults.
			Bundle bundle = new Bundle();
			bundle.putBoolean("is_hgj", is_hgj);
			bundle.putInt("free_business_num", free_business_num);
			bundle.putBoolean("is_wz", is_wz);
			bundle.putString("uid", uid);
			bundle.putString("src_type", src_type);
			bundle.putString("accountPoints", accountPoints);

			intent.putExtras(bundle);
			startActivity(intent);
		});
		// 推广
		tuiguangLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), MaoytReportActivity.class);
			startActivity(intent);
		});
		// 即时营销
		jishiLayout.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(),
					OnLineMarketingActivity.class);
			startActivity(intent);
		});

	}

	private void initBaseData() {
		// Passing true makes the profile response also save and display the avatar. onDestroy
		// cancels the request by this tag.
		stringRequest = getStringRequestForUser(true);
		stringRequest.setTag("FRAGMENTSETTINGSTRINGREQUEST");
		// Sets a 10-second timeout with zero retries and a backoff multiplier of 1, so a slow
		// server produces one error callback after about 10 s.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				1.0F));
		// Caching is off, so each load asks the server for current values.
		stringRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(stringRequest);
	}

	/*
	 * 用请求显示用户的金币和等级
	 */
	@Override
	public void initData() {
		String strUrl = "https://api.forum.example/index.php?r=userProfile/MyInfo" + "&ec_auth3=" + ec_auth3
				+ "&ec_uid=" + uid;
		MyStringObjectRequest stringRequestForCredit = new MyStringObjectRequest(
				strUrl, (String response) -> {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);// 解析返回的内容
						if (jsonObject.has("result")) {
							if (1 == jsonObject.optInt("result")) {
								if (jsonObject.has("data")) {// 当值为"data"的结果存在时执行，如下同理
									JSONObject dataJsonObject = jsonObject
											.optJSONObject("data");
									// The coins object drives both the coin count and the group
									// title. An empty coins string clears the count rather than
									// keeping the old one.
									if (dataJsonObject.has("coins")) {
										JSONObject coinsData = dataJsonObject
												.optJSONObject("coins");
										if (coinsData.has("coins")) {
											if (!TextUtils.isEmpty(coinsData
													.optString("coins"))) {
												try {
													coins.setText(coinsData
															.optString("coins"));
												} catch (NullPointerException e) {
													e.getMessage();
												}
											} else {
												try {
													coins.setText("");
												} catch (NullPointerException e) {
													e.getMessage();
												}
											}
										}
										if (coinsData
												.has("group_title")) {
											if (level != null) {
												level.setText(coinsData
														.optString("group_title"));
											}
										}
									}

									// Domain and level are applied only when open_flag is 1. A
									// domain that is empty or the literal text null leaves the
									// cached domain from initView in place.
									if (dataJsonObject.has("open_flag")
											&& dataJsonObject
													.optInt("open_flag") == 1) {
										if (dataJsonObject.has("domain")
												&& !TextUtils
														.isEmpty(dataJsonObject
																.optString("domain"))
												&& !(dataJsonObject.optString("domain")
														.equals("null"))) {
											domainName
													.setText(dataJsonObject
															.optString("domain"));
										}
										if (dataJsonObject
												.has("level")) {
											// This int shadows the level TextView field inside the
											// block. Levels 1, 2 and 3 each set a fixed title and
											// reveal the points and bill entries; other values
											// change neither. The points request below still runs
											// whenever the level key is present.
											int level = dataJsonObject
													.optInt("level");
											if (level == 1) {
												text1.setText("宜选通");
												jifeng.setVisibility(View.VISIBLE);
												bill.setVisibility(View.VISIBLE);
											}
											if (level == 2) {
												text1.setText("旺站");
												jifeng.setVisibility(View.VISIBLE);
												bill.setVisibility(View.VISIBLE);
											}
											if (level == 3) {
												text1.setText("金牌供应商");
												jifeng.setVisibility(View.VISIBLE);
												bill.setVisibility(View.VISIBLE);
											}
											getjifengtoken();// 从缓存取token，再用token请求积分
										}
									}
								}
							} else {
								if (jsonObject.has("message")
										&& getActivity() != null) {
									Toast.makeText(
											getActivity(),
											jsonObject.optString("message"),
											Toast.LENGTH_SHORT).show();
								}
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}, error -> {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "网络有点问题！",
								Toast.LENGTH_SHORT).show();
					}
				});
		stringRequestForCredit.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue()
				.add(stringRequestForCredit);
	}

	private void initTypeData() {
		// Queries the account-type endpoint by uid alone. Unlike the profile and coin requests,
		// success here is code 0, and a failure shows msg instead of message.
		StringBuilder sb = new StringBuilder();
		sb.append(UtilString.GET_USER_INFO_UC);
		sb.append("?uid=");
		sb.append(uid);
		MyStringObjectRequest stringRequestForCredit = new MyStringObjectRequest(
				sb.toString(), (String response) -> {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response);
						if (jsonObject.has("code")) {
							if (jsonObject.optInt("code") == 0) {
								if (jsonObject.has("data")) {
									JSONObject dataJsonObject = jsonObject
											.optJSONObject("data");
									if (dataJsonObject.has("points")) {
										accountPoints = dataJsonObject
												.optString("points");
									}
									// Set even when points is absent. In that case the previous
									// value, null on the first load, is shown.
									integral.setText(accountPoints);

									if (dataJsonObject.has("goldcoin")) {
										goldcoin = dataJsonObject
												.optString("goldcoin");
									}
									if (dataJsonObject.has("src_type")) {
										src_type = dataJsonObject
												.optString("src_type");
									}
									if (dataJsonObject.has("show")) {
										showStr = dataJsonObject
												.optString("show");
									}
									// Overwrites whatever title initData may have set, using the
									// show value.
									text1.setText(showStr);
									is_hgj = dataJsonObject.optBoolean("is_hgj");
									free_business_num = dataJsonObject
											.optInt("free_business_num");
									// Only the exact type wz counts; a missing src_type leaves
									// this false.
									is_wz = "wz".equals(src_type);

									// The type decides which business shortcuts appear. For
									// example, yxt shows the block as laid out. common_member
									// shows it with bill and inquiry but hides the points,
									// overview and promotion entries. An empty or unrecognised
									// type hides the whole block.
									if (TextUtils.isEmpty(src_type)) {

										relativeLayout.setVisibility(View.GONE);
									} else if (src_type.equals("yxt")
											|| src_type.equals("wz")
											|| src_type.equals("xjp")
											|| src_type.equals("ljp")
											|| src_type.equals("jpsj")) {
										relativeLayout
												.setVisibility(View.VISIBLE);
									} else if (src_type
											.equals("common_member")
											|| src_type
													.equals("community_member")) {

										relativeLayout.setVisibility(View.VISIBLE);
										bill.setVisibility(View.VISIBLE);
										inquryLayout
												.setVisibility(View.VISIBLE);
										jifeng.setVisibility(View.GONE);
										gaikuangLayout
												.setVisibility(View.GONE);
										tuiguangLayout
												.setVisibility(View.GONE);

									} else {
										relativeLayout.setVisibility(View.GONE);

									}

								}
							} else {
								if (jsonObject.has("msg") && getActivity() != null) {
									Toast.makeText(getActivity(),
											jsonObject.optString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}, (VolleyError volleyError) -> {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "网络有点问题！",
								Toast.LENGTH_SHORT).show();
					}
				});
		stringRequestForCredit.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue()
				.add(stringRequestForCredit);
	}

	/**
	 * Builds the profile request without queuing it. getInt and getString throw on a missing or
	 * mistyped value, and the catch then skips everything after it. As a result, userDetail is
	 * stored only when every field present was parsed.
	 */
	public MyStringObjectRequest getStringRequestForUser(final boolean flag) {

		String strUrl = "https://api.forum.example/index.php?r=userProfile/profile" + "&ec_auth3=" + ec_auth3
				+ "&ec_uid=" + uid;
		MyStringObjectRequest stringRequestForUser = new MyStringObjectRequest(
				strUrl, (String response) -> {
					try {
						JSONObject jsonObject = new JSONObject(response);

						String resultDataPsw;
						if (jsonObject.has("result")
								&& 1 == jsonObject.getInt("result")) {
							if (jsonObject.has("data")) {
								JSONObject dataJsonObject = jsonObject
										.getJSONObject("data");
								// This local shadows the field. Inside the lambda, this still
								// means the fragment, so the assignment near the end stores the
								// object on the fragment.
								User userDetail = new User();
								if (dataJsonObject.has("email")) {
									resultDataPsw = dataJsonObject
											.getString("email");
									userDetail.setEmail(resultDataPsw);
								}
								if (dataJsonObject.has("gender")) {
									resultDataPsw = dataJsonObject
											.getString("gender");
									userDetail.setGender(resultDataPsw);
								}
								if (dataJsonObject.has("realname")) {
									resultDataPsw = dataJsonObject
											.getString("realname");
									userDetail.setEc_realname(resultDataPsw);
								}

								// The username only goes to the view and is not copied into the
								// User object.
								if (dataJsonObject.has("username")) {
									resultDataPsw = dataJsonObject
											.getString("username");
									name.setText(resultDataPsw);

								}

								if (dataJsonObject.has("sightml")) {
									resultDataPsw = dataJsonObject
											.getString("sightml");
									userDetail.setSightml(resultDataPsw);
								}

								if (dataJsonObject
										.has("member_icon")) {
									resultDataPsw = dataJsonObject
											.getString("member_icon");

									// With flag true, the URL is saved to preferences and Glide
									// skips both its disk and memory caches, so the image is
									// fetched again each time. The URL goes into userDetail
									// whether or not flag is set.
									if (flag) {
										SharePreferencesUtil.getInstance()
												.savaKeyValue(
														"member_icon",
														resultDataPsw);
										Glide.with(getActivity())
												.load(Uri.parse(resultDataPsw))
												.diskCacheStrategy(
														DiskCacheStrategy.NONE)
												.skipMemoryCache(true)
												.crossFade().into(photo);
									}
									userDetail.setPhotourl(resultDataPsw);

								}
								if (dataJsonObject
										.has("replyPromptNum")) {
									int num = dataJsonObject
											.getInt("replyPromptNum");
									// Passes the unread reply count on so the badge is shown or
									// hidden.
									setReply(num);
								}
								if (dataJsonObject.has("perfect")) {
									int perfect = dataJsonObject
											.getInt("perfect");
									// A perfect value of 0 shows a prompt to complete the account;
									// any other value hides it.
									if (perfect == 0) {
										infoTv.setVisibility(View.VISIBLE);
										infoTv.setText("请完善账号信息");
									} else {
										infoTv.setVisibility(View.GONE);
									}
								}
								if (dataJsonObject
										.has("verify_name")) {
								}
								if (dataJsonObject
										.has("friend_num")) {
									String friendNum = dataJsonObject
											.getString("friend_num");
									friend.setText(friendNum);
								}
								if (dataJsonObject
										.has("verify_status")) {
									int verityStatus = dataJsonObject
											.getInt("verify_status");
									// Only status 1 counts as verified and is shown in dark grey;
									// every other value shows the unverified label in red.
									String verifyHtml = (1 == verityStatus) ? "<font color='#333333'>已认证 </font>"
											: "<font color='#FF0000'>未认证 </font>";
									certificationcTv.setText(Html
											.fromHtml(verifyHtml));
									userDetail.setVerifystatus(verityStatus);
								}
								if (dataJsonObject.has("street")) {
									// Stored in a static field of another activity, so the value
									// outlives this fragment.
									AccountUnregisterActivity.holderStreet = dataJsonObject
											.optString("street", "");
								}
								this.userDetail = userDetail;// 保存到本类的成员
								// Also cached under SETINGUSER, where other screens can read the
								// latest profile.
								LocalApplication.cache.put(
										"SETINGUSER", userDetail);

							}
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				}, (VolleyError error) -> {
					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								"网络访问失败",
								Toast.LENGTH_LONG).show();
					}
				});

		return stringRequestForUser;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the avatar picker, 123 is settings, 124 covers the profile, reply and
		// certification screens, and 1000 is check-in. Each branch acts only on the result code
		// noted for it.
		switch (requestCode) {
		case 0:// 选择头像图片返回
			if (Activity.RESULT_OK == resultCode) {
				// A gallery pick returns the image in data. When data is null, the URI held in
				// UtilPicture.imageUri is used instead, and nothing happens if that is also null.
				Uri pickedImage = (data != null) ? data.getData()
						: UtilPicture.imageUri;
				if (null != pickedImage) {
					doFragmentSettingHeadImage(pickedImage);
				}
			}
			break;
		case 124:
			// Only result code 124 reloads; returning with any other code keeps the current
			// profile.
			if (124 == resultCode) {
				initBaseData();
			}
			break;
		case (123):// 当退出的时候的初始化退出数据
			if (123 == resultCode) {
				// These five keys are read before the cache is cleared and written back
				// afterwards. Saved credentials and push tokens therefore survive logout, while
				// everything else, including USER, is dropped.
				String useremail = LocalApplication.cache
						.getAsString("USEREMAIL");
				String yonghu = LocalApplication.cache.getAsString("yonghu");
				String mima = LocalApplication.cache.getAsString("mima");
				String xiaomi = LocalApplication.cache
						.getAsString("xiaomi_token");
				String deviceToken = LocalApplication.cache
						.getAsString("device_token");
				LocalApplication.cache.clear();
				LocalApplication.cache.put("USEREMAIL", useremail);
				LocalApplication.cache.put("yonghu", yonghu);
				LocalApplication.cache.put("mima", mima);
				LocalApplication.cache.put("xiaomi_token", xiaomi);
				LocalApplication.cache.put("device_token", deviceToken);
				SharePreferencesUtil.getInstance().savaKeyValue("isfresh", true); // 把isFresh设为true
				JPushInterface.clearAllNotifications(getActivity()); // 清除所有通知

				// Alias 0 replaces the logged-in user's alias for push; the callback only logs
				// when the code is 0.
				JPushInterface.setAlias(getActivity(), "0", new TagAliasCallback() {
					@Override
					public void gotResult(int i, String s, Set<String> set) {
						if (i == 0) {
							Log.e("JPush", "setAliaSuccess");
						}
					}
				});
				((MainActivity) getActivity()).removeallfrag();
				// Resets the stored reply count so the next account starts with no badge.
				SharedPreferences replyCountPrefs = getActivity().getSharedPreferences(
						"hfshuliang", Context.MODE_PRIVATE);
				replyCountPrefs.edit().putInt("num", 0).commit();
				Intent intent = new Intent(getActivity(), ActivityLogin.class);
				// Started from the activity rather than the fragment, so request code 11 is
				// delivered to the activity's onActivityResult, not to this method.
				getActivity().startActivityForResult(intent, 11);// 登出后重新登录
			}
			break;
		case 1000:// 打卡返回1001时刷新金币
			// Any other result from check-in leaves the coins as they are.
			if (resultCode == FragmentIndex.GETCONISBYDAKA_RESILTCODE) {
				getCoins();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the avatar upload request, or returns null after a failure toast when the image
	 * cannot be read. The image is compressed by UtilPicture.comp and sent as a png-typed file
	 * part, alongside the auth fields and a version field.
	 */
	public MultipartRequest initMultipartRequestUploadImg(Uri returnUri) {
		MultipartRequest multipartRequest = new MultipartRequest(
				"https://api.forum.example/index.php?r=userProfile/setAvatar",
				(responseMsg) -> {
					UtilLog.e("~~~~~~~~~~~~~~~~~~" + "上传图片：response:"
							+ responseMsg);
					// dialog is created in doFragmentSettingHeadImage before the request is
					// queued, so it exists when either callback runs. Only a body of exactly 1
					// counts as success, which reloads the profile to show the new avatar.
					dialog.dismiss();
					if ("1".equals(responseMsg)) {
						managerToast.getCustomToast("上传成功！").show();
						initBaseData();
					} else {
						managerToast.getCustomToast("上传失败！").show();
					}

				}, (VolleyError volleyError) -> {
					dialog.dismiss();
					managerToast.getCustomToast("网络连接错误，请稍后再试！").show();
				});
		MultipartEntity multiPartEntity = multipartRequest
				.getMultiPartEntity();
		multiPartEntity.addStringPart("ec_auth3", ec_auth3);
		multiPartEntity.addStringPart("ec_uid", uid);
		multiPartEntity
				.addStringPart("version", "2.0");

		Bitmap photoBitmap = null;
		try {
			photoBitmap = MediaStore.Images.Media.getBitmap(getActivity()
					.getContentResolver(), returnUri); // 从Uri中生成位图
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Covers both a thrown IOException and a decoder that returns no bitmap.
		if (photoBitmap == null) {
			managerToast.getCustomToast("上传失败！").show();
			return null;
		}
		// 压缩图片
		Bitmap smallBitmap = UtilPicture.comp(photoBitmap);
		byte[] bytes = UtilPicture.Bitmap2Bytes(smallBitmap);// 把位图转换为字节
		multiPartEntity.addBinaryPart("file", "image/png",
				bytes, "imagename");
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				1.0F));
		return multipartRequest;
	}

	public void doFragmentSettingHeadImage(Uri returnUri) {
		multipartRequest = initMultipartRequestUploadImg(returnUri);
		// A null request means the image could not be read and the failure toast has already been
		// shown.
		if (multipartRequest == null) {
			return;
		}
		multipartRequest
				.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				0,
				1.0F));

		dialog = managerLodingDialog.createLoadingDialog(getActivity());
		// Touching outside closes only the dialog. The upload keeps running, and its callbacks
		// still call dismiss.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		multipartRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * 重新显示时刷新数据
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs when the host shows or hides the fragment, not on first creation. Becoming visible
		// again reruns all three loads, which picks up values changed on other screens.
		if (!hidden) {
			initBaseData();
			initData();
			initTypeData();
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Reads the cached maoytBase JSON. When its result is 1, the token in data is used for the
	 * points request and also cached under ParentActivity.USERTOKEN. A missing key or malformed
	 * JSON ends in the catch, and no points are requested.
	 */
	public void getjifengtoken() {
		String maoytbase = LocalApplication.cache.getAsString("maoytBase");
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(maoytbase);
			if (jsonObject.getInt("result") == 1) {
				JSONObject dataJsonObject = jsonObject.getJSONObject("data");
				String token = dataJsonObject.getString("token");
				getjifenData(token);
				LocalApplication.cache.put(ParentActivity.USERTOKEN, dataJsonObject.getString("token"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 用token请求剩余积分并显示
	 */
	public void getjifenData(String token) {
		// Success here is result 0. A leftpoints value of 10000 or more is shown in units of ten
		// thousand with two decimals and the 万 suffix: 123456 gives 12.35万. Smaller values keep
		// two decimals, so 850.5 gives 850.50. Network errors are ignored silently.
		String jifenUrl = "http://www.points.example/index.php?r=app/companypoints&token="
				+ token;
		MyStringObjectRequest jifentRequest = new MyStringObjectRequest(
				jifenUrl, new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(s);
							Log.e("s", s);
							int result;
							if (jsonObject.has("result")) {
								result = jsonObject.optInt("result");
								if (result == 0) {
									JSONObject dataJsonObject = jsonObject
											.optJSONObject("data");
									if (dataJsonObject.has("leftpoints")) {
										String leftPoints = dataJsonObject.optString("leftpoints");
										// An empty value or the literal text null shows 0.00
										// instead of being parsed.
										if (TextUtils.isEmpty(leftPoints)
												|| leftPoints.equals("null")) {
											integral.setText("0.00");
										} else {
											double doubleVal;
											try {
												doubleVal = Double
														.valueOf(leftPoints);
											} catch (Exception e) {
												e.printStackTrace();
												// -1 marks a parse failure and is mapped to 0.00
												// below; a real value of -1 would show the same.
												doubleVal = -1;
											}

											if (doubleVal == -1) {
												integral.setText("0.00");
											} else if (doubleVal >= 10000) {
												DecimalFormat df = new DecimalFormat(
														"0.00");
												String format = df
														.format((float) doubleVal / 10000.0F);
												integral.setText(format + "万");
											} else {
												DecimalFormat df = new DecimalFormat(
														"0.00");
												if (integral != null) {
													integral.setText(df
															.format(doubleVal));
												}
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}, (VolleyError volleyError) -> {
				});
		jifentRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(jifentRequest);

	}

	private void setReply(int num) {
		// A count above zero shows the badge with the number; zero or a negative count hides it.
		if (num > 0) {
			if (num > 9) {
				huifuTv.setText(String.valueOf(num));
			} else {
				huifuTv.setText(String.valueOf(num));
			}

			huifuTv.setVisibility(View.VISIBLE);
		} else {
			huifuTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets the host push a coin count directly. It shows the raw integer without the 万 scaling
	 * that getCoins applies.
	 */
	public void setCoins(int coin) {
		if (coins != null) {
			coins.setText(coin + "");
		}
	}

	/**
	 * Reloads only the coin count. For example, 25000 coins become 2.50万, while 9999 shows as
	 * 9999.
	 */
	private void getCoins() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("https://api.forum.example/index.php?r=userInfo/GetUserCoins");
		stringBuilder.append("&ec_auth3=");
		stringBuilder.append(ec_auth3);
		stringBuilder.append("&ec_uid=");
		stringBuilder.append(uid);
		MyStringObjectRequest stringRequest = new MyStringObjectRequest(
				stringBuilder.toString(), (String response) -> {
					try {
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.has("result")) {
							if (jsonObject.getInt("result") == 1) {// 结果值为1，则执行修改tv，否则用Toast
								if (jsonObject.has("data")) {
									JSONObject dataJSON = jsonObject
											.getJSONObject("data");
									if (dataJSON.has("coins")) {
										int coins = dataJSON
												.getInt("coins");
										if (coins >= 10000) {
											float f = (float) coins / 10000;
											DecimalFormat df = new DecimalFormat("0.00");// 格式化小数，不足的补0
											String coinsText = df.format(f);// 返回的是String类型的
											// The local int coins shadows the TextView field, so
											// the field is reached through FragmentSetting.this.
											FragmentSetting.this.coins
													.setText(coinsText + "万");
										} else {
											FragmentSetting.this.coins
													.setText(coins + "");
										}
									}
								}
							} else {
								if (jsonObject.has("msg")
										&& getActivity() != null) {// 获取msg的值，变成字符串，展示
									Toast.makeText(
											getActivity(),
											jsonObject
													.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}, error -> {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT)
								.show();
					}
				});
		stringRequest.setShouldCache(false);
		HelperVolley.getInstance().getRequestQueue().add(stringRequest);
		stringRequest.setTag("getcoins");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("setting", "onresume");
	}

	@Override
	public void onDestroy() {
		// Cancels only by the two tags set in initBaseData and doFragmentSettingHeadImage.
		// stringRequest is always set once onCreateView has run, while multipartRequest is set
		// only after an upload was attempted.
		super.onDestroy();
		EventBus.getDefault().unregister(this);// 移除事件监听

		if (stringRequest != null) {
			HelperVolley
					.getInstance()
					.getRequestQueue()
					.cancelAll(
							"FRAGMENTSETTINGSTRINGREQUEST");
		}
		if (multipartRequest != null) {
			HelperVolley.getInstance().getRequestQueue()
					.cancelAll("FRAGMENTSETTINGMULTIPARTREQUEST");
		}
	}

	public void onEventMainThread(ToflushMainactivitydata toflushMaincactivitydata) {// 参数必须与事件的类型相同
		// Event value 2 refreshes coins, level and account type, but not the profile or avatar.
		if (2 == (toflushMaincactivitydata.getI())) {
			initData();
			initTypeData();
		}
	}

	/**
	 * Dispatched on the main thread by EventBus, matched by its parameter type.
	 */
	public void onEventMainThread(EventPush eventPush) {
		switch (eventPush) {
		// Posted after an avatar upload elsewhere; reloading the profile shows the new image.
		case IMAGE_UPLOAD_SUCESS:
			initBaseData();// 重新请求用户资料
			break;
		default:
			break;
		}
	}
}

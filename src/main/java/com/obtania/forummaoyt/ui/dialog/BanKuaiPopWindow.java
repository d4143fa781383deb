/*
 * Shows a popup with two lists: forum groups on the left and the forums of the selected group on
 * the right. The constructor inflates the layout, wires both lists, shows a spinning loader, then
 * loads data either from the "blocklist" preference or from a Volley string request. praseJson
 * turns the JSON into BlockGroup and Forum beans, fills the left list and selects its first row,
 * which in turn fills the right list. Tapping a forum hands it to the OnClickBack callback and
 * closes the popup.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.BlockGroup;
import com.obtania.forummaoyt.bean.Forum;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.adapter.LeftAdapter;
import com.obtania.forummaoyt.ui.adapter.RightAdapter;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BanKuaiPopWindow extends PopupWindow {
	private View view;
	private Context context;
	private ListView leftLv;
	private ListView rightLv;
	private LinearLayout loading;
	private ImageView ring;

	private OnClickBack onClickBack;
	/**
	 * Parsed groups, indexed by left-list position; praseJson replaces the whole list on every
	 * parse.
	 */
	private List<BlockGroup> blockGroups;
	/**
	 * Forums of the selected group. The left-list click writes this field and the right-list click
	 * reads it at the tapped position, so it must be the same list the right adapter was built
	 * from.
	 */
	private List<Forum> forums;

	public void setOnClickBack(OnClickBack onClickBack) {
		this.onClickBack = onClickBack;
	}

	public interface OnClickBack {
		void back(Forum forum);
	}

	public BanKuaiPopWindow(Context context) {
		this(context, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The width and height are applied as given; the one-argument constructor passes full width
	 * and wrap-content height.
	 */
	public BanKuaiPopWindow(Context context, int width, int height) {
		this.context = context;
		this.setWidth(width);
		this.setHeight(height);
		this.setFocusable(true);// 设置弹出窗体可点击
		this.setTouchable(true);
		this.setOutsideTouchable(true);
		// A background drawable is set so that the outside-touch setting above can close the
		// popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		view = LayoutInflater.from(context).inflate(R.layout.fragment_blocks,
				null);
		this.setContentView(view);// 设置弹出窗体显示的视图
		this.setAnimationStyle(R.style.pop_animation);
		// The order matters: initView sets up the list listeners and the loader before initData
		// runs. initData may parse cached data at once, and that parse fires the left-list click.
		findViews(view);
		initView();
		initData();
	}

	private void findViews(View view) {
		leftLv = (ListView) view.findViewById(R.id.left_lv);
		rightLv = (ListView) view.findViewById(R.id.right_lv);
		loading = (LinearLayout) view.findViewById(R.id.loading);
		ring = (ImageView) view.findViewById(R.id.ring);
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		leftLv.setOnItemClickListener((parent, view1, position, id) -> {
			forums = blockGroups.get(position).getForums();
			rightLv.setAdapter(new RightAdapter(context, forums, 1));
		});
		// The popup closes only when a callback is set; with no callback, tapping a forum does
		// nothing visible.
		rightLv.setOnItemClickListener((parent, view1, position, id) -> {
			Forum forum = forums.get(position);
			if (onClickBack != null) {
				onClickBack.back(forum);
				dismiss();
			}
		});
		loading.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.xz);
		ring.startAnimation(animation);
	}

	/**
	 * 获取网络数据
	 */
	private void initData() {
		// When the "block" preference is non-empty, the "blocklist" JSON is parsed straight away
		// and no request is sent.
		if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue(
				"block"))) {
			loading.setVisibility(View.GONE);
			ring.clearAnimation();
			praseJson(SharePreferencesUtil.getInstance().getStringValue(
					"blocklist"));
		} else {
			// 使用string的网络请求获取板块数据
			MyStringObjectRequest request = new MyStringObjectRequest(
					"http://api.bbs.example/index.php?r=forum/forumGroups",
					response -> {
						// The loader is hidden only if it is still showing, so either callback can
						// run first without repeating the work.
						if (loading.getVisibility() == View.VISIBLE) {
							loading.setVisibility(View.GONE);
							ring.clearAnimation();
						}
						try {
							JSONObject temp = new JSONObject(response);
							// A result of 1 counts as success: the raw response is saved under
							// "blocklist" before parsing, so later failures can fall back to it.
							// Any other result reuses the saved copy, or leaves both lists empty
							// if there is none.
							if (1 == temp.getInt("result")) {
								SharePreferencesUtil
										.getInstance()
										.savaKeyValue("blocklist",
												temp.toString());
								praseJson(temp.toString());
							} else {
								String cache = SharePreferencesUtil
										.getInstance().getStringValue(
												"blocklist");
								if (!TextUtils.isEmpty(cache)) {
									praseJson(SharePreferencesUtil
											.getInstance().getStringValue(
													"blocklist"));
								}
							}
						} catch (JSONException e) {
							// A malformed response is only logged, and the lists stay as they
							// were.
							e.printStackTrace();
						}
					},
					error -> {
						// A network failure takes the same fallback path as a non-1 result.
						if (loading.getVisibility() == View.VISIBLE) {
							loading.setVisibility(View.GONE);
							ring.clearAnimation();
						}
						String cache = SharePreferencesUtil.getInstance()
								.getStringValue("blocklist");
						if (!TextUtils.isEmpty(cache)) {
							praseJson(SharePreferencesUtil.getInstance()
									.getStringValue("blocklist"));
						}
					});
			// The tag lets the shared request queue cancel this request by "blocks".
			request.setTag("blocks");
			HelperVolley.getInstance().getRequestQueue().add(request);
		}
	}

	/**
	 * 解析Json数据为Java实体类
	 * 
	 * @param response
	 */
	private void praseJson(String response) {
		blockGroups = new ArrayList<BlockGroup>();
		try {
			JSONObject temp = new JSONObject(response);
			if (temp.has("data")) {
				JSONArray arr = temp.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = new JSONObject(arr.get(i).toString());
					BlockGroup blockGroup = new BlockGroup();
					if (obj.has("name")) {
						blockGroup.setName(obj.getString("name"));
					}
					if (obj.has("fid")) {
						blockGroup.setFid(obj.getString("fid"));
					}
					if (obj.has("forums")) {
						JSONArray array = obj.getJSONArray("forums");
						ArrayList<Forum> forums = new ArrayList<Forum>();
						for (int j = 0; j < array.length(); j++) {
							Forum forum = JsonUtil.convertJsonToObj(
									array.getJSONObject(j), Forum.class);
							// Forums with an empty fid, or with fid "1124", are skipped, so a
							// group can show fewer forums than its JSON array holds.
							if (!TextUtils.isEmpty(forum.getFid())
									&& !"1124".equals(forum.getFid())) {
								forums.add(forum);
							}
						}
						// 把obj往进存
						blockGroup.setForums(forums);
					}
					blockGroups.add(blockGroup);
				}
			}
			// 名称的适配器
			leftLv.setAdapter(new LeftAdapter(blockGroups, context));
			// 模拟点击第一项
			if (!blockGroups.isEmpty()) {
				leftLv.performItemClick(leftLv.getChildAt(0), 0,
						leftLv.getItemIdAtPosition(0));
			}
		} catch (JSONException e) {
			// If parsing throws before setAdapter, the left list keeps no adapter.
			e.printStackTrace();
		}
	}

}

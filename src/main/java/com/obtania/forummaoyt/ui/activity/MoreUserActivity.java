/*
 * Shows the members of one group chat, named by the "gcid" extra, as a paged list fetched over
 * Volley, with a keyword search that pages the same way. Three loaders fill the shared
 * selectFriendList, which the adapter renders in place. The first page replaces the list and later
 * pages append to it. The fields page, pagetotal, type and keyword carry state between requests
 * and the pull-up callback. EventBus pushes about role changes or removals reload page one.
 * Pending requests are cancelled by tag in onDestroy.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.CharAvatarView;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.ToolUtil;
import com.obtania.forummaoyt.util.Util;
import com.obtania.forummaoyt.util.UtilString;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreUserActivity extends ParentActivity {

	/**
	 * Built over selectFriendList itself, so the loaders must clear and add to that same list, not
	 * replace it, or the adapter would keep showing the old rows.
	 */
	private UserAdapter userAdapter;
	private RequestQueue requestQueue;
	private List<GroupsAndFriends> selectFriendList = new ArrayList<>();
	private TextView titalTv;
	private Dialog dialog;
	private PullToRefreshListView pullToRefresh;
	private ImageView deleteIv;
	private LinearLayout backLayout;
	private EditText searchEt;
	private String gcid;
	/**
	 * Next page number to ask for. Each loader increments it after a reply, so after the first
	 * load it is already 2.
	 */
	private int page = 1;
	/**
	 * Page count taken from the last first-page or search reply and compared with page to detect
	 * the end of the data.
	 */
	private int pagetotal = 1;
	private String level = "";//用户在本群的角色
	private int type = 1;//列表类型 1群成员列表 2搜索成员列表
	private String keyword = "";
	/**
	 * getIntents must run before getGroupUser because the request URL needs gcid. initViews must
	 * also run first because it creates the dialog and request queue that the loader uses.
	 * Registration here is paired with unregister in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_user);
		EventBus.getDefault().register(this);
		getIntents();
		findViews();
		initViews();
		getGroupUser(1);// 获取群成员信息
	}
	private void getIntents() {
		Intent intent=getIntent();
		gcid=intent.getStringExtra("gcid");
		// level stays the empty string when the caller passes no role. It is forwarded unchanged
		// to the member detail screen.
		if (intent.hasExtra("level")){
			level = intent.getStringExtra("level");
		}
	}
	private void findViews() {
		backLayout=(LinearLayout)findViewById(R.id.back_layout);
		titalTv=(TextView)findViewById(R.id.title);
		pullToRefresh=(PullToRefreshListView)findViewById(R.id.pullToRefresh);
		searchEt=(EditText)findViewById(R.id.search_et);
		deleteIv=(ImageView)findViewById(R.id.delete);
	}
	private void initViews() {
		// The loading dialog is shown by the first-page and search loaders. It is not shown for
		// pull-up loads.
		dialog= Util.creatloaddialog(this,"");
		requestQueue=HelperVolley.getInstance().getRequestQueue();
		backLayout.setOnClickListener(v -> {
			finish();
		});
		titalTv.setText("群聊成员");
		// Only pulling up from the end of the list fires a refresh, so onPullDownToRefresh never
		// needs a body.
		pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		userAdapter=new UserAdapter(this,selectFriendList);
		pullToRefresh.setAdapter(userAdapter);
		// 设置下拉刷新和上拉加载的文字提示
		initPullToRefresh();
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Picks the paging source from type, so a pull-up during a search fetches the next
				// page of search results, not of the full member list.
				if (1 == type){
					getMoreGroupUser(page);//上拉加载数据
				}else{
					searchGroupUser(keyword, page);
				}

			}
		});
		pullToRefresh.setOnItemClickListener((parent, view, position, id) -> {
			// The code subtracts one, so the first member is at position 1.
			GroupsAndFriends friend = selectFriendList.get(position - 1);
			Intent intent = new Intent(MoreUserActivity.this, MemberDescActivity.class);
			intent.putExtra("uid", friend.getFuid());
			intent.putExtra("gcid", gcid);
			intent.putExtra("userlevel", friend.getLevel());
			intent.putExtra("level", level);//当前用户的身份
			startActivity(intent);
		});
		searchEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit. When the field becomes empty after a search (type 2), page
				// is reset to 1 and the full member list is reloaded. getGroupUser sets type back
				// to 1 itself.
				if (searchEt.getText()!=null &&  !"".equals(searchEt.getText().toString())){
					deleteIv.setVisibility(View.VISIBLE);
				}else{
					deleteIv.setVisibility(View.GONE);
					if (2 == type){//如果是搜索，list中内容还是搜索的结果，现在要删除，恢复list中内容，
						page = 1;
						getGroupUser(page);
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		//软键盘监听
		searchEt.setOnEditorActionListener((v, actionId, event) -> {
			// Only the keyboard's search action is handled. Returning true consumes it, and false
			// lets other actions go through as normal. The keyboard is hidden whether or not the
			// keyword was empty.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				keyword = searchEt.getText().toString().trim();
				if (TextUtils.isEmpty(keyword)) {
					Toast.makeText(MoreUserActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
				} else {
					// Switching type before the request makes later pull-ups call searchGroupUser
					// with the same stored keyword.
					type = 2;
					page = 1;
					searchGroupUser(keyword, page);
				}
				ToolUtil.hideKeyboard(searchEt);
				return true;
			}
			return false;
		});
		deleteIv.setOnClickListener((v)->{
			// Clearing the text triggers onTextChanged above, which hides this icon and restores
			// the full list if a search was showing.
			searchEt.setText("");
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * 刷新群成员列表搜索
	 */
	private void searchGroupUser(String keyword, int p) {
		if (!this.isFinishing()) {
			dialog.show();
		}
		// The auth token and user id come from the application cache, and the keyword is
		// URL-encoded so spaces or symbols stay inside one parameter.
		String url = UtilString.SEARCH_GROUP_USER + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+ "&gcid=" + gcid+ "&keyword=" + Uri.encode(keyword) + "&page=" + p;
		StringRequest request = new MyStringObjectRequest(url, response -> {
			if (!this.isFinishing()) {
				dialog.dismiss();
			}
			//判断是否是加载更多数据
			if (p != 1 && page > pagetotal) {
				pullToRefresh.onRefreshComplete();
				Toast.makeText(MoreUserActivity.this, "没有更多信息了", Toast.LENGTH_SHORT).show();
				return;
			}
			page++;
			try {
				JSONObject object = new JSONObject(response);
				if (object.has("result")) {
					int result = object.getInt("result");
					if (1 == result && object.has("data")) {
						JSONObject dataJson = object.getJSONObject("data");
						if (dataJson.has("pagetotal")) {
							pagetotal = dataJson.getInt("pagetotal");
						}
						if (dataJson.has("userlist")) {
							JSONArray userArr = dataJson.getJSONArray("userlist");
							// On an empty first page only a toast appears and the list is not
							// cleared, so the rows already on screen stay. A non-empty first page
							// clears the list before adding rows.
							if (1 == p) {
								if (userArr.length() == 0) {
									Toast.makeText(MoreUserActivity.this, "没有搜索到结果", Toast.LENGTH_SHORT).show();
								}else{
									if (selectFriendList == null) {
										selectFriendList = new ArrayList<GroupsAndFriends>();
									} else {
										selectFriendList.clear();
									}
								}
							}
							for (int j = 0; j < userArr.length(); j++) {
								JSONObject userInfo = userArr.getJSONObject(j);
								GroupsAndFriends groupuser = new GroupsAndFriends();
								//GroupsAndFriends聊天用户是uid,username
								if (userInfo.has("uid")) {
									groupuser.setFuid(userInfo.get("uid").toString());
								}
								if (userInfo.has("username")) {
									groupuser.setName(userInfo.get("username").toString());
								}
								if (userInfo.has("icon")) {
									groupuser.setIcon(userInfo.get("icon").toString());
								}
								if (userInfo.has("level")) {
									groupuser.setLevel(userInfo.get("level").toString());
								} else {
									// A missing level becomes "0000000", which matches neither "1"
									// nor "2" in getView, so that row shows no role badge.
									groupuser.setLevel("0000000");
								}
								selectFriendList.add(groupuser);
							}
							// Refresh end and redraw happen only when the list holds rows.
							if (selectFriendList.size() != 0) {
								pullToRefresh.onRefreshComplete();
								userAdapter.notifyDataSetChanged();
							}
						}
					}
					}
			} catch (JSONException e) {
				e.getMessage();
			}

		}, error -> {
			// On a network error the spinner and any pull-up state are cleared, and page is not
			// advanced.
			if (!this.isFinishing()) {
				dialog.dismiss();
			}
			pullToRefresh.onRefreshComplete();
		});
		request.setTag("searchgroupUserList");
		requestQueue.add(request);
	}

	/**
	 * 获取群成员
	 */
	private void getGroupUser(int p) {
		// Resets the mode here, so every reload, including event-driven ones, leaves the search
		// view.
		type = 1;
		if (!this.isFinishing()) {
			dialog.show();
		}
		String url = UtilString.GET_GROUP_USERS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+ "&sort=level"  + "&page=" + p + "&gcid=" + gcid + "&filteruid=" + "0";
		StringRequest request = new MyStringObjectRequest(url, response -> {
			// Incremented on any reply, before parsing, so the next pull-up asks for the page
			// after p.
			page++;
			if (!this.isFinishing()) {
				dialog.dismiss();
			}
			try {
				JSONObject object = new JSONObject(response);
				if (object.has("result")) {
					int result = object.getInt("result");
					if (1 == result && object.has("data")) {
						JSONObject data = object.getJSONObject("data");
						if (data.has("pagetotal")){
							pagetotal = data.getInt("pagetotal");
						}
						JSONArray jsonArray;
						if (data.has("userlist")) {
							jsonArray = data.getJSONArray("userlist");
							if (selectFriendList == null) {
								selectFriendList = new ArrayList<GroupsAndFriends>();
							} else {
								// Replaces the whole list, which makes this call the reload for
								// page one rather than an append.
								selectFriendList.clear();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsobj = jsonArray.getJSONObject(i);
								GroupsAndFriends groupuser = new GroupsAndFriends();
								if (jsobj.has("uid")) {
									groupuser.setFuid(jsobj.get("uid").toString());
								}
								if (jsobj.has("username")) {
									groupuser.setName(jsobj.get("username").toString());
								}
								if (jsobj.has("icon")) {
									groupuser.setIcon(jsobj.get("icon").toString());
								}
								if (jsobj.has("level")) {
									groupuser.setLevel(jsobj.get("level").toString());
								} else {
									groupuser.setLevel("0000000");
								}
								selectFriendList.add(groupuser);
							}
							if (selectFriendList.size() != 0) {
								pullToRefresh.onRefreshComplete();
								userAdapter.notifyDataSetChanged();
							}
						}
					} }

			} catch (JSONException e) {
				e.getMessage();
			}
		}, error -> {
			if (!this.isFinishing()) {
				dialog.dismiss();
			}
		});
		request.setTag("groupUserLists");
		requestQueue.add(request);
	}

	/**
	 * 上拉加载数据
	 */
	private void getMoreGroupUser(int p) {
		String url = UtilString.GET_GROUP_USERS + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()+ "&sort=level" + "&page=" + p + "&gcid=" + gcid + "&filteruid=" + "0";
		StringRequest request = new MyStringObjectRequest(url, response -> {
			// The check runs after the reply arrives, with page already advanced past the last
			// requested page. With pagetotal 3, pages 2 and 3 are appended, and the request for
			// page 4 only shows the end toast.
			if (page > pagetotal) {
				pullToRefresh.onRefreshComplete();
				Toast.makeText(MoreUserActivity.this, "没有更多群成员信息了", Toast.LENGTH_SHORT).show();
				return;
			}
			page++;
			try {
				JSONObject object = new JSONObject(response);
				if (object.has("result")) {
					int result = object.getInt("result");
					if (1 == result  && object.has("data")) {
						JSONObject data = object.getJSONObject("data");
						JSONArray jsonArray;
						if (data.has("userlist")) {
							jsonArray = data.getJSONArray("userlist");
							if (selectFriendList == null) {
								selectFriendList = new ArrayList<GroupsAndFriends>();
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsobj = jsonArray.getJSONObject(i);
								GroupsAndFriends groupuser = new GroupsAndFriends();
								if (jsobj.has("uid")) {
									groupuser.setFuid(jsobj.get("uid").toString());
								}
								if (jsobj.has("username")) {
									groupuser.setName(jsobj.get("username").toString());
								}
								if (jsobj.has("level")) {
									groupuser.setLevel(jsobj.get("level").toString());
								} else {
									groupuser.setLevel("0000000");
								}
								if (jsobj.has("icon")) {
									groupuser.setIcon(jsobj.get("icon").toString());
								}
								selectFriendList.add(groupuser);
							}

							if (selectFriendList.size() != 0) {
								pullToRefresh.onRefreshComplete();
								userAdapter.notifyDataSetChanged();
							}
						}

						}

				}
			} catch (JSONException e) {
				e.getMessage();
			}
			// Ends the pull-up animation on every path that gets past the end check, including an
			// unparseable reply.
			pullToRefresh.onRefreshComplete();
		}, error -> {
			pullToRefresh.onRefreshComplete();
		});
		request.setTag("groupMoreUserList");
		requestQueue.add(request);
	}

	/**
	 * EventBus calls methods with this name on the main thread, so the list can be reloaded here
	 * directly. Event values other than the two below are ignored.
	 */
	public void onEventMainThread(EventPush eventPush) {
		switch (eventPush) {//群成员列表信息更新事件
			case SET_GROUP_MANAGER:
			case DELTER_FROM_GROUP:
				// page is reset before reloading so that later pull-ups continue from page 2 of
				// the fresh list.
				page = 1;
				getGroupUser(1);//刷新整个群成员列表
				break;
		}
	}
	/**
	 * 初始化pullToRefresh
	 */
	private void initPullToRefresh() {
		// The (true, true) proxy sets labels on both the start and end loading views. The (false,
		// true) proxy below then overrides only the end view, so pull-up shows its own pull label.
		ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, true);
		startLabels.setPullLabel("下拉刷新信息...");// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel("正在载入中...");// 刷新时
		startLabels.setReleaseLabel("放开刷新信息...");// 下拉达到一定距离时，显示的提示

		ILoadingLayout endLabels = pullToRefresh.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("上拉加载信息...");// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel("正在载入中...");// 刷新时
		endLabels.setReleaseLabel("放开刷新信息...");// 上拉达到一定距离时，显示的提示
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by each tag used above stops replies from reaching this finished activity's
		// views and dialog.
		requestQueue.cancelAll("groupMoreUserList");
		requestQueue.cancelAll("searchgroupUserList");
		requestQueue.cancelAll("groupUserLists");
		// The dialog is dismissed and the field is set to null only if it is still showing.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 自定义群组成员适配器
	 */
	class UserAdapter extends BaseAdapter {
		private Context context;
		private List<GroupsAndFriends> groupsAndFriends;

		public UserAdapter(Context context,
                           List<GroupsAndFriends> groupsAndFriends) {
			this.context=context;
			this.groupsAndFriends = groupsAndFriends;
		}

		@Override
		public int getCount() {
			return this.groupsAndFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return this.groupsAndFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled row views through the ViewHolder in the tag, so findViewById runs once
		 * per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.groupuser_lv, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);//昵称
				holder.html= (TextView) convertView.findViewById(R.id.html);//签名
				holder.icon = (CharAvatarView) convertView.findViewById(R.id.group_image);//头像
				holder.relativeLayout=(RelativeLayout)convertView.findViewById(R.id.relativeLayout);
				holder.levellayout=(LinearLayout)convertView.findViewById(R.id.level_layout);
				holder.leveltv=(TextView)convertView.findViewById(R.id.level_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GroupsAndFriends groupsAndFriend = groupsAndFriends.get(position);

			// The loaders here set only uid, name, icon and level. A row shows the note only when
			// one is set on the item; otherwise it shows the name, and the signature line is
			// blanked.
			String note=groupsAndFriend.getNote();
			if (!TextUtils.isEmpty(note)) {
				holder.name.setText(note);
			}else{
				holder.name.setText(groupsAndFriend.getName());
			}
			if (!TextUtils.isEmpty(groupsAndFriend.getSightml())) {
				holder.html.setText(groupsAndFriend.getSightml());
			}else{
				holder.html.setText("");
			}

			setImage(context, groupsAndFriend.getIcon(), holder.icon);

			// Level "1" gets the owner badge and "2" the admin badge. Every other value hides the
			// badge but keeps its space, because INVISIBLE does not collapse the layout.
			if (groupsAndFriend.getLevel().equals("1")) {
				holder.levellayout.setVisibility(View.VISIBLE);
				holder.levellayout.setBackgroundResource(R.drawable.qunzhu_bg);
				holder.leveltv.setText("群主");
			}else if(groupsAndFriend.getLevel().equals("2")) {
				holder.levellayout.setVisibility(View.VISIBLE);
				holder.levellayout.setBackgroundResource(R.drawable.guanliyuan_bg);
				holder.leveltv.setText("管理员");
			}else{
				holder.levellayout.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		/**
		 * Loads the icon URL as a center-cropped bitmap. The result is then wrapped in a circular
		 * drawable before it is set on the view.
		 */
		private void setImage(Context context, String iconUrl, final ImageView imgView) {
			Glide.with(context).load(iconUrl).asBitmap().centerCrop().into(new BitmapImageViewTarget(imgView) {
				@Override
				protected void setResource(Bitmap resource) {
					RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
					roundedBitmapDrawable.setCircular(true);
					imgView.setImageDrawable(roundedBitmapDrawable);
				}
			});
		}

		/**
		 * Holds the row's child views once they are found, and is stored as the row's tag for
		 * reuse.
		 */
		class ViewHolder {
			TextView name,html;
			CharAvatarView icon;
			RelativeLayout relativeLayout;
			LinearLayout levellayout;
			TextView leveltv;
		}
	}
}

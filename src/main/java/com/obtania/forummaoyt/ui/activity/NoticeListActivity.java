/*
 * Shows the notices of one notice type. The type and the full type list arrive as intent extras,
 * normally from NoticeTypeActivity. onCreate reads them before building views, because the title
 * depends on the type. initData then fetches the notices with Volley and sets an adapter only when
 * the fetch succeeds. Tapping a notice looks up its type name in the type list, stores that name
 * on the notice and opens NoticeInfoActivity with it.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeListResponse;
import com.obtania.forummaoyt.bean.NoticeModel;
import com.obtania.forummaoyt.bean.NoticeTypeModel;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoticeListActivity extends ParentActivity implements OnItemClickListener{
	
	private ListView mListView;
	private List<NoticeModel> mNoticeList;
	private MyAdapter myAdapter;
	/**
	 * Chosen type, read in onCreate; its name fills the title and its type code goes into the
	 * request URL.
	 */
	private NoticeTypeModel myType;
	/**
	 * Used only in onItemClick to turn a notice's type code into a display name; may be null.
	 */
	private ArrayList<NoticeTypeModel> typeList;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticelist_layout);
		// Must run before initView, which dereferences myType for the title.
		myType = (NoticeTypeModel) getIntent().getExtras().getSerializable("type");
		typeList = (ArrayList<NoticeTypeModel>) getIntent().getExtras().getSerializable("typelist");
		initView();
		initData();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.title_center_tv)).setText(myType.getName());
		mListView = (ListView)findViewById(R.id.noticelist_listview);
		mListView.setOnItemClickListener(this);
	findViewById(R.id.title_left_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Requests the notices for this type, with the cached user token appended. A result of 0 means
	 * success. Any other result shows the server's message, and network or parse failures leave
	 * the list empty and show a toast.
	 */
	private void initData(){
		MyJsonObjectRequest newsRequest = new MyJsonObjectRequest(StringUtil.NOTICE_LIST_URL+"&type="+myType.getType()+"&token="+LocalApplication.cache.getAsString(ParentActivity.USERTOKEN), 
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getInt("result")==0){
						// Replaces the whole list and attaches a fresh adapter, so the ListView
						// stays empty until the first successful response.
						mNoticeList = JsonUtil.convertJsonToObj(response.getString("data"), NoticeListResponse.class).getMessage();
						mListView.setAdapter(new MyAdapter());
					}else {
						Toast.makeText(NoticeListActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(NoticeListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(NoticeListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
			}
		});
		// 为请求设置一个标签,用于取消该请求
		newsRequest.setTag("queryNoticeList");
		HelperVolley.getInstance().getRequestQueue().add(newsRequest);
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null list, for example a null message from the parsed response, shows as zero rows
			// rather than failing.
			return mNoticeList == null?0:mNoticeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mNoticeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, so click handling depends on position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as a tag, which skips the inflate and
			// lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(NoticeListActivity.this).inflate(R.layout.noticetlist_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.noticelist_item_name);
				holder.time = (TextView) convertView.findViewById(R.id.noticelist_item_time);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			NoticeModel model = mNoticeList.get(position);
			holder.name.setText(model.getSubject());
			holder.time.setText(model.getPubtime());
			return convertView;
		}
		
	}
	
	class ViewHolder{
		TextView name;
		TextView time;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows exist only after mNoticeList is loaded, so the position indexes it directly.
		NoticeModel model = mNoticeList.get(position);
		int type = model.getType();
		String typename = null;
		// Linear search for the first matching type code. For example, notice type 2 with list
		// [(0,A),(2,B)] gives B. With no match or a null list, typename stays null.
		if(typeList !=null){
			for(int i = 0;i<typeList.size();i++){
				if(typeList.get(i).getType() == type){
					typename = typeList.get(i).getName();
					break;
				}
			}
		}
		// Mutates the list's own model before it is serialized into the intent, so the name also
		// stays on the in-memory item.
		model.setTitle(typename);
		
		Intent intent = new Intent(this, NoticeInfoActivity.class);
		intent.putExtra("model", model);
		startActivity(intent);
	}

}

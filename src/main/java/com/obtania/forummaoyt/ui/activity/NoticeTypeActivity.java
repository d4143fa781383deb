/*
 * Lists the notice categories passed in the "typelist" extra, reusing the notice-list layout with
 * a fixed title. The data is local, so the adapter is set immediately with no network call. Each
 * row gets an icon chosen by its type code. Tapping a row opens NoticeListActivity with the chosen
 * type and the whole list, which that screen needs for name lookups.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.NoticeTypeModel;

import java.util.ArrayList;

public class NoticeTypeActivity extends ParentActivity implements OnItemClickListener{

	private ListView mListView;
	private ArrayList<NoticeTypeModel> typeList;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticelist_layout); 
		// A missing list leaves typeList null, which getCount treats as an empty list.
		typeList = (ArrayList<NoticeTypeModel>) getIntent().getExtras().getSerializable("typelist"); 
		initView();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.title_center_tv)).setText("消息中心");
		mListView = (ListView)findViewById(R.id.noticelist_listview);
		mListView.setOnItemClickListener(this);
		// Set straight away because typeList is already loaded from the intent.
		mListView.setAdapter(new MyAdapter());
		findViewById(R.id.title_left_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return typeList == null?0:typeList.size();
		}

		@Override
		public Object getItem(int position) {
			return typeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Constant id; onItemClick uses only the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(NoticeTypeActivity.this).inflate(R.layout.noticetypelist_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.noticetypelist_item_icon);
				holder.name = (TextView) convertView.findViewById(R.id.noticetypelist_item_name);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			NoticeTypeModel model = typeList.get(position);
			holder.name.setText(model.getName());
			int type = model.getType();
			// Codes 0 to 2 map to their own drawables. Any other code, such as 5, falls back to
			// the type 0 icon.
			switch (type) {
			case 0:
				holder.icon.setImageResource(R.drawable.type_0);
				break;
			case 1:
				holder.icon.setImageResource(R.drawable.type_1);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.type_2);
				break;
			default:
				holder.icon.setImageResource(R.drawable.type_0);
				break;
			}
			return convertView;
		}
		
	}
	class ViewHolder{
		ImageView icon;
		TextView name;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, NoticeListActivity.class);
		// Keys "type" and "typelist" must match what NoticeListActivity.onCreate reads.
		intent.putExtra("type", typeList.get(position));
		intent.putExtra("typelist", typeList);
		startActivity(intent);
	}

}

/*
 * Backs a ListView of conversation entries (LishiLogModle). Each row shows a title, a formatted
 * last time, a message preview, the country with a pin icon, a phone or PC icon, and an attachment
 * marker. getView inflates a row only when no convertView is offered, and keeps a ViewHolder in
 * the view's tag for reuse. Separate public helpers parse and format dates and count calendar days
 * between two dates.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LishiLogModle;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LishiAdapter extends BaseAdapter {
	/**
	 * Used to inflate row layouts in getView.
	 */
	Context context;
	/**
	 * Backing list read by getCount, getItem and getView; it must be non-null before the ListView
	 * asks for data.
	 */
	ArrayList<LishiLogModle> nowlist;


	public LishiAdapter(Context context, ArrayList<LishiLogModle> list) {
		super();
		this.context = context;
		this.nowlist = list;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must notify the
	 * adapter.
	 */
	public void setLishiLogModles(ArrayList<LishiLogModle> list) {
		this.nowlist = list;
	}

	/**
	 * Returns the stored reference itself, so changes made through it alter what the adapter
	 * shows.
	 */
	public ArrayList<LishiLogModle> getLishiLogModles() {
		return nowlist;
	}

	@Override
	public int getCount() {
		return nowlist.size();
	}

	@Override
	public Object getItem(int position) {
		return nowlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when entries are inserted or
		// removed.
		return position;
	}

	/**
	 * Created once per inflated row and stored as its tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	public class ViewHolder {
		public final TextView buyeremail;

		public final TextView createtime;

		public final RelativeLayout emaillayout;

		public final TextView position;

		public final ImageView device;

		public final LinearLayout productlayout;

		public final ImageView positionimageview;
		public final TextView country;
		public final ImageView anneximageview;
		public final TextView annextext;
		public final LinearLayout countryandip;
		public final View root;

		public ViewHolder(View root) {
			buyeremail = (TextView) root.findViewById(R.id.buyeremail);
			createtime = (TextView) root.findViewById(R.id.createtime);
			emaillayout = (RelativeLayout) root.findViewById(R.id.emaillayout);
			position = (TextView) root.findViewById(R.id.position);
			device = (ImageView) root.findViewById(R.id.device);
			productlayout = (LinearLayout) root
					.findViewById(R.id.productlayout);
			positionimageview = (ImageView) root
					.findViewById(R.id.positionimageview);
			country = (TextView) root.findViewById(R.id.country);
			anneximageview = (ImageView) root.findViewById(R.id.anneximageview);
			annextext = (TextView) root.findViewById(R.id.annextext);
			countryandip = (LinearLayout) root.findViewById(R.id.countryandip);
			this.root = root;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so the XML root's layout params are not resolved
			// against the ListView.
			convertView = View.inflate(context, R.layout.lishiadapter, null);
			convertView.setTag(new ViewHolder(convertView));
		}
		// Recycled views always carry a ViewHolder tag because it is set on the only path that
		// creates them.
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		LishiLogModle model = nowlist.get(position);
		String sendername=model.getSendername();
		String email = model.getSendermail();
		// getMessage() must be non-null for every entry, since it is dereferenced here and again
		// below.
		String message = model.getMessage().getContent();
		String country = model.getCountryname();
		// Title priority: sender name, with the email in brackets unless it is the fixed default
		// address. Then the email, then country plus "买家", then a fixed text if a message exists.
		// If none applies, the title is cleared.
		if (!Util.isNull(sendername)){
			if(!Util.isNull(email)){
				if(!email.equals("default_sender@mail.example")){
					viewHolder.buyeremail.setText(sendername + "(" + email + ")");
				}else{
					viewHolder.buyeremail.setText(sendername);
				}
			}else{
				viewHolder.buyeremail.setText(sendername);
			}

		} else if (!Util.isNull(email) && !email.equals("default_sender@mail.example")) {
			viewHolder.buyeremail.setText(email);
		} else if (!Util.isNull(country)) {
			viewHolder.buyeremail.setText(country + "买家");
		} else if (!Util.isNull(message)) {
			viewHolder.buyeremail.setText("买家浏览了你的网页");
		} else {
			viewHolder.buyeremail.setText("");
		}
		String time = model.getLasttime();
		// lasttime must match "yyyy-MM-dd HH:mm:ss" and is read in the device time zone. A null or
		// unparseable value is caught, and createtime is cleared.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(sDateFormat.parse(time));
			// Epoch milliseconds become whole seconds through a string round trip; for example
			// 90500 ms becomes 90 s before HelperDate formats it.
			String shijianchuo=String.valueOf(calendar1.getTimeInMillis());
			Long aLong = Long.valueOf(shijianchuo) / 1000;
			String timeString = HelperDate.GetStringFormat(aLong);
			timeString = HelperDate.setTime(timeString);
			viewHolder.createtime.setText(timeString);
		} catch (Exception e) {
			e.printStackTrace();
			viewHolder.createtime.setText("");
		}
		// The literal goes first so a null type falls through to the content branch; type "4"
		// shows an image tag and "6" a file tag.
		if ("4".equals(model.getMessage().getType())) {
			viewHolder.position.setText("[图片]");
		} else if ("6".equals(model.getMessage().getType())) {
			viewHolder.position.setText("[文件]");

		} else {
			viewHolder.position.setText(model.getMessage()
					.getContent());
		}
		// The pin icon is hidden for an empty country, while the country text is still set, to an
		// empty string.
		if (model.getCountryname().isEmpty()) {
			viewHolder.positionimageview.setVisibility(View.GONE);
		} else {
			viewHolder.positionimageview.setVisibility(View.VISIBLE);
		}
		viewHolder.country.setText(model.getCountryname());
		// Only the exact value "1" selects the phone icon; any other value shows the PC icon.
		if (model.getIsmobile().equals("1")) {
			viewHolder.device.setImageResource(R.drawable.phone00);
		} else {
			viewHolder.device.setImageResource(R.drawable.pc1);
		}
		// The attachment icon and label are shown or hidden together; both must be reset on each
		// bind because rows are recycled.
		if ("1".equals(model.getHasattachment())) {
			viewHolder.anneximageview.setVisibility(View.VISIBLE);
			viewHolder.annextext.setVisibility(View.VISIBLE);
		} else {
			viewHolder.anneximageview.setVisibility(View.GONE);
			viewHolder.annextext.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the device time zone and returns null when the text cannot
	 * be parsed.
	 */
	public Date getDate(String strDateTime) {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(strDateTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Formats year, month and day with Chinese unit characters; a null date throws inside format,
	 * which is caught, and null is returned.
	 */
	public String dateToString(Date data) {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy年MM月dd");
		String strTime = null;
		try {
			strTime = sdf.format(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strTime;
	}

	/**
	 *
	 * 时间间隔(天数)
	 */
	public static int getGapCount(Date startDate, Date endDate) {
		// Both dates are cut back to local midnight, so the time of day is ignored: 23:50 on one
		// day to 00:10 on the next counts as 1.
		Calendar fromCalendar = Calendar.getInstance();
		fromCalendar.setTime(startDate);
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.set(Calendar.SECOND, 0);
		fromCalendar.set(Calendar.MILLISECOND, 0);

		Calendar toCalendar = Calendar.getInstance();
		toCalendar.setTime(endDate);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.SECOND, 0);
		toCalendar.set(Calendar.MILLISECOND, 0);

		// Rounding absorbs 23- or 25-hour days around daylight-saving changes; for example 23 h /
		// 24 h = 0.958 rounds to 1. The result is negative when endDate is before startDate.
		return (int) Math.round((double) (toCalendar.getTime().getTime() - fromCalendar.getTime()
				.getTime()) / (1000 * 60 * 60 * 24));
	}


}

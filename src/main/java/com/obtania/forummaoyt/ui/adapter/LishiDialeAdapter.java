/*
 * Renders a chat history as ListView rows, building a fresh view for every call with no
 * convertView reuse. Two fixed texts from sender 2 become centred tip rows. Any other message gets
 * a "me" bubble when sender is 1, or an "other" bubble otherwise. A time header appears on the
 * first row, and on later rows only when the gap from the previous message is over five minutes.
 * The body is chosen by message type: 4 for an image, 6 for a file, anything else for text.
 * getName separately reads the username from cached user JSON.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LishiDiaelModle;
import com.obtania.forummaoyt.helper.HelperDate;
import com.obtania.forummaoyt.ui.activity.ShowImageActivity;
import com.obtania.forummaoyt.util.ImageLoaderUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LishiDialeAdapter extends BaseAdapter {
	Context context;
	private String TAG = "LishiDialeAdapter";
	/**
	 * Held by reference, not copied; rows read both the current and the previous entry from it.
	 */
	List<LishiDiaelModle.Message> list;

	public LishiDialeAdapter(Context context, List<LishiDiaelModle.Message> messagelist) {
		super();
		this.context = context;
		this.list = messagelist;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LishiDiaelModle.Message map = list.get(position);
		// getSender must hold an integer string; a null or non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		int sender = Integer.valueOf(map.getSender());
		Log.e(TAG,sender + " ");
		// The holder is only a local bundle of lookups and is never stored in a tag, since each
		// call inflates a new view.
		ViewHolder holder = new ViewHolder();
		View view = null;
		String contents = map.getContent();
		// getContent must be non-null, because equals is called on it; these two texts from sender
		// 2 reuse the tip layout and skip every bubble setup below.
		if(contents.equals("买家已离开") && (sender == 2)) {
            view = LayoutInflater.from(context).inflate(
			        R.layout.yun_chat_tips, null);
            holder.time = (TextView) view.findViewById(R.id.text);
            holder.time.setText("买家已离开");
            holder.time.setVisibility(View.VISIBLE);
            return view;
        }else if(contents.equals("买家修改联系信息") && (sender == 2)) {
            view = LayoutInflater.from(context).inflate(
			        R.layout.yun_chat_tips, null);
            holder.time = (TextView) view.findViewById(R.id.text);
            holder.time.setText("买家修改联系信息");
            holder.time.setVisibility(View.VISIBLE);
            return view;
        }else{
            // Sender 1 gets the "me" layout and every other sender the "other" layout; both must
            // contain all the ids looked up next.
            if (1 == sender) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.chat_listitem_me2, null);
                holder.textView = (TextView) view
                        .findViewById(R.id.chatlist_text_me);
            } else {
                view = LayoutInflater.from(context).inflate(
                        R.layout.chat_listitem_other2, null);
                holder.textView = (TextView) view
                        .findViewById(R.id.chatlist_text_other);
            }
            holder.imageView = (ImageView) view.findViewById(R.id.round);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.text_layout);
            holder.imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            holder.image = (ImageView) view.findViewById(R.id.user_avator);
            holder.fileLayout = (LinearLayout) view.findViewById(R.id.file_layout);
            holder.fileSize = (TextView) view.findViewById(R.id.chat_item_filesize);
            holder.fileStatus = (TextView) view.findViewById(R.id.chat_item_filestatus);
            holder.fileName = (TextView) view.findViewById(R.id.chat_item_filename);
            holder.time = (TextView) view.findViewById(R.id.time);
            String dateStr = map.getDate();
            // An empty or null date hides the time header entirely.
            if (!TextUtils.isEmpty(dateStr)) {
                String tmpdateStr = dateStr;
                // If parsing fails, tmpdateStr keeps the raw date string, which is then passed to
                // setTime as is.
                try {
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(sDateFormat.parse(dateStr));
                    Long millionSeconds = calendar1.getTimeInMillis();//毫秒
                    Long seconds = millionSeconds / 1000;
                    tmpdateStr = HelperDate.GetStringFormat(seconds);
                } catch (Exception e) {
                    e.getMessage();
                }
                // The first row always shows its time header because there is no earlier message
                // to compare with.
                if (position != 0) {
                    String orderDate = list.get(position - 1).getDate();
                    if (!TextUtils.isEmpty(orderDate)) {
                        try {
                            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Calendar calendar1 = Calendar.getInstance();
                            calendar1.setTime(sDateFormat.parse(map.getDate()));
                            Long millionSeconds = calendar1.getTimeInMillis();
                            Long seconds = millionSeconds / 1000;

                            Calendar calendar2 = Calendar.getInstance();
                            calendar2.setTime(sDateFormat.parse(orderDate));
                            Long millionSeconds2 = calendar2.getTimeInMillis();
                            Long previousSeconds = millionSeconds2 / 1000;
                            // Only a gap over 300 s shows the header: previous 10:00:00 and
                            // current 10:04:59 gives 299, hidden; 10:05:01 gives 301, shown;
                            // exactly 300 is hidden. A parse failure here leaves the header as the
                            // layout defines it.
                            if (seconds - previousSeconds > 300) {
                                holder.time.setText(HelperDate.setTime(tmpdateStr));
                                holder.time.setVisibility(View.VISIBLE);
                            } else {
                                holder.time.setText("");
                                holder.time.setVisibility(View.GONE);

                            }
                        } catch (Exception e) {
                            e.getMessage();

                        }
                    } else {
                        // When the previous message has no date, this row shows its header as if
                        // it started a new block.
                        holder.time.setText(HelperDate.setTime(tmpdateStr));
                        holder.time.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.time.setText(HelperDate.setTime(tmpdateStr));
                    holder.time.setVisibility(View.VISIBLE);
                }
            } else {

                holder.time.setText("");
                holder.time.setVisibility(View.GONE);
            }

            // A null date shows a looping loading animation; an empty but non-null date neither
            // animates nor shows a header.
            if (null != map.getDate()) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
                holder.imageView.startAnimation(animation);
            }

            // A missing type defaults to 0, which takes the text branch; a non-numeric type throws
            // NumberFormatException.
            int type = 0;
            if (!TextUtils.isEmpty(map.getType())) {
                type = Integer.valueOf(map.getType());
            }
            final String urls = map.getFileOrigurl();
            if(4 == type) {
                holder.textLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.fileLayout.setVisibility(View.GONE);
                // Loads the image from its remote URL, and a tap opens ShowImageActivity with that
                // URL and who set to 0.
                ImageLoaderUtil.getInstance().displayFromInternet(urls,
                        holder.image);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ShowImageActivity.class);
                        intent.putExtra("imageUrl", urls);
                        intent.putExtra("who", 0);
                        context.startActivity(intent);
                    }
                });
            } else if (6 == type) {
                holder.textLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.VISIBLE);
                String filename = map.getFilename();
                holder.fileName.setText(filename);
                // getFilesize must be a numeric string or Long.valueOf throws.
                long fileSize = Long.valueOf(map.getFilesize());
                // Above 1 MiB the size is shown in MB, cut to four characters rather than rounded:
                // 3000000 bytes is 2.86102… MB, shown as "2.86M | ".
                if (fileSize > (1024 * 1024)) {
                    double sizeMb = fileSize / 1024.0 / 1024.0;
                    Log.i(TAG, "filsie1" + sizeMb);
                    String f = String.valueOf(sizeMb);
                    Log.i(TAG, "filsie2" + f);
                    if (f.length() > 4) {
                        f = f.substring(0, 4);
                    }
                    holder.fileSize.setText(f + "M | ");
                } else if (fileSize > 1024) {
                    // Integer division truncates, so 5000 bytes shows as 4 KB; here the value is
                    // at most 1024, so the four-character cut never shortens it. Sizes of 1024
                    // bytes or less are shown in bytes.
                    fileSize = fileSize / 1024;
                    String f = String.valueOf(fileSize);
                    if (f.length() > 4) {
                        f = f.substring(0, 4);
                    }
                    fileSize = Long.valueOf(f);
                    holder.fileSize.setText(fileSize + "KB | ");
                } else {
                    holder.fileSize.setText(fileSize + "B | ");
                }

                holder.fileStatus.setText("打开");
                // Hands the file URL to any app that handles ACTION_VIEW for its scheme; it reads
                // the URL from the message when tapped.
                holder.fileStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(map.getFileOrigurl()));
                        context.startActivity(intent);
                    }
                });

            } else {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.GONE);
                // Plain text is shown only in the text layout; the image and file layouts are
                // hidden so they take no space.
                holder.textView.setText(contents);

            }
        }
		return view;
	}

	/**
	 * Fields are filled per call in getView; time is also used as the label of the tip layout.
	 */
	public class ViewHolder {
		public ImageView imageView = null;


		public TextView textView = null;

		public ImageView image = null;

		public LinearLayout textLayout = null;

		public LinearLayout imageLayout = null;

		public LinearLayout fileLayout = null;

		public TextView fileSize = null;

		public TextView fileStatus = null;

		public TextView fileName = null;
		TextView time;

	}

	/**
	 * Returns the username from the JSON cached under USERINFO, or an empty string when there is
	 * no cached entry, the key is absent, or the JSON fails to parse.
	 */
	public String getName() {
		String name = "";
		if (LocalApplication.cache.getAsString("USERINFO") != null) {
			try {
				JSONObject object = new JSONObject(
						LocalApplication.cache.getAsString("USERINFO"));
				if (object.has("username")) {
					name = object.getString("username");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return name;
	}

}

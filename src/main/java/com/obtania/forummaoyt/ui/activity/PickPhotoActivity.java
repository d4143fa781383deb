/*
 * Lets the user pick pictures from all device albums for a chat. The images of every AlbumHelper
 * bucket go into one flat list with selection cleared, shown as a grid with checkboxes. A tap
 * toggles an item and updates the count on the send button. Sending posts a SelectEvent with the
 * picked items and the full-size flag on the default EventBus, then returns RESULT_OK with the
 * starting intent, so its extras go back unchanged.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.bradanex.protobuf.imservice.event.SelectEvent;
import com.bradanex.protobuf.ui.adapter.album.AlbumHelper;
import com.bradanex.protobuf.ui.adapter.album.ImageBucket;
import com.bradanex.protobuf.ui.adapter.album.ImageItem;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Picks pictures of the device's albums for the chat of "chat_session_key" (EChatActivity, request
 * 5). "发送" posts the picked ones as a SelectEvent ("原图" = full size) and returns RESULT_OK.
 */
public class PickPhotoActivity extends ParentActivity {
    private final List<ImageItem> images = new ArrayList<>();
    private Button sendBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_photo);
        // Each item's selection is cleared, so the screen starts with nothing picked whatever
        // state the items came with.
        for (ImageBucket bucket : AlbumHelper.getHelper(this).getImagesBucketList(false)) {
            for (ImageItem item : bucket.getImageList()) {
                item.setSelected(false);
                images.add(item);
            }
        }
        findViewById(R.id.back_layout).setOnClickListener(v -> finish());
        sendBt = findViewById(R.id.send_bt);
        CheckBox originalCb = findViewById(R.id.original_cb);
        GridView grid = findViewById(R.id.photo_gv);
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    // Rows are recycled. The image and the checkbox are set on every call, so a
                    // reused row never shows an old item.
                    view = LayoutInflater.from(PickPhotoActivity.this).inflate(R.layout.item_pick_photo, parent, false);
                }
                ImageItem item = images.get(position);
                Glide.with(PickPhotoActivity.this).load(new File(item.getImagePath())).centerCrop()
                        .into((ImageView) view.findViewById(R.id.image));
                ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(item.isSelected());
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The selection lives on the ImageItem, not on the checkbox, so it survives row
            // recycling; notifyDataSetChanged redraws the checkboxes.
            images.get(position).setSelected(!images.get(position).isSelected());
            adapter.notifyDataSetChanged();
            // The count comes from a full scan: two picked items give "发送(2)", and none gives
            // plain "发送".
            int n = picked().size();
            sendBt.setText(n == 0 ? "发送" : "发送(" + n + ")");
        });
        sendBt.setOnClickListener(v -> {
            List<ImageItem> list = picked();
            // With nothing picked, no event is posted and the screen stays open.
            if (list.isEmpty()) {
                showToast("请选择图片");
                return;
            }
            EventBus.getDefault().post(new SelectEvent(list, originalCb.isChecked()));
            setResult(RESULT_OK, getIntent());
            finish();
        });
    }

    /**
     * Collects the selected items in grid order into a new list on each call.
     */
    private List<ImageItem> picked() {
        List<ImageItem> list = new ArrayList<>();
        for (ImageItem item : images) {
            if (item.isSelected()) {
                list.add(item);
            }
        }
        return list;
    }
}

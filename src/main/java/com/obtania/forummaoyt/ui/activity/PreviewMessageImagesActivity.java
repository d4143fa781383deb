/*
 * Shows a chat's images full screen in a ViewPager, one ImageView per page, opening on the message
 * passed as "CUR_MESSAGE". onCreate copies ImageMessage's image list and looks for the passed
 * message's id in it. If the id is not found, it puts the passed message at the front so it can
 * still be shown. The adapter builds each page when the pager asks for it, loading the local file
 * when it exists and the message URL otherwise. Tapping an image or the back view closes the
 * screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradanex.protobuf.imservice.entity.ImageMessage;
import com.bumptech.glide.Glide;
import com.obtania.forummaoyt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pictures of a chat, opened on the tapped one ("CUR_MESSAGE"): the chat's images
 * (ImageMessage's list) one per page; a tap closes.
 */
public class PreviewMessageImagesActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        ImageMessage current = (ImageMessage) getIntent().getSerializableExtra("CUR_MESSAGE");
        // The copy means the insertion of the passed message below changes only this list.
        final List<ImageMessage> images = new ArrayList<>(ImageMessage.getImageMessageList());
        int start = 0;
        // The loop ends at once when no message was passed. With duplicate ids the last match
        // wins, because start is overwritten each time.
        for (int i = 0; current != null && i < images.size(); i++) {
            if (images.get(i).getMsgId() == current.getMsgId()) {
                start = i;
            }
        }
        // When nothing matched, start is still 0, so comparing images.get(start) tells whether a
        // match was found. For example, with 3 images and no match, the passed message becomes
        // page 0 of 4.
        if (current != null && (images.isEmpty() || images.get(start).getMsgId() != current.getMsgId())) {
            images.add(0, current);
            start = 0;
        }
        findViewById(R.id.pager_send_bt).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ViewPager pager = findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the ImageView itself, since instantiateItem returns the view
                // it adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(PreviewMessageImagesActivity.this);
                ImageMessage msg = images.get(position);
                String path = msg.getPath();
                // A non-empty path to an existing file is preferred over the remote URL. The
                // placeholder drawable shows until the load finishes.
                Glide.with(PreviewMessageImagesActivity.this)
                        .load(!TextUtils.isEmpty(path) && new File(path).exists() ? path : msg.getUrl())
                        .placeholder(R.drawable.imageloadicon).into(image);
                image.setOnClickListener(v -> finish());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // This pairs each addView in instantiateItem, removing the page the pager no
                // longer keeps.
                container.removeView((View) object);
            }
        });
        // The adapter is set first because setCurrentItem needs its count to reach the start page.
        pager.setCurrentItem(start);
    }
}

/*
 * Previews the images of the extra "imageLists" in a ViewPager, one SimpleDraweeView per page,
 * with an index such as "2/5" kept current as pages change. The send button returns result 103
 * with the same list under "imageLists". Back finishes without setting a result, so the caller
 * gets the default RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.ImageModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview of the images picked in SendImageActivity ("imageLists"), one per page. Sending returns
 * result 103 with the same "imageLists"; back returns nothing.
 */
public class ImagePagerActivity extends ParentActivity {
    /**
     * Result code of the send button only; back never sets it.
     */
    public static final int SEND_RESULT_CODE = 103;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        Serializable extra = getIntent().getSerializableExtra("imageLists");
        final List<ImageModel> images = extra instanceof List ? (List<ImageModel>) extra : new ArrayList<>();
        final TextView indexTv = findViewById(R.id.pager_index_tv);
        ViewPager pager = findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SimpleDraweeView image = new SimpleDraweeView(ImagePagerActivity.this);
                String path = images.get(position).getPath();
                // A model without a path gets a blank page instead of a Uri built from null.
                if (path != null) {
                    image.setImageURI(Uri.parse(path));
                }
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position counts from zero, so with five images the third page shows "3/5".
                indexTv.setText((position + 1) + "/" + images.size());
            }
        });
        // onPageSelected does not fire for the first page, so the index is set here. It reads
        // "1/n", or "0/0" for an empty list.
        indexTv.setText((images.isEmpty() ? 0 : 1) + "/" + images.size());
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.pager_send_bt).setOnClickListener(v -> {
            Intent data = new Intent();
            // The cast holds because the list is either the Serializable extra itself or an
            // ArrayList.
            data.putExtra("imageLists", (Serializable) images);
            setResult(SEND_RESULT_CODE, data);
            finish();
        });
    }
}

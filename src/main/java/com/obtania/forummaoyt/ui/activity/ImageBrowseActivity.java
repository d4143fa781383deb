/*
 * Shows the Image beans of the extra "imageinfo" in a black full-screen ViewPager, one ImageView
 * per page loaded from the image's URL. A tap on any picture closes the screen. A missing or
 * non-list extra gives an empty pager instead of a crash.
 */
package com.obtania.forummaoyt.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtania.forummaoyt.bean.Image;
import com.obtania.forummaoyt.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures shown full screen, one page each (extra "imageinfo": a list of bean.Image); a tap
 * closes the screen.
 */
public class ImageBrowseActivity extends ParentActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object extra = getIntent().getSerializableExtra("imageinfo");
        // Unchecked cast: only the outer List type is checked, and the elements are assumed to be
        // Image.
        final List<Image> images = extra instanceof List ? (List<Image>) extra : new ArrayList<Image>();
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so a view matches only
                // its own object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ImageBrowseActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(v -> finish());
                ImageLoaderUtil.getInstance().displayFromInternet(images.get(position).getUrl(), image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager lets go are removed, so only the pages near the current one stay
                // in the container.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}

package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.obtania.forummaoyt.util.ImageLoaderUtil;

/**
 * A picture of a chat shown full screen (extra "imageUrl"; "who" tells whose message it was); a
 * tap closes it.
 */
public class ShowImageActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> finish());
        setContentView(image);
        ImageLoaderUtil.getInstance().displayFromInternet(getIntent().getStringExtra("imageUrl"), image);
    }
}

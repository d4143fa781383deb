/*
 * Shows the activity_maoyt_main layout with no data of its own; the back icon simply finishes the
 * activity.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.obtania.forummaoyt.R;

public class MaoytMainActivity extends ParentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maoyt_main);
        ((ImageView) findViewById(R.id.back)).setOnClickListener((view) ->{
            finish();
        });
    }
}

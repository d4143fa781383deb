package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Entry of the enquiry centre ("maoyt") for pushes and the payment result: opens the part that
 * extra "index" names, in the order of the "me" tab (0 概况, 1 询盘, 2 推广), passing the other
 * extras on (e.g. "isOrder").
 */
public class MaoytActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int index = getIntent().getIntExtra("index", 0);
        Class<?> target = index == 1 ? MaoytEnquiryActivity.class
                : index == 2 ? MaoytReportActivity.class : MaoytMainActivity.class;
        Intent intent = new Intent(this, target);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}

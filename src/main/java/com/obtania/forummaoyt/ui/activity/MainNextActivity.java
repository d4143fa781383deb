/*
 * Shows one board's threads. The title is the extra "fname", or a default when it is empty.
 * Fragmentfornote gets the ForumDisplay endpoint with fid and fname, and it loads and pages the
 * list.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.Fragmentfornote;

/**
 * One board's thread list (extras "fid" and "fname"): the board name as title over
 * Fragmentfornote, which pages through r=forum/ForumDisplay.
 */
public class MainNextActivity extends ParentActivity {
    static final String FORUM_DISPLAY = "http://api.forum.example/index.php?r=forum/ForumDisplay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_next);
        String fid = getIntent().getStringExtra("fid");
        String fname = getIntent().getStringExtra("fname");
        ((TextView) findViewById(R.id.titletext)).setText(TextUtils.isEmpty(fname) ? "版块" : fname);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_next_content, Fragmentfornote.newInstance(FORUM_DISPLAY, fid, fname)).commit();
        }
    }
}

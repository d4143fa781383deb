package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentFriendCopy;

/**
 * "好友" of the "me" tab: the user's forum friends by friend group, in FragmentFriendCopy (the
 * friend list that has no other host); a friend opens their member page.
 */
public class BBSFriendActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs_friend);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bbs_friend_container, new FragmentFriendCopy()).commit();
        }
    }
}

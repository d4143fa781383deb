/*
 * Hosts a single post-list fragment for a user. It shows their threads when the intent's tag is
 * "fatie" and their replies for any other tag. The uid and flag extras are passed on to the
 * fragment as arguments. A flag of 1 shows the "my" title, and any other value shows the "TA"
 * title.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentTReply;
import com.obtania.forummaoyt.ui.fragment.FragmentTSubject;

public class HuitieActivity extends ParentActivity {
    private TextView title;
    private ImageView back;
    private String uid;
    /**
     * Stays 0 when the extra is missing, which selects the "TA" titles.
     */
    private int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huitie);
        initGetIntents();
        findViews();
        initViews();

    }
    private void initGetIntents() {
        Intent intent = getIntent();
        if(intent.hasExtra("uid")) {
            uid = intent.getStringExtra("uid");
        }
        if(intent.hasExtra("flag")) {
            flag = intent.getIntExtra("flag", 0);
        }
    }
    private void initViews() {
        back.setOnClickListener((View v) -> {
            finish();
        });
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction tr=fm.beginTransaction();
        // A missing or different tag falls through to the replies fragment.
        String tag=getIntent().getStringExtra("tag");
        if("fatie".equals(tag)){
            if(1 == flag) {
                title.setText("我的发帖");
            } else {
                title.setText("TA的发帖");
            }
            FragmentTSubject fs=new FragmentTSubject();
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putInt("flag", flag);
            fs.setArguments(bundle);
            // The fragment is added only when the container is empty. After the activity is
            // recreated, the restored fragment is kept and no second copy is added.
            if (fm.findFragmentById(R.id.liner) == null) {
                tr.add(R.id.liner,fs);
                tr.commit();
            }
        }else{
            if(1 == flag) {
                title.setText("我的回帖");
            } else {
                title.setText("TA的回帖");
            }
            FragmentTReply fr=new FragmentTReply();
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            bundle.putInt("flag", flag);
            fr.setArguments(bundle);
            if (fm.findFragmentById(R.id.liner) == null) {
                tr.add(R.id.liner,fr);
                tr.commit();
            }
        }
    }

    private void findViews() {
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
    }


}

/*
 * Final screen of the phone-binding flow. It shows the number passed as the "mobile" extra, and
 * when left with the back icon or the back key it returns RESULT_OK. Each binding screen that
 * opened it for a result then finishes as well.
 */
package com.obtania.forummaoyt.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * Activity绑定手机
 */

public class BindingMobileActivity4 extends ParentActivity{

    private ImageView backIv;
    private TextView mobileTv;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mobile4);
        findViews();
        initViews();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        mobileTv = (TextView) findViewById(R.id.mobile_tv);
    }

    private void initViews() {
        backIv.setOnClickListener((View v)->{
            setResult(RESULT_OK);
            finish();
        });

        String str = "<font color='#333333'>修改成功！绑定手机号：</font><font color='#0B8C05'>"+ getIntent().getStringExtra("mobile")+"</font>";
        mobileTv.setText(Html.fromHtml(str));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // RESULT_OK is set before the default back handling, so leaving with the back key also
        // reports success.
        if (keyCode == KeyEvent.KEYCODE_BACK  ) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

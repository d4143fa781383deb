/*
 * Shows a one-button notice whose text is chosen by the intent's "type" extra. Type 2 also uses
 * the "leftpoints" and "points" extras, and the button only closes the screen.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.forummaoyt.R;

/**
 * 通用提示对话框，按 type 显示不同的提示内容
 */
public class CommonDialogActivity extends ParentActivity {
    private TextView titleTv;
    private TextView contentTv;
    private Button confirmBt;


    /**
     * 1：买家库推荐询盘扣除金币的提示
     * 2：采购意向确认的积分提示
     * 5：金币不足的提示
     */
    private int type = 0;
    private String leftpoints;
    private String points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before the content view is set, because Android only
        // accepts window features before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        findViews();
        // The extras are read before initViews, which receives the type that was read.
        initGetInent();
        initViews(type);
    }

    private void findViews() {
        titleTv = (TextView) findViewById(R.id.title_tv);
        contentTv = (TextView) findViewById(R.id.content_tv);
        confirmBt = (Button) findViewById(R.id.confirm_bt);
    }

    private void initGetInent() {
        Intent intent = getIntent();
        // Without the extra, type stays 0 and no branch matches, so the layout's own text is
        // shown.
        type = intent.getIntExtra("type", 0);
        leftpoints = intent.getStringExtra("leftpoints");
        points = intent.getStringExtra("points");
    }

    private void initViews(int type) {
        if (2 == type) {
            titleTv.setVisibility(View.VISIBLE);
            String content = "";
            // A leftpoints of "-1" shows a failure text instead of the balance message.
            if ("-1".equals(leftpoints)) {
                content = "采购意向确认失败，请联系您的商务经理";
            } else {
                content = "您当前余额为<font color='#e92c00'>" + leftpoints + "</font>积分,确认该条采购需要消费<font color='#e92c00'>" + points + "</font>积分,积分余额不足，请联系您的服务人员，进行积分充值!";
            }
            // Html.fromHtml turns the font tags into colored spans, so the point values are shown
            // in red.
            contentTv.setText(Html.fromHtml(content));
        } else if (1 == type) {
            // Type 1 only sets the content and leaves the title's visibility as the layout has it.
            contentTv.setText("确认买家库推荐询盘时，将根据每条买家库推荐询盘的金币数，扣除您的剩余金币");
        } else if (type == 5) {
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText("金币不足");
            contentTv.setText(Html.fromHtml("每天发布<font color='#FF0000'>10</font>条产品信息，即可免费获得询盘红包<font color='#FF0000'>1</font>个；有效期<font color='#FF0000'>15</font>天内，使用询盘红包确认询盘无需支付金币！"));
        }
        confirmBt.setOnClickListener(view -> finish());
    }
}

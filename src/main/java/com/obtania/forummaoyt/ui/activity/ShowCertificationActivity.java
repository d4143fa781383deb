/*
 * Shows a certification that has already been submitted, using the kind, code, image URL and
 * submit time from the intent. The title reads company when the kind is "1" and personal
 * otherwise. The resubmit button starts SubmitCertificationActivity for a result, passing the same
 * kind, code and image URL. When that screen returns RESULT_OK, this screen passes RESULT_OK on to
 * its own caller and finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.R;

/**
 * Shows a submitted company (companyorperson "1") or personal ("2") certification: its code,
 * picture and submit time. "重新提交" opens the submit screen filled with them; a new submission
 * ends this screen with RESULT_OK, so CertificationActivity reloads the status.
 */
public class ShowCertificationActivity extends ParentActivity {
    /**
     * These values are kept in fields because the resubmit click runs later and forwards them to
     * the submit screen.
     */
    private String companyorperson;
    private String certificationCode;
    private String certificationImgUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_certification);
        Intent intent = getIntent();
        companyorperson = intent.getStringExtra("companyorperson");
        certificationCode = intent.getStringExtra("certificationCode");
        certificationImgUrl = intent.getStringExtra("certificationImgUrl");
        String submitTime = intent.getStringExtra("certificationSubmitTime");

        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.titletext)).setText("1".equals(companyorperson) ? "公司资质认证" : "个人资质认证");
        ((TextView) findViewById(R.id.code_tv)).setText("证书编号：" + certificationCode);
        ((TextView) findViewById(R.id.time_tv)).setText("提交时间：" + (TextUtils.isEmpty(submitTime) ? "" : submitTime));
        // An empty URL makes no image request. DiskCacheStrategy.NONE makes Glide neither write
        // this picture to its disk cache nor read it from there.
        if (!TextUtils.isEmpty(certificationImgUrl)) {
            Glide.with(this).load(Uri.parse(certificationImgUrl)).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into((ImageView) findViewById(R.id.certification_iv));
        }
        findViewById(R.id.resubmit_bt).setOnClickListener(v -> {
            Intent submit = new Intent(this, SubmitCertificationActivity.class);
            submit.putExtra("companyorperson", companyorperson);
            submit.putExtra("certificationCode", certificationCode);
            submit.putExtra("certificationImgUrl", certificationImgUrl);
            // Request code 1000 is the one matched in onActivityResult below.
            startActivityForResult(submit, 1000);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as leaving the submit screen without submitting, keeps this
        // screen open with its old data.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}

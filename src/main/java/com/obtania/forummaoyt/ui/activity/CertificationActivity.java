/*
 * Shows the signed-in user's qualification certification status and sends them on to submit or
 * view a company or personal certification. initData fetches the status with a Volley request and
 * stores the verify status, the company and personal code and image, and the submit time in
 * fields. The two layout click listeners read those fields to choose between the submit screen, a
 * resubmit prompt and the view screen. When either screen returns RESULT_OK the data is reloaded.
 * Leaving by the back button or the back key finishes with RESULT_OK only when fromXunpan and
 * certOK are both true, and with result code 124 otherwise.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.ui.widget.CustomDialog;
import com.obtania.forummaoyt.util.MyStringObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationActivity extends ParentActivity {
    private RelativeLayout companyLayout, personLaout;
    private ImageView backIv;
    private CircleImageViewin photo;
    private TextView nickNameTv, certificationTv, tip;
    /**
     * Server verify status. It stays 0 until the first response sets it, and while it is 0 both
     * layout clicks do nothing; 4 means not yet submitted and 1 means certified.
     */
    private int verifystatus;
    private String companyCertificationCode, companyCertificationImg, personCertificationCode, personCertificationImg, certificationSubmitTime;

    /**
     * Time in ms of the last accepted tap on the tip link, used to drop taps that come less than a
     * second apart.
     */
    private long lastClick = 0;
    /**
     * Loading dialog shown while the browser opens; onResume dismisses it when the user comes
     * back, and onDestroy dismisses it too.
     */
    private Dialog loading = null;

    /**
     * Read from the launching intent; together with certOK it decides the result code sent back on
     * leaving.
     */
    private boolean fromXunpan = false;
    /**
     * Becomes true when a response reports verify status 1; nothing in this class sets it back to
     * false.
     */
    private boolean certOK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);
        findViews();
        initViews();
        // initData only queues the request and the response is handled later, so reading
        // fromXunpan after this call is still in time for any use of it.
        initData();
        Intent intent = getIntent();
        if (intent != null) {
            fromXunpan = intent.getBooleanExtra("fromXunpan", false);
        }
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        photo = (CircleImageViewin) findViewById(R.id.photo);
        nickNameTv = (TextView) findViewById(R.id.name);
        certificationTv = (TextView) findViewById(R.id.certification_tv);
        companyLayout = (RelativeLayout) findViewById(R.id.company_layout);
        personLaout = (RelativeLayout) findViewById(R.id.person_layout);
        tip = (TextView) findViewById(R.id.tip);
    }

    /**
     * Builds the tip text for the given status and turns the host name inside it into a green,
     * tappable link that opens a browser. Status 1 gets the wording for viewing certification
     * info; any other status gets the wording for completing it.
     */
    private void updateTip(int verifyStatus) {
        String tips;
        if (verifyStatus == 1) {
            tips = "请前往示例网用户中心网页端 (portal.example) 查看认证信息";
        } else {
            tips = "请前往示例网用户中心网页端 (portal.example) 完成认证";
        }

        SpannableString ss = new SpannableString(tips);
        String hostName = "portal.example";
        // Both tip texts contain hostName, so index is never -1 and the span range below is valid;
        // a text without the host name would make setSpan throw.
        int index = tips.indexOf(hostName);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                long time = System.currentTimeMillis();
                // With lastClick at 5000 ms, a tap at 5600 ms is ignored (600 < 1000), while a tap
                // at 6100 ms is accepted and becomes the new lastClick.
                if ((time - lastClick) < 1000) return;
                lastClick = time;

                Uri uri = Uri.parse("https://portal.example");

                Intent homeIntent = new Intent(Intent.ACTION_VIEW, uri);
                // The intent is started only when some app can handle it, since startActivity
                // would otherwise throw ActivityNotFoundException; a toast is shown instead.
                if (homeIntent.resolveActivity(getPackageManager()) != null) {
                    // The dialog stays up until onResume dismisses it on return from the browser;
                    // setCancelable lets the user close it with back.
                    loading = ParentActivity.createLoadingDialog(CertificationActivity.this, "");
                    loading.setCancelable(true);
                    loading.show();
                    startActivity(homeIntent);
                } else {
                    Toast.makeText(widget.getContext(), "还未安装浏览器", Toast.LENGTH_SHORT).show();
                }
            }
        };
        ss.setSpan(cs, index, index + hostName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(0xff4EAB4A), index, index + hostName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tip.setMovementMethod(new LinkMovementMethod());
        tip.setText(ss);
    }

    @Override
    protected void onDestroy() {
        if (loading != null) {
            loading.dismiss();
        }
        loading = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Clears the loading dialog left over from opening the browser once the user returns here.
        if (loading != null) {
            loading.dismiss();
        }
        loading = null;
        super.onResume();
    }

    private void initViews() {
        // Uses the same result logic as onKeyDown, so both ways out report the same code.
        backIv.setOnClickListener(v -> {
            if (fromXunpan && certOK) {
                setResult(RESULT_OK);
            } else {
                setResult(124);
            }
            finish();
        });

        // The header uses the cached SETINGUSER object; when that object is absent, the name and
        // photo keep their layout defaults.
        User me = (User) LocalApplication.cache.getAsObject("SETINGUSER");
        if (me != null) {
            nickNameTv.setText(me.getEc_realname());
            // Memory and disk caching are both skipped, so the photo is fetched fresh each time
            // and a changed avatar at the same URL still shows.
            Glide.with(this).load(Uri.parse(me.getPhotourl())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(photo);
        }

        // Status 4 opens an empty company submit form (type "1"). Status 0 does nothing. Any other
        // status opens the view screen when both the company code and image are present, and
        // otherwise a confirm dialog.
        companyLayout.setOnClickListener(v -> {
            if (4 == verifystatus) { //4未提交认证
                Intent companyIntent = new Intent(this, SubmitCertificationActivity.class);
                companyIntent.putExtra("companyorperson", "1"); //1公司，2个人
                companyIntent.putExtra("certificationCode", "");
                companyIntent.putExtra("certificationImgUrl", "");
                // Request code 1000 marks the submit screen; onActivityResult reloads when it
                // returns RESULT_OK.
                startActivityForResult(companyIntent, 1000);
            } else if (verifystatus != 0) {
                // A missing company code or image, with a status other than 0 or 4, leads to a
                // dialog whose submit button opens an empty company submit form.
                if (TextUtils.isEmpty(companyCertificationCode) || TextUtils.isEmpty(companyCertificationImg)) {
                    new CustomDialog(CertificationActivity.this, "您已经提交个人资质证明，是否重新提交认证审核！", "确认", "取消", View.GONE, View.VISIBLE, View.VISIBLE) {

                        public void dialogcancelclick() {

                        }

                        public void dialogignoreclick() {

                        }

                        public void dialogsubmitclick() {
                            Intent companyIntent = new Intent(CertificationActivity.this, SubmitCertificationActivity.class);
                            companyIntent.putExtra("companyorperson", "1"); //1公司，2个人
                            companyIntent.putExtra("certificationCode", "");
                            companyIntent.putExtra("certificationImgUrl", "");
                            startActivityForResult(companyIntent, 1000);
                        }

                        public void dialogcloseimageclick() {

                        }
                    };
                } else {
                    //查看
                    Intent intent1 = new Intent(CertificationActivity.this, ShowCertificationActivity.class);
                    intent1.putExtra("companyorperson", "1");
                    intent1.putExtra("certificationCode", companyCertificationCode);
                    intent1.putExtra("certificationImgUrl", companyCertificationImg);
                    intent1.putExtra("certificationSubmitTime", certificationSubmitTime);
                    // Request code 100 marks the view screen; a RESULT_OK from it also triggers a
                    // reload.
                    startActivityForResult(intent1, 100);
                }
            }
        });
        // Mirrors the company listener, using type "2" and the personal code and image fields.
        personLaout.setOnClickListener(v -> {
            if (4 == verifystatus) {
                Intent intent = new Intent(this, SubmitCertificationActivity.class);
                intent.putExtra("companyorperson", "2");
                intent.putExtra("certificationCode", "");
                intent.putExtra("certificationImgUrl", "");
                startActivityForResult(intent, 1000);
            } else if (verifystatus != 0) {
                if (TextUtils.isEmpty(personCertificationCode) || TextUtils.isEmpty(personCertificationImg)) {
                    new CustomDialog(CertificationActivity.this, "您已经提交公司资质证明，是否重新提交认证审核！", "确认", "取消", View.GONE, View.VISIBLE, View.VISIBLE) {
                        public void dialogcancelclick() {
                        }

                        public void dialogignoreclick() {
                        }

                        public void dialogsubmitclick() {
                            Intent intent = new Intent(CertificationActivity.this, SubmitCertificationActivity.class);
                            intent.putExtra("companyorperson", "2");
                            intent.putExtra("certificationCode", "");
                            intent.putExtra("certificationImgUrl", "");
                            startActivityForResult(intent, 1000);
                        }

                        public void dialogcloseimageclick() {
                        }
                    };
                } else {
                    Intent intent = new Intent(this, ShowCertificationActivity.class);
                    intent.putExtra("companyorperson", "2");
                    intent.putExtra("certificationCode", personCertificationCode);
                    intent.putExtra("certificationImgUrl", personCertificationImg);
                    intent.putExtra("certificationSubmitTime", certificationSubmitTime);
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    /**
     * Fetches certification info for the cached USER with the cached EC_AUTH3 value, then fills in
     * the status label and the certification fields. Only a result of 1 is handled. With data,
     * each field is set only when its key is present, so a key missing from a later response keeps
     * the earlier value; without data, msg is shown. Any other result is ignored, and a JSON error
     * is only logged.
     */
    private void initData() {
        User user = (User) LocalApplication.cache.getAsObject("USER");
        String ec_auth3 = LocalApplication.cache.getAsString("EC_AUTH3");
        String url = "https://api.forum.example/index.php?r=userProfile/QualityCertificationInfo&ec_uid=" + user.getEc_uid() + "&ec_auth3=" + ec_auth3;
        MyStringObjectRequest stringRequest = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (1 == jsonObject.getInt("result")) {
                    //返回成功
                    if (jsonObject.has("data")) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        //认证状态
                        if (dataObj.has("verify_status")) {
                            verifystatus = dataObj.getInt("verify_status");
                            // The tip is rebuilt on each load so its wording follows the latest
                            // status.
                            updateTip(verifystatus);
                            String statustr = "";
                            if (1 == verifystatus) {
                                statustr = "<font color='#333333'>已认证 </font>";
                                certOK = true;
                            } else {
                                statustr = "<font color='#FF0000'>未认证 </font>";
                            }
                            // Html.fromHtml turns the font tag into a colored span: dark grey for
                            // certified, red otherwise.
                            certificationTv.setText(Html.fromHtml(statustr));
                        }
                        //公司认证代码
                        if (dataObj.has("company_certification_code")) {
                            companyCertificationCode = dataObj.getString("company_certification_code");
                        }
                        //公司认证图片
                        if (dataObj.has("company_certification_img")) {
                            companyCertificationImg = dataObj.getString("company_certification_img");
                        }
                        //个人认证代码
                        if (dataObj.has("person_certification_code")) {
                            personCertificationCode = dataObj.getString("person_certification_code");
                        }
                        //个人认证图片
                        if (dataObj.has("person_certification_img")) {
                            personCertificationImg = dataObj.getString("person_certification_img");
                        }
                        //时间
                        if (dataObj.has("certification_submit_time")) {
                            certificationSubmitTime = dataObj.getString("certification_submit_time");
                        }

                    } else {
                        //返回失败
                        Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
           // Network or server errors leave the label and all fields as they were.
           Toast.makeText(CertificationActivity.this, "网络不通", Toast.LENGTH_SHORT).show();
        });
        RequestQueue requestQueue = HelperVolley.getInstance().getRequestQueue();
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after a successful submit (1000) or after the view screen returns OK (100), so
        // the status and fields show the change.
        if ((requestCode == 100 || requestCode == 1000) && resultCode == RESULT_OK) {
            initData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the same result as the back button before finishing; super still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromXunpan && certOK) {
                setResult(RESULT_OK);
            } else {
                setResult(124);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

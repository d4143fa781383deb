/*
 * Collects a certification number and a proof image, then submits them for review. The Intent
 * extra "companyorperson" picks the title and the query parameters that uploadInfo sends: "1"
 * means company and "2" means person. The optional extras "certificationCode" and
 * "certificationImgUrl" prefill the form. A picked picture comes back through onActivityResult
 * into uri. On confirm, a picked uri is first uploaded by initMultipartRequestUploadImg, whose
 * handler passes the returned "original" URL to uploadInfo; without one, the prefilled URL goes
 * straight to uploadInfo. The shared loading dialog is shown before either request and dismissed
 * in their callbacks.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerLodingDialog;
import com.obtania.forummaoyt.ui.widget.CustomDialog;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilPicture;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitCertificationActivity extends ParentActivity {
    private ImageView backIv;
    private TextView titleTv;
    /**
     * Replaced by the Intent extra in initGetIntent. Only "1" and "2" change the title and add
     * verify_type; any other value keeps the layout's title and sends no type or code parameters.
     */
    private String companyorperson = "";
    private EditText numberEt;
    private LinearLayout photoLayout;
    private SimpleDraweeView simpleDraweeView;
    private RelativeLayout addPhotoLayout;
    private Button submitBt;
    /**
     * Prefill values from the Intent. certificationImgUrl is also the fallback image URL at submit
     * time when no new picture was picked.
     */
    private String certificationCode;
    private String certificationImgUrl;
    /**
     * Set only in onActivityResult. When non-null it takes precedence over certificationImgUrl at
     * submit, forcing a fresh upload.
     */
    private Uri uri;
    /**
     * Read from numberEt at submit click and kept in a field because uploadInfo runs later, from a
     * network callback.
     */
    private String code;
    /**
     * Loading dialog created in the submit callback and dismissed by whichever response or error
     * handler ends the flow.
     */
    private Dialog dialog;
    private ManagerLodingDialog managerLodingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_certification);
        // findViews must run before initGetIntent, which writes into titleTv, numberEt and the
        // image views.
        findViews();
        initGetIntent();
        initViews();
    }

    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        titleTv = (TextView) findViewById(R.id.titletext);
        numberEt = (EditText) findViewById(R.id.number);
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
        simpleDraweeView = (SimpleDraweeView) findViewById(R.id.simpledraweeview);
        addPhotoLayout = (RelativeLayout) findViewById(R.id.add_layout);
        submitBt = (Button) findViewById(R.id.submit_bt);
    }

    private void initGetIntent() {
        Intent intent = getIntent();
        companyorperson = intent.getStringExtra("companyorperson");
        if (companyorperson.equals("1")) {
            titleTv.setText("公司资质认证");
        } else if (companyorperson.equals("2")) {
            titleTv.setText("个人资质认证");
            // This view is looked up only for the person case and null-checked before its text is
            // set.
            TextView textView = (TextView) findViewById(R.id.hinttt);
            if (textView != null) {
                textView.setText("上传您个人的资质证明");
            }
        }
        certificationCode = intent.getStringExtra("certificationCode");
        certificationImgUrl = intent.getStringExtra("certificationImgUrl");
        if (!TextUtils.isEmpty(certificationCode)) {
            numberEt.setText(certificationCode);
            // Puts the cursor after the prefilled number rather than at its start.
            numberEt.setSelection(certificationCode.length());
        }
        if (!TextUtils.isEmpty(certificationImgUrl)) {
            simpleDraweeView.setVisibility(View.VISIBLE);
            addPhotoLayout.setVisibility(View.GONE);
            // Memory and disk caching are both turned off, so the existing proof image is fetched
            // again each time the screen opens.
            Glide.with(this).load(Uri.parse(certificationImgUrl)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).crossFade().into(simpleDraweeView);
        }
    }

    private void initViews() {
        managerLodingDialog = ManagerLodingDialog.getInstance();
        backIv.setOnClickListener(view -> finish());
        // Both the photo row and the add area open the same picker. onActivityResult only handles
        // request code 0.
        photoLayout.setOnClickListener(view -> UtilPicture.pictrueSelect(SubmitCertificationActivity.this));
        addPhotoLayout.setOnClickListener(view -> UtilPicture.pictrueSelect(SubmitCertificationActivity.this));
        submitBt.setOnClickListener(view -> {
            // An empty number stops here with a toast; a filled one builds the confirmation
            // dialog, whose submit callback does the actual work.
            code = numberEt.getText().toString();
            if (!TextUtils.isEmpty(code)) {
                CustomDialog customDialog = new CustomDialog(SubmitCertificationActivity.this, "请确认以上提供的企业/个人信息真实、有效，如因您的原因造成任何违规行为，需承担一切责任。", "确认", "取消", View.GONE, View.VISIBLE, View.VISIBLE) {
                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogsubmitclick() {
                        // A newly picked image wins. Otherwise an existing URL is reused without
                        // uploading. With neither, only a toast is shown.
                        if (uri != null) {
                            dialog = managerLodingDialog.createLoadingDialog(SubmitCertificationActivity.this);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            MultipartRequest multipartRequest = initMultipartRequestUploadImg(uri);
                            // A null request means the bitmap could not be read.
                            // initMultipartRequestUploadImg has already dismissed the dialog and
                            // shown a toast.
                            if (multipartRequest == null) {
                                return;
                            }
                            multipartRequest.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
                            // 10000 ms timeout, 0 retries and backoff multiplier 1.0, so a failed
                            // upload is not resent automatically.
                            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
                            HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
                        } else {
                            if (!TextUtils.isEmpty(certificationImgUrl)) {
                                dialog = managerLodingDialog.createLoadingDialog(SubmitCertificationActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                uploadInfo(certificationImgUrl);
                            } else {
                                Toast.makeText(SubmitCertificationActivity.this, "请选择上传的图片", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                    @Override
                    public void dialogcloseimageclick() {
                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
            } else {
                Toast.makeText(this, "请填写证书编号", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void uploadInfo(String imageUrl) {
        // ec_uid and ec_auth3 come from LocalApplication.cache. The certificate number is
        // Uri.encode'd; imageUrl is appended as received.
        String url = "https://api.forum.example/index.php?r=userProfile/QualityCertification" + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid() + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3");
        if (companyorperson.equals("1")) {
            url += "&verify_type=1&company_code=" + Uri.encode(code) + "&company_img=" + imageUrl;
        } else if (companyorperson.equals("2")) {
            url += "&verify_type=2&person_code=" + Uri.encode(code) + "&person_img=" + imageUrl;
        }
        // Result 1 sets RESULT_OK for the caller and closes the screen. Any other result shows the
        // server's "msg". A parse failure shows a generic toast. Each path dismisses the dialog
        // first.
        MyStringObjectRequest myStringObjectRequest = new MyStringObjectRequest(url, response -> {
            dialog.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (1 == jsonObject.getInt("result")) {
                    SubmitCertificationActivity.this.setResult(RESULT_OK);
                    Toast.makeText(SubmitCertificationActivity.this, "认证审核提交成功", Toast.LENGTH_SHORT).show();
                    SubmitCertificationActivity.this.finish();
                } else {
                    Toast.makeText(SubmitCertificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(SubmitCertificationActivity.this, "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            dialog.dismiss();
            Toast.makeText(SubmitCertificationActivity.this, "网络连接错误，请稍后再试", Toast.LENGTH_SHORT).show();
        });
        HelperVolley.getInstance().getRequestQueue().add(myStringObjectRequest);
    }

    private MultipartRequest initMultipartRequestUploadImg(Uri uri) {
        // Only result 1 with data.original present continues to uploadInfo, which keeps the
        // loading dialog open across both requests. Every other outcome dismisses it here.
        MultipartRequest multipartRequest = new MultipartRequest("https://api.forum.example/index.php?r=userProfile/uploadQcImg", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (1 == jsonObject.getInt("result")) {
                    if (jsonObject.has("data")) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        if (jsonObject1.has("original")) {
                            uploadInfo(jsonObject1.getString("original"));
                        } else {
                            dialog.dismiss();
                            Toast.makeText(SubmitCertificationActivity.this, "图片上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        dialog.dismiss();
                        Toast.makeText(SubmitCertificationActivity.this, "图片上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(SubmitCertificationActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dialog.dismiss();
                Toast.makeText(SubmitCertificationActivity.this, "图片上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            dialog.dismiss();
            Toast.makeText(SubmitCertificationActivity.this, "网络连接错误，请稍后再试", Toast.LENGTH_SHORT).show();

        });
        // The same credentials as uploadInfo are sent as form fields, plus version "2.0".
        MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();
        multiPartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multiPartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multiPartEntity.addStringPart("version", "2.0");
        Bitmap bitmap = null;
        try {
            // Decodes the full picked image through the content resolver. On IOException it
            // returns null so the caller skips queueing.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
            dialog.dismiss();
            Toast.makeText(SubmitCertificationActivity.this, "选择图片失败", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The bitmap passes through UtilPicture.comp and Bitmap2Bytes. It is sent as part "file",
        // filename "img", with MIME type image/png.
        bitmap = UtilPicture.comp(bitmap);
        multiPartEntity.addBinaryPart("file", "image/png", UtilPicture.Bitmap2Bytes(bitmap), "img");
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        return multipartRequest;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent falls back to UtilPicture.imageUri. A cancelled pick (not
        // RESULT_OK) leaves the previous uri untouched.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                uri = data.getData();
            } else {
                uri = UtilPicture.imageUri;
            }
            if (uri != null) {
                addPhotoLayout.setVisibility(View.GONE);
                simpleDraweeView.setVisibility(View.VISIBLE);
                // The preview replaces any prefilled image. The submit will then upload this
                // picture instead of reusing certificationImgUrl.
                simpleDraweeView.setImageURI(uri);
            } else {
                Toast.makeText(SubmitCertificationActivity.this, "选择图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

}

/*
 * Displays the signed-in user's account profile and sends each row to the screen that edits it.
 * onCreate binds the views, then initdata sends two Volley requests. The first fills the email and
 * inquiry-mail state and caches the raw reply; the second, built by getStringRequestForUser, fills
 * the other profile rows and the avatar. The replies write mobile, mobileEnable, email,
 * emailEnable and userModify, and the click listeners read them to choose which activity to open.
 * An avatar goes from a picker or camera intent through onActivityResult to a multipart upload,
 * and a successful upload or a returned edit screen sends the profile request again.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.ecerim.event.EventPush;
import com.obtania.forummaoyt.ecerim.ui.dialog.CustomDialog;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.model.CircleImageViewin;
import com.obtania.forummaoyt.util.LocationUtils;
import com.obtania.forummaoyt.util.MultipartEntity;
import com.obtania.forummaoyt.util.MultipartRequest;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.PermissionUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilLog;
import com.obtania.forummaoyt.util.UtilPicture;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserdataActivity extends ParentActivity {
    RelativeLayout back;
    CircleImageViewin photo;
    TextView sex;
    RelativeLayout telLayout;
    RelativeLayout mobileLayout;
    RelativeLayout qqLayout;
    TextView nameTv;
    TextView telTv;
    TextView qqTv;
    TextView mobileTv;
    TextView text3;
    RelativeLayout accountLayout;
    RelativeLayout re1;
    RelativeLayout re4;
    /**
     * Profile values copied from the server replies; the listeners pass them as extras to the edit
     * screens, so until a reply arrives they still hold these initial values.
     */
    private String mobile = "";
    private String cname = "";
    private String zname = "";
    private String tel = "";
    private String street = "";
    private String qq = "";
    /**
     * Starts at 2, so until the profile reply sets it the phone row opens the unbound flow and
     * password change skips the phone route; only the value 1 counts as a verified number.
     */
    private int mobileEnable = 2;
    private String email = "";
    /**
     * Empty until the account reply arrives; only "1" means a verified email, and any other value,
     * empty included, opens the bind screen.
     */
    private String emailEnable = "";
    /**
     * Stays "0" unless the account reply has a non-empty inquiry mail together with a user_modify
     * flag; when it is "1" the arrow is hidden and tapping the account row does nothing.
     */
    private String userModify = "0";
    private String inquiryMail;
    private String inquiryMailPassword;
    /**
     * Bottom sheet for choosing the avatar source; re1 creates a new one on each tap, and the
     * camera permission callback dismisses it, so that callback relies on the sheet having been
     * opened first.
     */
    Dialog dialog = null;
    private RequestQueue requestQueue;
    TextView name;

    ImageView wmyIv;
    RelativeLayout emailLayout;
    TextView accountTv;
    TextView emali;

    /**
     * Request code for the camera permission, kept apart from 1, which the location permission
     * request uses.
     */
    public static final int REQUEST_CAMERA_PEMISSION = 1003;

    /**
     * Location as the first and second LocationUtils elements joined by "/", or empty when
     * location permission is refused; localcity holds the second element alone.
     */
    private String local;
    private String localcity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdata);
        // initdata adds its first request to this queue; later requests call
        // HelperVolley.getInstance().getRequestQueue() again.
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        // Views must be bound before initdata runs, because its response callbacks write into
        // them, and addlistener attaches to the views found here.
        initView();
        initdata();
        addlistener();
    }

    /**
     * Binds every view field, including several that are declared near the end of the class
     * (company name, cname, address, password row).
     */
    private void initView() {
        back = findViewById(R.id.titlelayout);
        photo = findViewById(R.id.photo);
        name = findViewById(R.id.name);
        re1 = findViewById(R.id.re1);
        emali = findViewById(R.id.emali);
        emailLayout = findViewById(R.id.email_layout);
        text3 = findViewById(R.id.text3);
        sex = findViewById(R.id.sex);
        re4 = findViewById(R.id.re4);
        mobileLayout = findViewById(R.id.mobile_layout);
        mobileTv = findViewById(R.id.mobile_tv);
        companynameLayout = findViewById(R.id.companyname_layout);
        companynameTv = findViewById(R.id.companyname_tv);
        cnameLayout = findViewById(R.id.cname_layout);
        nameTv = findViewById(R.id.cname_tv);
        telLayout = findViewById(R.id.tel_layout);
        telTv = findViewById(R.id.tel_tv);
        addressLayout = findViewById(R.id.address_layout);
        addressTv = findViewById(R.id.address_tv);
        accountLayout = findViewById(R.id.account_layout);
        accountTv = findViewById(R.id.account_tv);
        alterPasswordLayout = findViewById(R.id.aler_password_layout);
        wmyIv = findViewById(R.id.wmy_arrow);
        qqTv = findViewById(R.id.qq);
        qqLayout = findViewById(R.id.qq_layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only grantResults[0] is read; an empty array, which the system sends when the
                // prompt is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String[] location = LocationUtils.getCNBylocation(this);
                    localcity = location[1];
                    // Example: a location of {"A","B"} gives localcity "B" and local "A/B".
                    local = location[0] + "/" + location[1];
                } else {
                    // A refusal clears local to an empty string and leaves localcity unchanged.
                    local = "";
                }
                break;
            case REQUEST_CAMERA_PEMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContentValues values = new ContentValues();
                    // Inserting an empty row into MediaStore reserves a content Uri for the photo;
                    // imageUri keeps it so onActivityResult can find the image when the camera
                    // returns no data Intent.
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //将拍照结果保存至imageUri中
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    // Uses request code 0, the same as the gallery pick, so onActivityResult
                    // handles both sources in one branch.
                    startActivityForResult(intent, 0);
                    // The sheet stays open while the permission prompt is shown and is closed here
                    // whichever way the user answers.
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Reads the location at once when both permissions are held; if either is missing it asks for
     * both with code 1, and onRequestPermissionsResult fills local and localcity once the user
     * answers.
     */
    private void getGPSAddress() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.requestPermissions(UserdataActivity.this,
                    1,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION});
        } else {
            String[] location = LocationUtils.getCNBylocation(this);
            localcity = location[1];
            local = location[0] + "/" + location[1];
        }
    }

    private void addlistener() {
        // emailEnable "1" opens ApplyBindEmailActivity and anything else opens BindEmailActivity;
        // both receive the current email, which is empty until the account reply arrives.
        emailLayout.setOnClickListener((view) -> {
            if (emailEnable.equals("1")) {
                Intent intent = new Intent(UserdataActivity.this, ApplyBindEmailActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
            } else {
                Intent intent = new Intent(UserdataActivity.this, BindEmailActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
            }
        });
        accountLayout.setOnClickListener((view) -> {
            // The row is locked while userModify is "1". A null inquiryMail is sent as "" but
            // inquiryMailPassword is sent as it stands, and request code 1000 makes
            // onActivityResult re-run initdata.
            if (!userModify.equals("1")) {
                Intent intent = new Intent(UserdataActivity.this, AlterTradeEmailActivity.class);
                intent.putExtra("inquiryMailPassword", inquiryMailPassword);
                intent.putExtra("inquiryMail", inquiryMail == null ? "" : inquiryMail);
                startActivityForResult(intent, 1000);
            }
        });
        back.setOnClickListener((view -> {
            // 124 is the result handed back to the caller on leaving by the title bar; onKeyDown
            // sets the same code for the hardware back key.
            setResult(124);
            onBackPressed();
        }));
        re1.setOnClickListener((view -> {
            // Each tap builds a new dialog and stores it in the field, replacing the earlier
            // reference, so the permission callback dismisses the most recent sheet.
            dialog = new Dialog(this, R.style.time_dialog);
            View inflate = LayoutInflater.from(this).inflate(R.layout.bottom_dialog, null);
            LinearLayout photo_layout = inflate.findViewById(R.id.photo_layout);
            LinearLayout take_photo_layout = inflate.findViewById(R.id.take_photo_layout);
            LinearLayout cancle_layout = inflate.findViewById(R.id.cancle_layout);

            dialog.setContentView(inflate);

            Window dialogWindow = dialog.getWindow();
            // With bottom gravity, the full-width sheet sits at the bottom edge, and y = 40 lifts
            // it 40 pixels above that edge.
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.y = 40;
            dialogWindow.setAttributes(layoutParams);

            photo_layout.setOnClickListener(v -> {
                // Gallery pick uses request code 0, and the chosen image arrives as
                // data.getData().
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        0);

                dialog.dismiss();
            });
            take_photo_layout.setOnClickListener(v -> {
                // The camera intent is started from onRequestPermissionsResult under
                // REQUEST_CAMERA_PEMISSION, not here, so the sheet stays up until that callback
                // dismisses it.
                PermissionUtil.requestPermissions(UserdataActivity.this,
                        REQUEST_CAMERA_PEMISSION, new String[]{android.Manifest.permission.CAMERA});
            });
            cancle_layout.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }));

        mobileLayout.setOnClickListener((view -> {
            Intent intent = null;
            // Only mobileEnable 1 opens BindingMobileActivity1; 0, the initial 2 or any other
            // value opens BindingMobileActivity3. Request code 1 reloads the profile on a
            // RESULT_OK return.
            if (1 == mobileEnable) {
                intent = new Intent(UserdataActivity.this, BindingMobileActivity1.class);
            } else {
                intent = new Intent(UserdataActivity.this, BindingMobileActivity3.class);
            }

            intent.putExtra("mobile", mobile);
            startActivityForResult(intent, 1);
        }));

        alterPasswordLayout.setOnClickListener((view -> {
            // The phone route wins when the number is verified; the email route is used only when
            // the phone is not verified and emailEnable is "1". With neither, a dialog asks the
            // user to bind one first, and both of its buttons just close it.
            if (1 == mobileEnable) {
                Intent intent = new Intent(UserdataActivity.this, AlterPasswordByTelActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("emailEnable", emailEnable);
                intent.putExtra("mobileEnable", String.valueOf(mobileEnable));
                intent.putExtra("phone", mobile);
                startActivity(intent);
            } else if (emailEnable.equals("1")) {
                Intent intent = new Intent(UserdataActivity.this, AlterPasswordByEmailActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("emailEnable", emailEnable);
                intent.putExtra("mobileEnable", String.valueOf(mobileEnable));
                intent.putExtra("phone", mobile);
                startActivity(intent);
            } else {
                CustomDialog customDialog = new CustomDialog(this, R.style.DialogTheme, "请先绑定邮箱或者手机，才能修改密码", "", "确定");
                customDialog.setNoOnclickListener(() -> {
                    customDialog.dismiss();
                });
                customDialog.setYesOnclickListener(() -> {
                    customDialog.dismiss();
                });
                customDialog.show();
            }
        }));
    }

    private void initdata() {

        // The account reply is cached whole under UC_USER_DETAIL before any parsing, so the cache
        // holds it even if parsing later throws.
        MyJsonObjectRequest myJsonObjectRequest_index = new MyJsonObjectRequest(StringUtil.ACCOUNT_INDEX, null, response -> {
            try {
                LocalApplication.cache.put("UC_USER_DETAIL", response.toString());
                if (response.has("wmy")) {
                    JSONObject wmy = response.getJSONObject("wmy");
                    if (wmy.has("inquiry_mail_user")) {
                        inquiryMail = wmy.getString("inquiry_mail_user");
                        // userModify is read only when the inquiry mail is non-empty; otherwise it
                        // keeps its previous value, which is "0" on first load.
                        if (!TextUtils.isEmpty(inquiryMail) && wmy.has("user_modify")) {
                            userModify = wmy.getString("user_modify");
                        }
                    }
                    // Runs whenever a wmy object is present, so the arrow follows userModify after
                    // every load.
                    if (userModify.equals("1")) {
                        wmyIv.setVisibility(View.GONE);
                    } else {
                        wmyIv.setVisibility(View.VISIBLE);
                    }
                    if (wmy.has("inquiry_mail_password")) {
                        inquiryMailPassword = wmy.getString("inquiry_mail_password");
                    }
                }
                if (response.has("user")) {
                    JSONObject user = response.getJSONObject("user");
                    if (user.has("email")) {
                        email = user.optString("email");
                    }
                    if (user.has("email_enable")) {
                        emailEnable = user.optString("email_enable");
                    }
                    if (emailEnable.equals("1")) {
                        emali.setText(email);
                    } else {
                        String s = email + "(未验证)";
                        SpannableString string = new SpannableString(s);
                        string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), s.indexOf("未验证"), s.indexOf(")"), 0);
                        emali.setText(string);
                    }
                }
            } catch (JSONException e) {
                // A malformed reply is dropped with no feedback; fields set before the exception
                // keep their new values.
                e.getMessage();
            }
        }, error -> Toast.makeText(UserdataActivity.this, "网络错误", Toast.LENGTH_SHORT).show());
        // The request carries the cached UC_COOKIE value; the "getAccount" tag lets the queue's
        // cancelAll find it.
        myJsonObjectRequest_index.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        myJsonObjectRequest_index.setTag("getAccount");
        requestQueue.add(myJsonObjectRequest_index);


        // managerToast is first set here, and the upload and its callbacks use it, so initdata
        // must run before any upload; onCreate makes sure of this.
        managerToast = ManagerToast.getInstance();
        MyStringObjectRequest stringRequest = getStringRequestForUser();
        stringRequest.setTag("FRAGMENTSETTINGSTRINGREQUEST");
        // DEFAULT_MAX_RETRIES * 0 is 0, so the profile and upload requests get a 10 000 ms timeout
        // and one attempt only; with no retry, the backoff multiplier has no effect.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Setting 124 before finish matches the title-bar back button, so the caller gets the same
        // code whichever way the user leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            setResult(124);
            finish();// 回退
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 returns from mobile binding, 0 from the gallery or camera, 1000 from
        // the inquiry-mail edit screen.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    MyStringObjectRequest stringRequest = getStringRequestForUser();
                    stringRequest.setTag("FRAGMENTSETTINGSTRINGREQUEST");
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            10 * 1000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    HelperVolley.getInstance().getRequestQueue().add(stringRequest);
                }
                break;
            case 0:
                if (resultCode == RESULT_OK) {
                    Uri uri;
                    // A gallery pick returns its Uri in data, while a camera capture with
                    // EXTRA_OUTPUT falls back to imageUri. If data exists but carries no Uri, uri
                    // is null and nothing is uploaded.
                    if (data != null) {
                        uri = data.getData();
                    } else {
                        uri = imageUri;
                    }
                    if (uri != null) {
                        MultipartRequest multipartRequest = initMultipartRequestUploadImg(uri);
                        // Null means the image could not be decoded; initMultipartRequestUploadImg
                        // has already shown the failure toast, so the branch just stops.
                        if (multipartRequest == null) {
                            break;
                        }
                        multipartRequest.setTag("FRAGMENTSETTINGMULTIPARTREQUEST");
                        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                                10 * 1000,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        HelperVolley.getInstance().getRequestQueue().add(multipartRequest);
                    }
                }
                break;
            case 1000:
                // Reloads both requests whatever resultCode is, even when the edit screen was
                // cancelled.
                initdata();
                break;
        }
    }

    public MultipartRequest initMultipartRequestUploadImg(Uri uri) {
        // The server answers in plain text, and only a body of exactly "1" counts as success.
        // Success posts IMAGE_UPLOAD_SUCESS on the default EventBus, shows a toast and requests
        // the profile again so the new icon loads; any other body shows the failure toast.
        MultipartRequest multipartRequest = new MultipartRequest("https://api.forum.example/index.php?r=userProfile/setAvatar", response -> {
            UtilLog.e("~~~~~~~~~~~~~~~~~~上传图片：response:" + response);
            if ("1".equals(response)) {
                EventBus.getDefault().post(EventPush.IMAGE_UPLOAD_SUCESS);//上传图片成功
                managerToast.getCustomToast("上传成功！").show();
                MyStringObjectRequest stringRequest = getStringRequestForUser();
                stringRequest.setTag("FRAGMENTSETTINGSTRINGREQUEST");
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10 * 1000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                HelperVolley.getInstance().getRequestQueue().add(stringRequest);
            } else {
                managerToast.getCustomToast("上传失败！").show();
            }
        }, error -> managerToast.getCustomToast("网络连接错误，请稍后再试！").show());

        MultipartEntity multipartEntity = multipartRequest.getMultiPartEntity();
        //添加请求数据，上传文件与参数
        multipartEntity.addStringPart("ec_auth3", LocalApplication.cache.getAsString("EC_AUTH3"));
        multipartEntity.addStringPart("ec_uid", ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        multipartEntity.addStringPart("version", "2.0");

        Bitmap bm = null;
        try {
            // An IOException while decoding leaves bm null, and the check below handles it.
            bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bm == null) {
            managerToast.getCustomToast("上传失败！").show();
            return null;
        }
        // The bitmap is passed through UtilPicture.comp before being turned into the bytes of the
        // "file" part.
        byte[] bytes = UtilPicture.Bitmap2Bytes(UtilPicture.comp(bm));
        multipartEntity.addBinaryPart("file", "image/png", bytes, "imagename");

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES * 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return multipartRequest;
    }

    public MyStringObjectRequest getStringRequestForUser() {
        // The auth token and uid go in the query string and are read from the cache each time this
        // is called, so each request uses the credentials current at build time. A missing User
        // under USER throws here.
        String user_url = "https://api.forum.example/index.php?r=userProfile/profile&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3")
                + "&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid();
        return new MyStringObjectRequest(user_url, response -> {

            try {
                JSONObject jsonObject = new JSONObject(response);
                // Rows change only when result is 1 and a data object exists; any other reply
                // leaves the screen as it was. Every key is optional, and a missing key leaves its
                // row and field untouched.
                if (jsonObject.has("result")) {
                    int result = jsonObject.getInt("result");
                    if (1 == result) {
                        if (jsonObject.has("data")) {
                            JSONObject obj = jsonObject.getJSONObject("data");
                            // This User gets only email, gender, realname, sightml and icon URL,
                            // and is cached under SETINGUSER before the contact fields are parsed,
                            // so a later parse error still leaves it cached.
                            User user = new User();
                            if (obj.has("email")) {
                                user.setEmail(obj.getString("email"));
                            }

                            if (obj.has("gender")) {
                                String gender = obj.getString("gender");
                                sex.setText(gender);
                                user.setGender(gender);
                            }
                            if (obj.has("realname")) {
                                user.setEc_realname(obj.getString("realname"));
                            }
                            if (obj.has("sightml")) {
                                user.setSightml(obj.getString("sightml"));
                            }
                            if (obj.has("member_icon")) {
                                user.setPhotourl(obj.getString("member_icon"));
                                // Bypassing Glide's memory and disk caches makes each reload fetch
                                // the icon from the network, so a new avatar shows even when its
                                // URL stays the same.
                                Glide.with(UserdataActivity.this.getApplicationContext())
                                        .load(Uri.parse(obj.getString("member_icon")))
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .crossFade()
                                        .into(photo);
                            }
                            LocalApplication.cache.put("SETINGUSER", user);

                            if (obj.has("mobile")) {
                                mobile = obj.getString("mobile");
                                // mobile changes whenever the key exists, but the row text changes
                                // only when mobile_enable is also present. A verified number is
                                // shown plain, an unverified non-empty one gets a red marker
                                // through Html.fromHtml, and an empty one shows the unbound text.
                                if (obj.has("mobile_enable")) {
                                    mobileEnable = obj.getInt("mobile_enable");
                                    if (1 == mobileEnable) {
                                        mobileTv.setText(mobile);
                                    } else if (!TextUtils.isEmpty(mobile)) {
                                        String m = mobile + "(<font color='#FF0000'>未验证 </font>)";
                                        mobileTv.setText(Html.fromHtml(m));

                                    } else {
                                        mobileTv.setText("未绑定");
                                    }
                                }
                            }
                            // The rows below follow one rule: store the string in its field and
                            // show it, or show the placeholder when it is empty.
                            if (obj.has("qq")) {
                                qq = obj.getString("qq");
                                if (!TextUtils.isEmpty(qq)) {
                                    qqTv.setText(qq);
                                } else {
                                    qqTv.setText("未填写");
                                }
                            }
                            if (obj.has("cname")) {
                                cname = obj.getString("cname");
                                if (!TextUtils.isEmpty(cname)) {
                                    companynameTv.setText(cname);
                                } else {
                                    companynameTv.setText("未填写");
                                }
                            }
                            // This reply also writes inquiryMail, which the account request sets
                            // too; whichever reply arrives last decides the value passed to
                            // AlterTradeEmailActivity.
                            if (obj.has("inquiry_mail_user")) {
                                inquiryMail = obj.getString("inquiry_mail_user");
                                if (!TextUtils.isEmpty(inquiryMail)) {
                                    accountTv.setText(inquiryMail);
                                } else {
                                    accountTv.setText("未填写");
                                }
                            }
                            if (obj.has("name")) {
                                zname = obj.getString("name");
                                if (!TextUtils.isEmpty(zname)) {
                                    nameTv.setText(zname);
                                } else {
                                    nameTv.setText("未填写");
                                }
                            }
                            if (obj.has("tel")) {
                                tel = obj.getString("tel");
                                if (!TextUtils.isEmpty(tel)) {
                                    telTv.setText(tel);
                                } else {
                                    telTv.setText("未填写");
                                }
                            }
                            if (obj.has("street")) {
                                street = obj.getString("street");
                                if (!TextUtils.isEmpty(street)) {
                                    addressTv.setText(street);

                                } else {
                                    addressTv.setText("未填写");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(UserdataActivity.this, "网络访问失败", Toast.LENGTH_LONG).show());
    }

    /**
     * Sends a city name to the server with the cached uid and token; the one-argument
     * URLEncoder.encode uses the platform default charset. Success is only logged, and the error
     * listener does nothing.
     */
    private void getCityInfo(String city) {
        String url = "http://api.forum.example/index.php?r=userProfile/GetCityInfoByApp&ec_uid=" + ((User) LocalApplication.cache.getAsObject("USER")).getEc_uid()
                + "&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3") + "&city=" + URLEncoder.encode(city);
        MyStringObjectRequest request = new MyStringObjectRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // getInt throws when result is missing, and the catch below takes that case.
                int result = jsonObject.getInt("result");
                if (1 == result) {
                    UtilLog.e("定位城市上传成功");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Set in initdata and read by the upload request and its callbacks.
     */
    ManagerToast managerToast;
    /**
     * Bound in initView; companynameTv shows cname and addressTv shows street from the profile
     * reply.
     */
    RelativeLayout companynameLayout;
    TextView companynameTv;
    RelativeLayout cnameLayout;
    RelativeLayout addressLayout;
    TextView addressTv;
    RelativeLayout alterPasswordLayout;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Builds and sends the Volley requests behind a forum app's account screens: login, registration,
 * phone-number checks, sending and verifying SMS codes, password reset, and push/device-token
 * upload. A login runs as a chain. The request from initLoginStringResquestPost parses the reply
 * into the User and LocalApplication.cache, signs in to IMService, and then either shows an
 * AuthDialog that leads to toAuth or goes straight to initMaoyt. initMaoyt fetches a token and,
 * when it gets one, calls getMaoytData; the successful paths end in loginSuccess. The steps share
 * state only through cache keys such as "EC_AUTH3", "UC_COOKIE", "USER" and
 * ParentActivity.USERTOKEN, so each key must be written before a later request reads it back into
 * a URL or cookie. Public methods that return a request only build it and the caller must enqueue
 * it, while toAuth, initData, initMaoyt, getMaoytData, denLuTengxun and uploadTokenRequest add
 * their own requests to the HelperVolley queue.
 */
package com.obtania.forummaoyt.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;
import com.obtania.forummaoyt.bean.ResponseMeg;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.manager.ManagerToast;
import com.obtania.forummaoyt.ui.activity.ActivityFindword2;
import com.obtania.forummaoyt.ui.activity.ActivityFindword3;
import com.obtania.forummaoyt.ui.activity.ActivityRegis3;
import com.obtania.forummaoyt.ui.activity.ActivityrRegis2;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.ui.activity.Register2Activity;
import com.obtania.forummaoyt.ui.widget.AuthDialog;
import com.obtania.forummaoyt.util.LogUtil;
import com.obtania.forummaoyt.util.MyJsonObjectRequest;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.RegisDialog;
import com.obtania.forummaoyt.util.SaveUserListUtil;
import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;
import com.obtania.forummaoyt.util.UtilRsa;
import com.huawei.hms.aaid.HmsInstanceId;
import com.xiaomi.mipush.sdk.MiPushClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance methods need imService and context and drive the login chain; the static methods
 * use neither field and can be called without an instance.
 */
public class CustomRequest {
    /**
     * May be null; the login handler then shows a failure toast but still goes on to save the
     * account and check the result.
     */
    private IMService imService;
    private Context context;
    /**
     * Limits the GetUserSig request to one extra attempt after a failure; denLuTengxun clears it
     * before each new attempt, and every sign request built by this instance shares it.
     */
    private boolean signRetried;

    public CustomRequest(IMService imService, Context context) {
        this.imService = imService;
        this.context = context;
    }


    /**
     * Only builds the POST request; the caller must add it to a queue. Of the arguments, only the
     * credentials, loadingdialog, user and activity are used here. On success the reply fills
     * user, and the chain then continues through the auth dialog or initMaoyt.
     */
    public MyStringObjectRequest initLoginStringResquestPost(final String usernamestr, final String passwordstr, final String set, final Dialog loadingdialog, final User user, final ResponseMeg responseMeg, final ManagerToast managerToast, final Activity activity, final String yanzheng) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("https://api.forum.example/index.php?r=user/login");
        MyStringObjectRequest sr = new MyStringObjectRequest(Request.Method.POST, strBuilder.toString(),
                response -> {
                    // Drops the reply when the activity is already finishing, so no toast or
                    // dialog is shown for a closed screen; loadingdialog is also left as it is in
                    // that case.
                    if (activity.isFinishing()) {
                        return;
                    }
                    JSONObject json_root = null;
                    try {
                        json_root = new JSONObject(response);
                        // A failed login can return "data" as an empty JSON array; comparing its
                        // text with "[]" skips the object parse, which would otherwise throw on an
                        // array.
                        if (json_root.has("data") && !"[]".equals(json_root.get("data").toString())) {
                            JSONObject dataobject = new JSONObject(json_root.get("data").toString());
                            if (dataobject.has("ec_auth3")) {
                                //获取ec_auth3
                                user.setEc_auth3(dataobject.get("ec_auth3").toString());
                                // Cached because toAuth, initMaoyt, initSignStringRequest and
                                // uploadTokenRequest all append EC_AUTH3 to their URLs.
                                LocalApplication.cache.put("EC_AUTH3", dataobject.get("ec_auth3").toString());
                            }
                            if (dataobject.has("ec_username")) {
                                //获取ec_username
                                user.setEc_username(dataobject.get("ec_username").toString());
                            }
                            if (dataobject.has("ec_uid")) {
                                //获取ec_uid
                                user.setEc_uid(dataobject.get("ec_uid").toString());
                            }
                            // Read back from user after the optional setters, so a field missing
                            // from the reply keeps whatever value user already held.
                            final String username = user.getEc_username();
                            final String ec_uid = user.getEc_uid();

                            if (imService == null) {
                                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                            } else {
                                // Integer.valueOf needs a numeric uid string. A
                                // NumberFormatException from it is not a JSONException, so the
                                // catch at the end of this handler does not catch it.
                                imService.getLoginManager().login(username, "YOUR_IM_PASSWORD_PREFIX_" + username, Integer.valueOf(ec_uid));
                            }
                            // Adds the typed login name and password with the returned uid to the
                            // saved account list, passing the current list so SaveUserListUtil can
                            // merge the new entry.
                            SaveUserListUtil userListUtil = SaveUserListUtil.getInstance();
                            ArrayList<LoginUser> userList = userListUtil.getUserList(context);
                            LoginUser loginuuser = new LoginUser();
                            loginuuser.setLoginname(usernamestr);
                            loginuuser.setLoginpassword(passwordstr);
                            // Unlike the guarded reads above, get("ec_uid") throws JSONException
                            // when the key is missing, which ends in the generic failure toast in
                            // the catch below.
                            loginuuser.setUid(dataobject.get("ec_uid").toString());
                            userListUtil.saveUserList(context, userList, loginuuser);
                            // Remembers the name exactly as the user typed it, not the server's
                            // ec_username.
                            LocalApplication.cache.put(StringUtil.CACHEINPUTUSERNAME, usernamestr);
                        }
                        // The cookie arrives as '&'-separated pairs and is rewritten with ';' for
                        // use as a cookie value: for example "a=1&b=2" becomes "a=1;b=2".
                        String ucCookie = null;
                        if (json_root.has("uc_cookie")) {
                            //获取uc_cookie
                            user.setUc_cookie(json_root.optString("uc_cookie").toString());
                            ucCookie = json_root.get("uc_cookie").toString();
                            ucCookie = ucCookie.replace("&", ";");
                            LocalApplication.cache.put("UC_COOKIE", ucCookie);
                            // Called only after UC_COOKIE is cached, because initData reads that
                            // key for its request cookie.
                            initData();
                        }
                        // The token is cached only when it is non-empty, but the subscription
                        // restart is checked whenever the key exists at all.
                        if (json_root.has("token")) {
                            String userToken = json_root.optString("token");
                            if (!TextUtils.isEmpty(userToken)) {
                                LocalApplication.cache.put("uc_token", userToken);
                            }
                            if (LocalApplication.isSubscribeStopped()) {
                                LocalApplication.startSubscribe();
                            }
                        }
                        // If "result" is absent, none of the branches below run and loadingdialog
                        // stays open.
                        if (json_root.has("result")) {
                            // getString turns a numeric 1 into "1", so the server can send the
                            // result either as a number or as a string.
                            if ("1".equals(json_root.getString("result"))) {
                                LocalApplication.cache.put("USEREMAIL", usernamestr);
                                // Push registration and device upload happen before the auth
                                // dialog, so they run even if the user never agrees to it.
                                uploadDeviceInfo(user);
                                // getInt throws JSONException when auth_show is not numeric, which
                                // leads to the generic failure toast. A missing or zero value
                                // skips the dialog.
                                if (json_root.has("auth_show") && 1 == json_root.getInt("auth_show")) {
                                    String title = "";
                                    String content = "";
                                    if (json_root.has("auth_title") && !TextUtils.isEmpty(json_root.getString("auth_title"))) {
                                        title = json_root.getString("auth_title");
                                    }
                                    if (json_root.has("auth_content") && !TextUtils.isEmpty(json_root.getString("auth_content"))) {
                                        content = json_root.getString("auth_content");
                                    }
                                    // Title and content default to empty strings when the reply
                                    // omits them or sends them empty.
                                    final AuthDialog authDialog = new AuthDialog(activity, title, content);

                                    // The login goes on only when the dialog's checkbox is ticked;
                                    // otherwise a toast asks the user to agree and the dialog
                                    // stays open. USER is not cached on this path until toAuth
                                    // succeeds.
                                    authDialog.setOnClickBottomListener(() -> {
                                        if (authDialog != null && authDialog.isCheck()) {
                                            authDialog.dismiss();
                                            toAuth(loadingdialog, activity, user);
                                        } else {
                                            Toast.makeText(activity, "同意后，才可登录！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    authDialog.show();
                                } else {
                                    // USER must be cached before initMaoyt, because initMaoyt
                                    // returns without doing anything when that key is empty.
                                    LocalApplication.cache.put("USER", user);
                                    initMaoyt(loadingdialog, activity);
                                }

                            } else {
                                // getString throws when "msg" is missing, so the catch below then
                                // shows the generic failure toast instead of the server's message.
                                loadingdialog.dismiss();
                                Toast.makeText(activity,json_root.getString("msg"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingdialog.dismiss();
                        Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
            // Any transport error, such as a timeout or an HTTP error status, closes the loading
            // dialog and shows a network-error toast.
            loadingdialog.dismiss();
            Toast.makeText(activity,"网络错误",Toast.LENGTH_SHORT).show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> params = new HashMap<>();
                params.put("loginUsername", usernamestr);
                // Only the password is encrypted, using UtilRsa's public-key method; the username
                // is sent as typed.
                String s = UtilRsa.encryptByPublic(passwordstr);
                params.put("password", s);
                // The login always declares version "2.0", the same value toAuth sends in its URL.
                params.put("version", "2.0");
                return params;
            }
        };
        return sr;
    }

    /**
     * Records the user's agreement for the account. A result of 1 caches USER and continues with
     * initMaoyt; any other result, a parse error or a network error closes the dialog and shows a
     * failure toast. Its toasts use the context field rather than the activity.
     */
    private void toAuth(final Dialog loadingdialog,final Activity activity, final User user) {
        StringBuilder url = new StringBuilder();
        url.append("https://api.forum.example/index.php?r=userInfo/agreeauth");
        url.append("&ec_auth3=");
        url.append(LocalApplication.cache.getAsString("EC_AUTH3"));
        url.append("&ec_uid=");
        url.append(user.getEc_uid());
        url.append("&version=2.0");
        // A GET with no request body: every parameter, including the cached EC_AUTH3 and the uid
        // from user, is in the URL.
        MyJsonObjectRequest request = new MyJsonObjectRequest(url.toString(), null, response -> {
                try {
                    if (response.has("result") && 1 == response.getInt("result")) {
                        LocalApplication.cache.put("USER", user);
                        initMaoyt(loadingdialog, activity);
                    } else {
                        loadingdialog.dismiss();
                        Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingdialog.dismiss();
                    Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                loadingdialog.dismiss();
                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT)
                        .show();
            });
        // Sends the login cookie saved in UC_COOKIE, so this must run after the login reply has
        // been handled.
        request.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        // The tag lets callers cancel this request with the queue's cancelAll("userAuth").
        request.setTag("userAuth");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * A background fetch of the account index that caches the raw JSON under UC_USER_DETAIL. Its
     * error listener is empty, so a failure here never affects the login chain.
     */
    private void initData() {
        // StringUtil.ACCOUNT_INDEX is used as it is, with no query parameters added; the cookie
        // carries the session.
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(StringUtil.ACCOUNT_INDEX, null,
                response -> {
                    //保存UC_USER_DETAIL用户信息
                    LocalApplication.cache.put("UC_USER_DETAIL", response.toString());
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        jsonObjectRequest.setCookie(LocalApplication.cache.getAsString("UC_COOKIE"));
        jsonObjectRequest.setTag("getAccount");
        HelperVolley.getInstance().getRequestQueue().add(jsonObjectRequest);
    }


    /**
     * 登录腾讯
     * @param context
     */
    public void denLuTengxun(Context context) {
        // Cleared before each new attempt, so every call gets its own single retry.
        signRetried = false;
        MyStringObjectRequest stringRequest_sign = initSignStringRequest(context);
        HelperVolley.getInstance().getRequestQueue().add(stringRequest_sign);
    }

    /**
     * Requires USER to be cached: getAsObject's result is cast and dereferenced straight away, so
     * an empty cache throws NullPointerException. The username is URI-encoded; the auth key and
     * uid are appended unencoded.
     */
    private MyStringObjectRequest initSignStringRequest(final Context context) {
        User userTemp = (User) LocalApplication.cache.getAsObject("USER");
        String username2 = userTemp.getEc_username();
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("https://api.forum.example/index.php?r=userInfo/GetUserSig");
        strBuilder.append("&username=" + Uri.encode(username2));
        strBuilder.append("&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"));
        strBuilder.append("&ec_uid=" + userTemp.getEc_uid());
        // Builds a GET request because no method is given, unlike the POST constructor used for
        // login.
        MyStringObjectRequest sr = new MyStringObjectRequest(strBuilder.toString(),
                response -> {
                    Log.e("MainActivity", "UserSig" + response);
                    // The substring check skips JSON parsing for replies that do not mention
                    // "result"; those replies are only logged.
                    if (response.contains("result")) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.has("result") && json.has("msg")) {
                                Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT)
                                        .show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }, error -> {
            // 失败后不带重试策略地重新请求一次
            if (signRetried) {
                return;
            }
            // The flag is set before the retry is built. When the retry's own error listener runs,
            // it finds the flag set and stops, so at most two requests are sent. For example,
            // first fails → flag set and retry sent; retry fails → return.
            signRetried = true;
            MyStringObjectRequest stringRequest = initSignStringRequest(context);
            // The retry waits up to 10000 ms, makes 0 further Volley retries and uses a backoff
            // multiplier of 1.0, so it fails once instead of being retried again by Volley.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            HelperVolley.getInstance().getRequestQueue().add(stringRequest);
        }
        );
        return sr;
    }

    // 按推送渠道注册推送，并上报设备信息
    public static void uploadDeviceInfo(final User user) {
        // Sets devicebrand to 1 for the Huawei channel, 2 for Xiaomi and 0 for the rest, which use
        // JPush. After registering with the chosen service, it always uploads straight away with
        // the current device token; the Huawei path may upload a second time once getToken gets a
        // token.
        int devicebrand = 0;
        if (StringUtil.PUSH_CHANNEL_HUAWEI == StringUtil.getPushChannel()) {
            devicebrand = 1;
        } else if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
            devicebrand = 2;
        }
        // The channel is checked a second time here; devicebrand above only sets the code sent to
        // the server.
        if (StringUtil.PUSH_CHANNEL_XIAOMI == StringUtil.getPushChannel()) {
            MiPushClient.registerPush(LocalApplication.appContext, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        } else if (StringUtil.PUSH_CHANNEL_HUAWEI == StringUtil.getPushChannel()) {
            getToken(user, devicebrand);
        } else {
            // The JPush alias is "ec" followed by the uid, for example uid 42 gives "ec42". The
            // callback only logs when responseCode is 0.
            final String alias = "ec" + user.getEc_uid();
            Log.e("JPush", "setAliaSuccess   " + alias);
            JPushInterface.setAlias(LocalApplication.appContext, alias, new TagAliasCallback() {
                @Override
                public void gotResult(int responseCode, String resultAlias, Set<String> tags) {
                    if (responseCode == 0) {
                        Log.e("JPush", "setAliaSuccess   " + alias);
                    }
                }
            });
        }
        // Runs on every channel without waiting for any registration above to finish.
        uploadTokenRequest(user.getEc_uid(), devicebrand);
    }


    /**
     * Static and self-enqueuing, so the background thread in getToken can call it too. The reply
     * is only logged, and the empty error listener ignores failures.
     */
    public static void uploadTokenRequest(String ec_uid, int devicebrand) {
        StringBuilder url = new StringBuilder();
        url.append(StringUtil.DEVICE_INFO_URL);
        url.append("&ec_auth3=" + LocalApplication.cache.getAsString("EC_AUTH3"));
        url.append("&ec_uid=" + ec_uid);
        url.append("&devicebrand=" + devicebrand);
        // The device token is read at the moment the URL is built, not when the request is sent.
        url.append("&devicetoken=" + StringUtil.getDeviceToken());
        // GET request: every value, including devicebrand as a decimal number, travels in the
        // query string.
        MyStringObjectRequest request = new MyStringObjectRequest(url.toString(), response -> Log.e("22222", response), error -> {
        });
        // The logged URL leaves out the ec_auth3 parameter that the real request carries.
        Log.e("22222", StringUtil.DEVICE_INFO_URL + "&ec_uid=" + ec_uid + "&devicebrand=" + devicebrand + "&devicetoken=" + StringUtil.getDeviceToken());
        HelperVolley.getInstance().getRequestQueue().add(request);
    }


    /**
     * HmsInstanceId.getToken blocks, so it runs on a new thread rather than the caller's. An empty
     * token does nothing. Any exception is printed and dropped.
     */
    private static void getToken(final User user, final int devicebrand) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String APP_ID = "YOUR_HMS_APP_ID";
                    // 传入"HCM"获取Push token
                    String token = HmsInstanceId.getInstance(LocalApplication.appContext).getToken(APP_ID, "HCM");
                    // On a non-empty token, caches it under "device_token" and uploads again for
                    // the uid of the cached USER.
                    if (!TextUtils.isEmpty(token)) {
                        LogUtil.e("registrationID_huawei2", token);
                        LocalApplication.cache.put("device_token", token);
                        // Reads the uid from the cached USER rather than the user argument. If
                        // USER is not cached yet, for example while the auth dialog is still open,
                        // the cast gives null and the resulting NullPointerException is swallowed
                        // by the catch below.
                        uploadTokenRequest(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid(), devicebrand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Builds the registration POST; the caller enqueues it. When the reply's data holds an object,
     * the auth key and the filled-in User are cached. On result 1 the dialog closes, the JPush
     * alias is set, Register2Activity starts and the current screen finishes. Any other result
     * shows the server's message.
     */
    public static MyStringObjectRequest initRegisterStringResquestPost(final String email, final String phone, final String password, final String nicknamestr, final String version, final User user, final ManagerToast regisFinal, final Activity regists, final Dialog loadingdialog,final String mobileCode) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("https://api.forum.example/index.php?r=user/Register");
        MyStringObjectRequest sr = new MyStringObjectRequest(Request.Method.POST, strBuilder.toString(),
                response -> {
                    try {
                        JSONObject json_root = new JSONObject(response);
                        json_root.has("msg");
                        // Skips an empty-array "data" in the same way as the login handler.
                        if (json_root.has("data") && !"[]".equals(json_root.get("data").toString())) {
                            JSONObject dataobject = new JSONObject(json_root.get("data").toString());
                            if (dataobject.has("ec_auth3")) {
                                user.setEc_auth3(dataobject.get("ec_auth3").toString());
                                LocalApplication.cache.put("EC_AUTH3", dataobject.get("ec_auth3").toString());
                            }
                            if (dataobject.has("ec_username")) {
                                user.setEc_username(dataobject.get("ec_username").toString());
                            }
                            if (dataobject.has("ec_uid")) {
                                user.setEc_uid(dataobject.get("ec_uid").toString());
                            }
                            // USER is cached here, before the result is checked, so it is stored
                            // even when the result is not 1.
                            LocalApplication.cache.put("USER", user);
                        }
                        if (json_root.has("result")) {
                            // Comparing get(...).toString() with "1" accepts both the number 1 and
                            // the string "1".
                            if ("1".equals(json_root.get("result").toString())) {
                                // Caches the phone number and the plain password given by the
                                // caller under their own keys.
                                LocalApplication.cache.put("yonghu", phone);
                                LocalApplication.cache.put("mima", password);
                                loadingdialog.dismiss();
                                regisFinal.getCustomToast("注册成功").show();
                                // Reads USER back from the cache, which holds the object stored
                                // above only when data was a non-empty object.
                                User userTemp = (User) LocalApplication.cache.getAsObject("USER");
                                JPushInterface.setAlias(regists, "ec" + userTemp.getEc_uid(), new TagAliasCallback() {
                                    @Override
                                    public void gotResult(int s, String s1, Set<String> set) {
                                        if (s == 0) {
                                            Log.e("JPush", "setAliaSuccess");
                                        }
                                    }
                                });
                                // Starts the next registration screen before finishing this one,
                                // so the user moves straight on.
                                regists.startActivity(new Intent(regists, Register2Activity.class));
                                regists.finish();
                            } else {
                                // getString throws when "msg" is missing; the catch then shows the
                                // generic registration-failure toast.
                                loadingdialog.dismiss();
                                regisFinal.getCustomToast(json_root.getString("msg")).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadingdialog.dismiss();
                        regisFinal.getCustomToast("注册失败").show();
                    }
                }, error -> {
            loadingdialog.dismiss();
            regisFinal.getCustomToast("网络连接错误，请稍后再试！").show();
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                // Only the password is RSA-encrypted; email, nickname, phone and SMS code are sent
                // as given.
                params.put("password", UtilRsa.encryptByPublic(password));
                params.put("username", nicknamestr);
                params.put("version", version);
                params.put("mobile", phone);
                params.put("mobileCode",mobileCode);
                return params;
            }
        };
        return sr;
    }

    /**
     * Checks whether a mobile number can be used to register. Result 1 shows a dialog saying an
     * SMS will be sent; result 2 warns that the number is bound to another account. Both can
     * continue to ActivityrRegis2 with num, code and ueid. Result 0 shows an "unavailable" toast.
     * Any other result or a parse error leaves the loading dialog open.
     */
    public static MyStringObjectRequest Checkphonenum(final Activity activity, final String mobile, final Dialog dialog, final String code, final String ueid) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("http://api.forum.example/index.php?r=user/checkMobile");
        // The mobile number is appended without encoding.
        strBuilder.append("&mobile=" + mobile);
        MyStringObjectRequest sq = new MyStringObjectRequest(strBuilder.toString(),
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            int resget = jsonObject.getInt("result");
                            String msg = null;
                            int draid = 0;
                            // The values 1 and 2 differ only in the message text and icon; the
                            // next step is the same for both.
                            if (resget == 1 || resget == 2) {

                                if (resget == 1) {
                                    msg = "我们将发送验证码短信至：\n" + mobile;
                                    draid = R.drawable.right;
                                }
                                if (resget == 2) {
                                    msg = "该手机号已被其他用户绑定，继续注册将会使原账号解绑。如果您希望使用原账号，请返回登录界面直接登录。\n是否继续注册?";
                                    draid = R.drawable.waring;
                                }
                                // A new RegisDialog is built for each reply, and its createDialog
                                // must run before getDialog is used below.
                                RegisDialog regisdialog = new RegisDialog();
                                regisdialog.createDialog(msg, draid, activity);
                                // The first listener continues to the next screen and finishes
                                // this one; the second only closes the dialog, leaving the user on
                                // the current screen.
                                regisdialog.setListener(v -> {
                                    Intent intent = new Intent(activity, ActivityrRegis2.class);
                                    intent.putExtra("num", mobile);
                                    intent.putExtra("code", code);
                                    intent.putExtra("ueid", ueid);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }, v -> regisdialog.getDialog().dismiss());
                                // The loading dialog is closed before the choice dialog appears,
                                // so the two are never shown together.
                                dialog.dismiss();
                                regisdialog.getDialog().show();
                            } else if (resget == 0) {
                                dialog.dismiss();
                                Toast.makeText(activity, "手机号码不可用", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
             dialog.dismiss();
                    Toast.makeText(activity,"网络错误",Toast.LENGTH_SHORT).show();
        }
        );
        return sq;
    }

    /**
     * Asks the server to send an SMS code to the phone, passing the caller's code and ueid along.
     * A toast reports the outcome: a fixed message for result 1, otherwise the server's "msg". No
     * loading dialog is involved.
     */
    public static MyStringObjectRequest sendshortMsg(final String phone, final Activity activity, final String code, final String ueid) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("http://api.forum.example/index.php?r=user/sendMobileCode");
        // code, mobile and ueid are appended without URL encoding.
        strBuilder.append("&code=" + code);
        strBuilder.append("&mobile=" + phone);
        strBuilder.append("&ueid=" + ueid);
        MyStringObjectRequest sq = new MyStringObjectRequest(strBuilder.toString(),
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("result")) {
                            int result = json.getInt("result");
                            if (result == 1) {
                                Toast.makeText(activity, "短信已发送", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            Toast.makeText(activity, "网络访问错误", Toast.LENGTH_SHORT).show();
        }
        );
        return sq;
    }

    /**
     * Verifies an SMS code for a number. On result 1 the flow goes to ActivityFindword3 when type
     * is "find2" and to ActivityRegis3 otherwise; both receive num and mobileCode, and the current
     * screen finishes. Other results show a wrong-code toast. A parse error only prints and leaves
     * the dialog open.
     */
    public static MyStringObjectRequest checkshortMsg(final String type, final String code, final String num, final Activity activity, final Dialog loadingdialog) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("http://api.forum.example/index.php?r=user/checkMobileCode");
        strBuilder.append("&mobile=" + num);
        strBuilder.append("&mobileCode=" + code);
        MyStringObjectRequest sr = new MyStringObjectRequest(strBuilder.toString(),
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        new ResponseMeg();
                        if (jsonObject.has("msg")) {
                            Log.e("checMsg", jsonObject.getString("msg"));
                        }
                        if (jsonObject.has("result")) {
                            // getInt accepts a numeric string, so both "1" and 1 count as success
                            // here.
                            if (jsonObject.getInt("result") == 1) {
                                loadingdialog.dismiss();
                                if ("find2".equals(type)) {
                                    Intent intent = new Intent(activity, ActivityFindword3.class);
                                    intent.putExtra("num", num);
                                    intent.putExtra("mobileCode",code);
                                    activity.startActivity(intent);
                                    activity.finish();
                                } else {
                                    Intent intent = new Intent(activity, ActivityRegis3.class);
                                    intent.putExtra("num", num);
                                    intent.putExtra("mobileCode",code);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            } else {
                                loadingdialog.dismiss();
                                Toast.makeText(activity, "验证码错误,请重新输入", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
            loadingdialog.dismiss();
                    Toast.makeText(activity,"网络访问错误",Toast.LENGTH_SHORT).show();
        }
        );
        return sr;
    }

    /**
     * Looks up the account registered to a phone number. On result 1 with data, opens
     * ActivityFindword2 with mobile, code and ueid, plus username and email when present. Result 1
     * without data does nothing and leaves the dialog open. Any other result reports that the
     * number is not registered.
     */
    public static MyStringObjectRequest getdataByphnum(final String phone, final Activity activity, final Dialog loadingdialog,final String code,final String ueid) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("http://api.forum.example/index.php?r=user/getUserByMobile");
        strBuilder.append("&mobile=" + phone);
        MyStringObjectRequest sq = new MyStringObjectRequest(strBuilder.toString(),
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("result")) {
                            int result = json.getInt("result");
                            JSONObject api_data = null;
                            // getJSONObject throws if "data" is not an object; the catch only
                            // prints, so the dialog stays open.
                            if (result == 1) {
                                if (json.has("data")) {
                                    api_data = json.getJSONObject("data");
                                    Intent intent = new Intent(activity, ActivityFindword2.class);
                                    intent.putExtra("mobile", phone);
                                    intent.putExtra("code",code);
                                    intent.putExtra("ueid", ueid);
                                    if (api_data.has("username")) {
                                        String username = api_data.getString("username");
                                        intent.putExtra("username", username);
                                    }
                                    if (api_data.has("email")) {
                                        String email = api_data.getString("email");
                                        intent.putExtra("email", email);
                                    }
                                    loadingdialog.dismiss();
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            } else {
                                // Any result other than 1 shows the not-registered toast, whatever
                                // the server sent in "msg".
                                loadingdialog.dismiss();
                                Toast.makeText(activity, "该手机号未注册宜选网", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            loadingdialog.dismiss();
                    Toast.makeText(activity,"网络访问错误",Toast.LENGTH_SHORT).show();
        }
        );
        return sq;
    }

    /**
     * Builds the password-change POST with the phone number, the RSA-encrypted new password and
     * the SMS code; the caller enqueues it. Result 1 finishes the activity; any other result shows
     * a failure toast. A parse error only prints.
     */
    public static MyStringObjectRequest resetPasswotd(final String phone, final String password, final Activity activity, final Dialog loadingdialog,final String code) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("https://api.forum.example/index.php?r=user/changePass");
        MyStringObjectRequest sr = new MyStringObjectRequest(Request.Method.POST, strBuilder.toString(),
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("result")) {
                            int result = jsonObject.getInt("result");
                            // getInt accepts a numeric string, so both "1" and 1 count as success.
                            if (result == 1) {
                                loadingdialog.dismiss();
                                Toast.makeText(activity, "修改密码成功", Toast.LENGTH_SHORT).show();
                                // Finishing returns the user to the previous screen; no new
                                // activity is started.
                                activity.finish();
                            } else {
                                loadingdialog.dismiss();
                                Toast.makeText(activity, "修改密码失败", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            loadingdialog.dismiss();
                    Toast.makeText(activity,"网络有问题",Toast.LENGTH_SHORT).show();
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                super.getParams();
                Map<String, String> params = new HashMap<>();
                params.put("mobile", phone);
                String encryptByPublic = UtilRsa.encryptByPublic(password);
                params.put("password", encryptByPublic);
                params.put("mobileCode",code);
                return params;
            }
        };
        return sr;
    }

    /**
     * Fetches the user's GetWzUserInfo record. If USER is not cached it returns at once and
     * loadingdialog stays open. With a token, the chain moves on to getMaoytData. Without one,
     * after a parse error or a non-1 result, any old token is removed and the login still
     * completes through loginSuccess. Only a network error stops it with a toast.
     */
    private void initMaoyt(final Dialog loadingdialog, final Activity activity) {
        Object obj = LocalApplication.cache.getAsObject("USER");
        if (obj == null) {
            return;
        }
        StringBuilder url = new StringBuilder();
        url.append("https://api.forum.example/index.php?r=userInfo/GetWzUserInfo");
        url.append("&ec_auth3=").append(LocalApplication.cache.getAsString("EC_AUTH3"));
        // The uid comes from a fresh read of USER, which the null check above has already
        // confirmed.
        url.append("&ec_uid=").append(((User) LocalApplication.cache.getAsObject("USER")).getEc_uid());
        MyStringObjectRequest request = new MyStringObjectRequest(url.toString(),
                response -> {
                    // The raw reply is cached before parsing, so "maoytBase" is written even when
                    // the reply is not valid JSON.
                    LocalApplication.cache.put("maoytBase", response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int result = jsonResponse.getInt("result");
                        // getInt throws when "result" is missing, which takes the catch path: the
                        // token is removed and login still succeeds.
                        if (1 == result) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            LocalApplication.cache.put(ParentActivity.USERTOKEN, data.getString("token"));
                            getMaoytData(loadingdialog, activity);
                        } else {
                            // Removing the token matters: getMaoytData and other readers must not
                            // pick up a token left over from an earlier account.
                            LocalApplication.cache.remove(ParentActivity.USERTOKEN);
                            loginSuccess(loadingdialog, activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LocalApplication.cache.remove(ParentActivity.USERTOKEN);
                        loginSuccess(loadingdialog, activity);
                    }
                }, error -> {
            error.printStackTrace();
            loadingdialog.dismiss();
            Toast.makeText(activity,"登录失败",Toast.LENGTH_LONG).show();
        }
        );
        request.setTag("GETMAOYTTOKEN");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Ends a login. When LocalApplication.sActivityStack holds exactly one entry, MainActivity is
     * started first so that finishing the login screen still leaves a screen; otherwise the
     * existing screens below are reused. Then an EventBus event with value 1 is posted.
     */
    private void loginSuccess(Dialog loadingdialog, Activity activity) {
        loadingdialog.dismiss();
        // Example: login opened at app start gives size 1, so MainActivity is started; login
        // opened over MainActivity gives a larger size, so the login screen just finishes.
        if (LocalApplication.sActivityStack.size() == 1) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        }
        activity.finish();
        // Posted after finish so that subscribers refresh with the new login data in the cache.
        EventBus.getDefault().post(new ToflushMainactivitydata(1));
    }

    /**
     * Needs a non-empty USERTOKEN in the cache; without one it fails at once with a toast. It then
     * loads the index data with the token, caches the "user" object under USERINFO and its "webim"
     * value under WEBIM, and calls loginSuccess.
     */
    private void getMaoytData(final Dialog loadingdialog, final Activity activity) {
        // initMaoyt calls this only after caching a token; the check also covers an empty token
        // string from the server.
        if (TextUtils.isEmpty(LocalApplication.cache.getAsString(ParentActivity.USERTOKEN))) {
            loadingdialog.dismiss();
            Toast.makeText(activity, "登录失败", Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder url = new StringBuilder();
        url.append(StringUtil.INDEXURL);
        // The token is appended to StringUtil.INDEXURL without URL encoding.
        url.append("&token=" + LocalApplication.cache.getAsString(ParentActivity.USERTOKEN));
        MyJsonObjectRequest request = new MyJsonObjectRequest(url.toString(), null,
                response -> {
                    try {
                        // This endpoint reports success as 0, unlike the other replies in this
                        // class, where 1 means success.
                        if (response.getInt("result") == 0) {
                            if (response.has("data")) {
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("user")) {
                                    JSONObject user = new JSONObject(data.get("user").toString());
                                    // getString or get on a missing "webim" key throws, so a user
                                    // object without it ends in the catch and a failure toast.
                                    LocalApplication.cache.put("USERINFO", user);
                                    LocalApplication.cache.put("WEBIM", user.get("webim").toString());
                                    loginSuccess(loadingdialog, activity);
                                } else {
                                    loadingdialog.dismiss();
                                    Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                loadingdialog.dismiss();
                                Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            loadingdialog.dismiss();
                            Toast.makeText(activity, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // The catch covers every exception, so any error while reading the reply
                        // closes the dialog with the generic failure toast.
                        e.printStackTrace();
                        loadingdialog.dismiss();
                        Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    loadingdialog.dismiss();
                    Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
                }
        );
        request.setTag("main");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

}

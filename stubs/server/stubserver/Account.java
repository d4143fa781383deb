/*
 * Registers the account routes with StubServer.route; each handler reads parameters through r.p,
 * looks users up in the Store tables and answers with res, ok or json, and the routes wrapped in
 * auth also get a user object u. Nothing leaves the process: SMS codes and password-reset mails
 * are only written to Store.OUTBOX (codes also to standard output), so a tester reads a code there
 * and sends it back, where codeOk compares it with Store.CODES.
 */
package stubserver;

import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Account area of the stand-in server: login (password RSA-encrypted by util.UtilRsa, decrypted
 * here), mobile checks and SMS codes, registration, password changes, profile and avatar, agreement,
 * user sig, device info, user-centre index (cookie), feedback and the IM msg_server look-up.
 */
final class Account {
    /** Private half of the key pair whose public half is in util.UtilRsa. */
    private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgYJAfYGXWkH3h6yl7BPUkiFd1Z0s4jUM9eMoxfBNU/UukCimgiv6W65LxhEaZlmfCPFyHbT3mC3RDAw2gfkXYAsre1OvElm9t8+ZHDQ36Yti9PpJNTxE/pY+t9RXSvDveHlRvB5XmyeZtv2OvT8sf0yuegeVuIOmoNhcl7RTA+52MKsjLWmZfMEOTMGkRRMy+4lgeYMOQ1hz5CINlEZHxcWJ7lduCooeFZV3DoQRYP5DOu2SERn5TpG3lOZUvd0Z97HDkea3oehqG5TH3ybGJoBxNZaw44JUo/b2ppcmi8kMAQPwk4PKY6ROuRsUeLxjHDI8P4Gv4ocF8wLMefPvNvM+FCniRK9lmlR80NLuOYFRE3mziHMB+PhX3JdDJqj4X5rkNthbBCpQiTPdXEYRWtMQDkNrdMVsMAz2PXGEhbsFsGHOUYa9a/Gm1jkUIUH/G5PLTQ6KIBnNnnRPmtNqMGHR7ic+Rf9D/j6Tj5ypHodwyLrDxL0Q+Fmjs0jvmgaaLNlHvOHq2YAoJLSTg5gObD0IVQIXcYBM5yYNEjdH3O8XcZGMH0ic1iOIeCWWMkyE0zgNAw7i3B5NGrYLENTva1S58F0+y5Iz0HejHyjFeVoJ0zp61ZDEnETZZXmaDIzV4G8STG8eeFJbjUv1h/n+29k5DSYl+XLlRKR7nIzp52XD6bJ8J/RwcYDuvsmzV1ZMUBKDo5VO9UPRxZzDwF7bOuyaYrRfIFqWXDh9TqwVlJ35LoX6LWIetS16VFVzJ4P+k79GkjB7ami5SvgJMipB9R7exgjoVqdD3/i";
    /** The files uploaded to the IM file server ("/msfs"), by id; each is served at /msfs/id/its name. */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final List<String> PROFILE_KEYS = Arrays.asList("post", "street", "department", "qq",
            "tel", "en_name", "name", "cname", "role");

    static void register() {
        route("user/login", Account::login);
        route("user/checkMobile", r -> !mobileOk(r.p("mobile")) ? res(0, "手机号格式不正确")
                : Store.find("users", "mobile", r.p("mobile")) != null ? res(2, "该手机号已注册") : res(1, "手机号可用"));
        route("user/checkMobileCode", r -> codeOk(r.p("mobile"), r.p("mobileCode")) ? res(1, "验证成功") : res(0, "验证码错误"));
        route(UtilString.GET_MOBILE_TOKEN, r -> {
            String meid = Store.hex(8);
            Store.SMS_TOKENS.put(meid, String.valueOf(100000 + Store.RANDOM.nextInt(900000)));
            return ok(json("meid", meid, "rand", Store.SMS_TOKENS.get(meid)));
        });
        route(UtilString.NEW_SEND_MOBILE_CODE, r -> {
            if (!r.p("ueid").isEmpty()) {
                return ForumPosts.sendByPictureCode(r);
            }
            String rand = Store.SMS_TOKENS.remove(r.p("meid"));
            if (rand == null || !rand.equals(r.p("rand")) || r.p("result").isEmpty()) {
                return res(0, "短信验证失败，请重新获取");
            }
            return mobileOk(r.p("mobile")) ? sendCode(r.p("mobile"), "短信已发送") : res(0, "手机号格式不正确");
        });
        route("userProfile/sendMobileCode", auth((r, u) -> mobileOk(r.p("mobile"))
                ? sendCode(r.p("mobile"), "验证码发送成功") : res(0, "手机号格式不正确")));
        route(StringUtil.GET_CODE_1, r -> {
            String m = r.p("mobile");
            if (!mobileOk(m)) {
                return json("code", 1, "message", "手机号格式不正确");
            }
            if (Store.SENDS.merge(m, 1, Integer::sum) > 3) {
                return json("code", 1002, "message", "发送已超过当天最大限制3次");
            }
            sendCode(m, "");
            return json("code", 0, "message", "验证码发送成功");
        });
        route(UtilString.NEW_REGIST, Account::regist);
        route("user/Register", Account::regist);
        route("user/changePass", r -> {
            JSONObject u = Store.find("users", "mobile", r.p("mobile"));
            String pass = decrypt(r.p("password"));
            if (!codeOk(r.p("mobile"), r.p("mobileCode"))) {
                return res(0, "验证码错误");
            }
            if (u == null) {
                return res(0, "该手机号未注册");
            }
            if (!passOk(pass)) {
                return res(0, "密码长度应为6~16个字符");
            }
            u.put("password", pass);
            Store.CODES.remove(r.p("mobile"));
            return res(1, "修改密码成功");
        });
        route("userProfile/modpwd", auth((r, u) -> {
            String pass = decrypt(r.p("newpasswd"));
            if (!u.getString("password").equals(decrypt(r.p("oldpasswd")))) {
                return res(0, "原密码错误");
            }
            if (!passOk(pass)) {
                return res(0, "密码长度应为6~16个字符");
            }
            u.put("password", pass);
            return res(1, "密码修改成功");
        }));
        route(StringUtil.ALTER_PASSWORD, r -> {
            JSONObject u = Store.find("users", "mobile", r.p("mobile"));
            if (!codeOk(r.p("mobile"), r.p("mobilecode"))) {
                return json("code", 1, "message", "验证码错误");
            }
            if (u == null || !passOk(r.p("password"))) {
                return json("code", 1, "message", u == null ? "该手机号未绑定账号" : "密码长度应为6~16个字符");
            }
            u.put("password", r.p("password"));
            Store.CODES.remove(r.p("mobile"));
            return json("code", 0, "message", "修改成功");
        });
        route(StringUtil.ALTER_PASSWORD_MAIL, r -> {
            JSONObject u = Store.find("users", "email", r.p("email"));
            if (u == null) {
                return json("code", 1, "message", "该邮箱未绑定账号");
            }
            // No mail is sent; the message only lands in Store.OUTBOX.
            Store.OUTBOX.add("mail " + r.p("email") + ": 重置密码 " + Store.hex(8));
            return json("code", 0, "message", "邮件已发送");
        });
        route("userInfo/userInfo", r -> {
            JSONObject u = r.p("uid").isEmpty() ? Store.find("users", "username", r.p("username"))
                    : Store.find("users", "uid", r.p("uid"));
            if (u == null) {
                return json("result", 0, "msg", "用户不存在", "data", new JSONObject());
            }
            JSONObject data = pick(u, "uid", "username", "extcredits1", "extcredits2").put("grouplevel",
                    u.optString("group_title")).put("icon", icon(u));
            JSONObject me = Store.user(r);
            JSONObject f = me == null ? null : Friends.friend(me.getInt("uid"), u.getInt("uid"));
            if (f != null) {
                data.put("friendNote", f.optString("note")).put("friendGroup", Contacts.groupName(f.optInt("gid")))
                        .put("friendGroupId", f.optInt("gid"));
            }
            return ok(data);
        });
        route("userProfile/profile", auth((r, u) -> ok(pick(u, "username", "email", "gender", "realname",
                "sightml", "mobile", "mobile_enable", "qq", "cname", "name", "tel", "street", "post",
                "department", "en_name", "role", "inquiry_mail_user").put("member_icon", icon(u))
                .put("replyPromptNum", Settings.replies(u).size()).put("friend_num", friends(u))
                .put("verify_status", certified(u)).put("perfect", perfect(u)))));
        route("userProfile/MyInfo", auth((r, u) -> ok(json("coins", json("coins", u.optInt("coins"),
                "group_title", u.optString("group_title")), "open_flag", u.optInt("wz") > 0 ? 1 : 0,
                "domain", u.optString("domain"), "level", u.optInt("wz")))));
        route("userProfile/modpro", auth((r, u) -> {
            String k = r.p("k");
            String field = "sex".equals(k) ? "gender" : "nick".equals(k) ? "realname" : "sign".equals(k) ? "sightml"
                    : PROFILE_KEYS.contains(k) ? k : null;
            if (field == null || "gender".equals(field) && !r.p("v").matches("[012]")) {
                return res(0, "参数错误");
            }
            u.put(field, r.p("v"));
            return res(1, "修改成功");
        }));
        route("userProfile/setAvatar", auth((r, u) -> {
            byte[] file = r.files.get("file");
            if (file == null || file.length == 0) {
                return "0";
            }
            Store.AVATARS.put(u.getString("uid"), file);
            return "1";
        }));
        route("/uc/avatar.php", r -> Store.AVATARS.get(r.p("uid")));
        route("userInfo/GetWzUserInfo", auth((r, u) -> u.optInt("wz") > 0
                ? ok(json("token", u.getString("wz_token"), "voip", u.optInt("voip"),
                        "service_start_time", Enquiry.account(u).optString("service_start_time"),
                        "service_end_time", Enquiry.account(u).optString("service_end_time"))).put("level", u.optInt("wz"))
                : res(0, "您的账号暂未开通旺站")));
        route("userInfo/agreeauth", auth((r, u) -> {
            u.put("agreed", 1);
            return res(1, "ok");
        }));
        route("userInfo/GetUserSig", auth((r, u) -> {
            if (!u.getString("username").equals(r.p("username"))) {
                return res(0, "用户名与登录账号不符");
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PRIVATE_KEY.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(r.p("username").getBytes(StandardCharsets.UTF_8)));
        }));
        route(StringUtil.DEVICE_INFO_URL, auth((r, u) -> {
            u.put("devicebrand", r.p("devicebrand")).put("devicetoken", r.p("devicetoken"));
            return res(1, "ok");
        }));
        route(StringUtil.ACCOUNT_INDEX, r -> {
            JSONObject u = Store.userByCookie(r);
            return u == null ? json("code", 1, "message", "请先登录") : json("code", 0,
                    "user", pick(u, "uid", "username", "email", "email_enable", "mobile", "mobile_enable"),
                    "wmy", pick(u, "inquiry_mail_user", "user_modify", "inquiry_mail_password"));
        });
        route("userInfo/feedback", auth((r, u) -> {
            if (r.p("message").trim().isEmpty()) {
                return res(0, "请填写反馈内容");
            }
            Store.insert("feedback", "id", json("uid", u.get("uid"), "message", r.p("message"), "contact", r.p("contact")));
            return res(1, "提交成功");
        }));
        route("/msg_server", r -> Harness.imPort() == 0 ? json("code", 1, "msg", "IM server not running")
                : json("code", 0, "msg", "", "priorIP", "127.0.0.1", "backupIP", "127.0.0.1",
                "port", String.valueOf(Harness.imPort()), "msfsPrior", "http://imlogin.example:8080/msfs"));
        route("/msfs", r -> {
            if (r.files.isEmpty()) {
                return FILES.get(r.path.replaceAll("^/msfs/?([^/]*).*", "$1"));
            }
            String part = r.files.keySet().iterator().next();
            FILES.put(String.valueOf(FILES.size() + 1), r.files.get(part));
            return json("error_code", 0, "url", "http://imlogin.example:8080/msfs/" + FILES.size() + "/" + r.fileNames.get(part));
        });
    }

    private static Object login(StubServer.Req r) throws Exception {
        String name = r.p("loginUsername");
        JSONObject u = Store.find("users", "username", name);
        u = u != null ? u : Store.find("users", "mobile", name);
        u = u != null ? u : Store.find("users", "email", name);
        if (u == null || !u.getString("password").equals(decrypt(r.p("password")))) {
            return res(0, u == null ? "用户不存在" : "密码错误").put("data", new org.json.JSONArray());
        }
        return agreement(res(1, "登录成功").put("data", session(u))
                .put("uc_cookie", "uc_uid=" + u.get("uid") + "&uc_auth=" + u.getString("ec_auth3"))
                .put("token", u.getString("uc_token")), u);
    }

    /** NEW_REGIST and user/Register: the SMS code must match; a taken mobile moves to the new account. */
    private static Object regist(StubServer.Req r) throws Exception {
        String mobile = r.p("mobile");
        String pass = decrypt(r.p("password"));
        if (!codeOk(mobile, r.p("mobileCode"))) {
            return res(0, "验证码错误");
        }
        if (!r.p("username").matches("[A-Za-z][A-Za-z0-9_]{5,15}")) {
            return res(0, "昵称须字母开头，由6~16个字母、数字、下划线组成");
        }
        if (Store.find("users", "username", r.p("username")) != null) {
            return res(7, "昵称被占用");
        }
        if (Store.find("users", "email", r.p("email")) != null) {
            return res(0, "该邮箱已被注册");
        }
        if (!passOk(pass)) {
            return res(0, "密码长度应为6~16个字符");
        }
        JSONObject old = Store.find("users", "mobile", mobile);
        if (old != null) {
            old.put("mobile", "").put("mobile_enable", 0);
        }
        JSONObject u = Store.insert("users", "uid", json("username", r.p("username"), "password", pass,
                "mobile", mobile, "mobile_enable", 1, "email", r.p("email"), "email_enable", 0, "gender", 0,
                "group_title", "新手上路", "agreed", 0));
        Store.CODES.remove(mobile);
        return agreement(res(1, "注册成功").put("data", session(u)), u);
    }

    private static JSONObject session(JSONObject u) throws Exception {
        return json("ec_auth3", u.getString("ec_auth3"), "ec_username", u.getString("username"), "ec_uid", u.get("uid"));
    }

    /** Until the user agrees (userInfo/agreeauth), login and registration ask for it. */
    private static JSONObject agreement(JSONObject o, JSONObject u) throws Exception {
        boolean ask = u.optInt("agreed") != 1;
        return o.put("auth_show", ask ? 1 : 0).put("auth_title", ask ? "用户协议及隐私政策" : "")
                .put("auth_content", ask ? "请阅读并同意《用户协议》和《隐私政策》后使用本应用。" : "");
    }

    private static String icon(JSONObject u) {
        return "http://uc.forum.example/uc/avatar.php?uid=" + u.opt("uid");
    }

    /**
     * No SMS is sent: the six-digit code (100000 to 999999) is stored per mobile, replacing any
     * earlier one, and only logged to the outbox and the console.
     */
    private static JSONObject sendCode(String mobile, String msg) {
        String code = String.valueOf(100000 + Store.RANDOM.nextInt(900000));
        Store.CODES.put(mobile, code);
        Store.OUTBOX.add("sms " + mobile + ": 您的验证码是" + code);
        System.out.println("[stubserver] SMS to " + mobile + ": " + code);
        return res(1, msg);
    }

    private static boolean codeOk(String mobile, String code) {
        return !code.isEmpty() && code.equals(Store.CODES.get(mobile));
    }

    private static boolean mobileOk(String mobile) {
        return mobile.matches("1\\d{10}");
    }

    private static boolean passOk(String pass) {
        return pass != null && pass.length() >= 6 && pass.length() <= 16;
    }

    /** The RSA-encrypted (Base64) text in plain, or null if it is not that. */
    static String decrypt(String base64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** How many friends u has (one "friends" row per side). */
    private static int friends(JSONObject u) throws Exception {
        int n = 0;
        for (JSONObject f : Store.table("friends")) {
            n += f.optString("uid").equals(u.getString("uid")) ? 1 : 0;
        }
        return n;
    }

    /** 1 once u's certification has been approved, else 0. */
    private static int certified(JSONObject u) throws Exception {
        JSONObject c = Store.find("certifications", "uid", u.getString("uid"));
        return c != null && c.optInt("verify_status") == 1 ? 1 : 0;
    }

    /** 1 when the account has its name, e-mail and mobile, else 0 ("请完善账号信息"). */
    private static int perfect(JSONObject u) {
        return u.optString("realname").isEmpty() || u.optString("email").isEmpty()
                || u.optString("mobile").isEmpty() ? 0 : 1;
    }
}

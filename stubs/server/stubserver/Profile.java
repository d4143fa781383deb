package stubserver;

import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Profile, payment and certification area of the stand-in server: e-mail and trade e-mail,
 * mobile binding, region, certification, pictures, account cancellation, points recharge and
 * statements. Tables (seed.json): "areas" {code, name, level, pcode, list [cities {code, name,
 * pcode}]}, "paylevels" {level, point, giftpoint, price, discount, enable}, "payaccounts" {uid,
 * leftpoints}, "ledger" {uid, kind gold|integral, time, text, change}, "certifications" {uid,
 * verify_status, company_/person_certification_code/_img, certification_submit_time}; made here:
 * "orders" {payno, uid, level, paytype, iid, points, price, paystatus 0 unpaid / 1 paid},
 * "pictures", "unregisters". Enquiry-centre calls name the user by token (GetWzUserInfo's token).
 * No payment is ever made here: orders stay unpaid unless a test calls markPaid.
 */
public final class Profile {

    private Profile() {
    }

    static void register() {
        route(StringUtil.UPDATE_EMAIL, r -> byCookie(r, u -> {
            String email = r.p("new_email").trim();
            if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                return json("code", 1, "message", "邮箱格式不正确");
            }
            JSONObject other = Store.find("users", "email", email);
            if (other != null && other != u) {
                return json("code", 1, "message", "该邮箱已被其他账号绑定");
            }
            u.put("email", email).put("email_enable", 0);
            Store.OUTBOX.add("mail " + email + ": 请点击链接验证邮箱 " + Store.hex(8));
            return json("code", 0, "message", "验证邮件已发送");
        }));
        route(StringUtil.UPDATE_WMY_EMAIL, r -> byCookie(r, u -> {
            String name = r.p("wmy_username").trim().replace("@tradebox.example", "");
            if (!name.matches("[A-Za-z0-9._-]{3,30}")) {
                return json("code", 1, "msg", "外贸邮账号须为3~30位字母、数字或._-");
            }
            if ("1".equals(u.optString("user_modify"))) {
                return json("code", 1, "msg", "外贸邮账号只能修改一次");
            }
            JSONObject other = Store.find("users", "inquiry_mail_user", name + "@tradebox.example");
            if (other != null && other != u) {
                return json("code", 1, "msg", "该外贸邮账号已被占用");
            }
            u.put("inquiry_mail_user", name + "@tradebox.example").put("user_modify", "1");
            return json("code", 0, "msg", "修改成功");
        }));
        route(StringUtil.GET_PIC_CODE, r -> byCookie(r, u -> {
            String code = String.valueOf(1000 + Store.RANDOM.nextInt(9000));
            Store.CODES.put("pic:" + u.get("uid"), code);
            return json("code", 0, "message", "", "data", json("piccode", code));
        }));
        route("userProfile/BindMobile", auth((r, u) -> {
            String mobile = r.p("mobile");
            if (r.p("code").isEmpty() || !r.p("code").equals(Store.CODES.get(mobile))) {
                return res(0, "验证码错误");
            }
            JSONObject old = Store.find("users", "mobile", mobile);
            if (old != null && old != u) {
                old.put("mobile", "").put("mobile_enable", 0);
            }
            u.put("mobile", mobile).put("mobile_enable", 1);
            Store.CODES.remove(mobile);
            return res(1, "绑定成功");
        }));
        route("userProfile/GetAreaList", auth((r, u) -> ok(new JSONArray(Store.table("areas")))));
        route("userProfile/GetCityInfoByApp", auth((r, u) -> {
            for (JSONObject p : Store.table("areas")) {
                JSONArray cities = p.getJSONArray("list");
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject c = cities.getJSONObject(i);
                    if (r.p("city").equals(c.getString("name"))) {
                        u.put("city", c.getString("pcode") + "/" + c.getString("code"));
                        return res(1, "保存成功");
                    }
                }
            }
            return res(0, "暂不支持该城市");
        }));
        route("userProfile/setUserCity", auth((r, u) -> {
            String[] pc = r.p("city").split("/");
            JSONObject p = pc.length == 2 ? Store.find("areas", "code", pc[0]) : null;
            JSONArray cities = p == null ? new JSONArray() : p.getJSONArray("list");
            for (int i = 0; i < cities.length(); i++) {
                if (pc[1].equals(cities.getJSONObject(i).getString("code"))) {
                    u.put("city", r.p("city"));
                    return res(1, "保存成功");
                }
            }
            return res(0, "地区不存在");
        }));
        route("userProfile/QualityCertificationInfo", auth((r, u) -> {
            JSONObject c = Store.find("certifications", "uid", u.getString("uid"));
            return ok(c == null ? json("verify_status", 4) : pick(c, "verify_status", "company_certification_code",
                    "company_certification_img", "person_certification_code", "person_certification_img",
                    "certification_submit_time"));
        }));
        route("userProfile/uploadQcImg", auth((r, u) -> {
            byte[] file = r.files.get("file");
            if (file == null || file.length == 0) {
                return res(0, "请选择上传的图片");
            }
            JSONObject pic = Store.insert("pictures", "id", json("uid", u.get("uid"), "kind", "qc"));
            pic.put("bytes", file);
            return ok(json("original", "http://api.forum.example/qcimg/" + pic.get("id")));
        }));
        route("/qcimg", r -> {
            JSONObject pic = Store.find("pictures", "id", r.path.replaceAll("^/qcimg/?([^/]*).*", "$1"));
            return pic == null ? null : pic.get("bytes");
        });
        route("userProfile/QualityCertification", auth((r, u) -> {
            String type = "1".equals(r.p("verify_type")) ? "company" : "2".equals(r.p("verify_type")) ? "person" : null;
            if (type == null) {
                return res(0, "参数错误");
            }
            String code = r.p(type + "_code").trim();
            String img = r.p(type + "_img");
            if (code.isEmpty() || img.isEmpty()) {
                return res(0, code.isEmpty() ? "请填写证书编号" : "请选择上传的图片");
            }
            JSONObject c = Store.find("certifications", "uid", u.getString("uid"));
            if (c == null) {
                c = json("uid", u.get("uid"));
                Store.table("certifications").add(c);
            }
            String other = "company".equals(type) ? "person" : "company";
            c.put(type + "_certification_code", code).put(type + "_certification_img", img)
                    .put(other + "_certification_code", "").put(other + "_certification_img", "")
                    .put("verify_status", 2).put("certification_submit_time", now("yyyy-MM-dd HH:mm:ss"));
            return res(1, "认证审核提交成功");
        }));
        route("userProfile/accountUnregister", auth((r, u) -> {
            if (Store.find("unregisters", "uid", u.getString("uid")) != null) {
                return res(0, "您已提交账号注销申请，请不要重复提交。");
            }
            Store.table("unregisters").add(json("uid", u.get("uid"), "reason", r.p("reason"), "time", now("yyyy-MM-dd HH:mm:ss")));
            return res(1, "注销申请已提交");
        }));
        route("app/uploadpicture", r -> byToken(r, u -> {
            byte[] file = r.files.get("Filedata");
            if (file == null || file.length == 0) {
                return json("result", 1, "message", "请选择图片");
            }
            JSONObject pic = Store.insert("pictures", "id", json("uid", u.get("uid"), "kind", "album"));
            pic.put("bytes", file);
            return json("result", 0, "message", "上传成功", "data", json("id", pic.get("id")));
        }));
        route(StringUtil.BALANCE_URL, r -> byToken(r, u -> json("result", 0, "data",
                json("leftpoints", String.format(Locale.US, "%.2f", points(u).optDouble("leftpoints")),
                        "business", json("name", "积分充值", "uid", u.get("uid"))))));
        route(StringUtil.FORPAY_LEVEL, r -> byToken(r, u -> json("result", 0, "data", levels())));
        route(StringUtil.POINT_LIST_URL, r -> byToken(r, u -> json("result", 0, "data", levels())));
        route(StringUtil.GETPAY_PRECE, r -> byToken(r, u -> {
            JSONObject l = Store.find("paylevels", "level", r.p("level"));
            if (l == null) {
                return json("result", 1, "message", "充值金额不存在");
            }
            return json("result", 0, "data", json("totalpoints", l.getInt("point") + l.optInt("giftpoint"),
                    "totalprice", l.getInt("price"), "discount", l.getString("discount")));
        }));
        route(StringUtil.GOTO_PAY, r -> byToken(r, u -> order(r, u)));
        route(StringUtil.GO_PAY_URL, r -> byToken(r, u -> order(r, u)));
        route(StringUtil.PAY_STATUS_URL, r -> byToken(r, u -> {
            JSONObject o = Store.find("orders", "payno", r.p("payno"));
            if (o == null || !o.getString("uid").equals(u.getString("uid"))) {
                return json("result", 1, "message", "订单不存在");
            }
            return json("result", 0, "data", json("paystatus", o.getInt("paystatus")));
        }));
        route(UtilString.GET_USER_GOLD_BALANCE_UC, r -> statement(r, "gold"));
        route(UtilString.GET_USER_INTEGRAL_BALANCE_UC, r -> statement(r, "integral"));
    }

    /** What a payment notification would do: marks the order paid and credits its points. */
    public static synchronized void markPaid(String payno) throws Exception {
        JSONObject o = Store.find("orders", "payno", payno);
        if (o == null || o.getInt("paystatus") == 1) {
            return;
        }
        o.put("paystatus", 1);
        JSONObject account = points(Store.find("users", "uid", o.getString("uid")));
        account.put("leftpoints", account.optDouble("leftpoints") + o.getInt("points"));
        Store.table("ledger").add(json("uid", o.get("uid"), "kind", "integral", "time", now("yyyy-MM-dd HH:mm:ss"),
                "text", "积分充值（订单" + payno + "）", "change", "+" + o.getInt("points")));
    }

    private interface UserCall {
        Object call(JSONObject u) throws Exception;
    }

    /** User-centre calls: the user of the uc_auth cookie, else code 1 "请先登录". */
    private static Object byCookie(StubServer.Req r, UserCall c) throws Exception {
        JSONObject u = Store.userByCookie(r);
        return u == null ? json("code", 1, "message", "请先登录", "msg", "请先登录") : c.call(u);
    }

    /** Enquiry-centre calls: the user whose token (wz_token) is given, else result 1. */
    private static Object byToken(StubServer.Req r, UserCall c) throws Exception {
        JSONObject u = Store.find("users", "wz_token", r.p("token"));
        return u == null ? json("result", 1, "message", "登录已失效，请重新登录") : c.call(u);
    }

    private static JSONObject points(JSONObject u) throws Exception {
        JSONObject a = Store.find("payaccounts", "uid", u.getString("uid"));
        if (a == null) {
            a = json("uid", u.get("uid"), "leftpoints", 0);
            Store.table("payaccounts").add(a);
        }
        return a;
    }

    private static JSONObject levels() throws Exception {
        JSONArray point = new JSONArray();
        for (JSONObject l : Store.table("paylevels")) {
            point.put(pick(l, "level", "point", "giftpoint", "enable"));
        }
        return json("point", point, "paytype", new JSONArray().put(json("typeid", "1")).put(json("typeid", "2")));
    }

    /** GOTO_PAY / GO_PAY_URL: an unpaid order and what the pay SDK needs to start paying it. */
    private static Object order(StubServer.Req r, JSONObject u) throws Exception {
        JSONObject l = Store.find("paylevels", "level", r.p("level"));
        if (l == null || l.optInt("enable") != 1) {
            return json("result", 1, "message", "该充值金额不可用");
        }
        if (!r.p("paytype").matches("[12]")) {
            return json("result", 1, "message", "请选择支付方式");
        }
        String payno = now("yyyyMMddHHmmss") + Store.hex(4);
        Store.table("orders").add(json("payno", payno, "uid", u.getString("uid"), "level", l.get("level"),
                "paytype", r.p("paytype"), "iid", r.p("iid"), "points", l.getInt("point") + l.optInt("giftpoint"),
                "price", l.getInt("price"), "paystatus", 0));
        Object retstring = "1".equals(r.p("paytype"))
                ? URLEncoder.encode("out_trade_no=" + payno + "&total_amount=" + l.getInt("price")
                + "&subject=积分充值", "UTF-8")
                : json("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + payno,
                "noncestr", Store.hex(8), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                "sign", Store.hex(16));
        return json("result", 0, "data", json("paytype", r.p("paytype"), "retstring", retstring, "payno", payno));
    }

    /** Gold or integral statement of one month (date "2024-3"), newest first, paged. */
    private static Object statement(StubServer.Req r, String kind) throws Exception {
        if (Store.find("users", "uid", r.p("uid")) == null) {
            return json("code", 1, "message", "用户不存在");
        }
        String[] ym = r.p("date").split("-");
        if (ym.length != 2 || !ym[0].matches("\\d{4}") || !ym[1].matches("\\d{1,2}")) {
            return json("code", 1, "message", "日期格式不正确");
        }
        String month = ym[0] + "-" + (ym[1].length() == 1 ? "0" : "") + ym[1];
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : Store.table("ledger")) {
            if (r.p("uid").equals(e.getString("uid")) && kind.equals(e.getString("kind")) && e.getString("time").startsWith(month)) {
                rows.add(e);
            }
        }
        rows.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        int size = Math.max(1, parse(r.p("pagesize"), 10));
        int from = (Math.max(1, parse(r.p("page"), 1)) - 1) * size;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) {
            JSONObject e = rows.get(i);
            data.put("gold".equals(kind)
                    ? json("reason", e.getString("text"), "create_time", e.getString("time"), "score_change", e.getString("change"))
                    : json("message", e.getString("text"), "addtime", e.getString("time"), "points", e.getString("change")));
        }
        JSONObject out = json("code", 0, "data", data);
        return "gold".equals(kind) ? out : out.put("firstyear", "2016").put("firstmonth", "1");
    }

    private static int parse(String s, int fallback) {
        return s.matches("\\d{1,6}") ? Integer.parseInt(s) : fallback;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}

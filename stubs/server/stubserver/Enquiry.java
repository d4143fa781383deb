/*
 * Registers the enquiry routes, each reading and changing JSON rows held in Store. `list` filters
 * the user's rows, sorts them newest first and pages them ten at a time; on page one it moves
 * recommended centre rows into `tj_list`. `member()` builds on `token()`: `token()` finds the user
 * by wz_token, `member()` then also requires that the enquiry belongs to that user, and either
 * failing gives result 1. `tag()` refuses to change an enquiry already tagged 2, and it needs a
 * reason that is not blank to refuse one. `Report.of` counts the user's enquiries, visits and
 * products by date-string prefix over the last seven days and six months.
 */
package stubserver;

import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static stubserver.StubServer.json;
import static stubserver.StubServer.pick;
import static stubserver.StubServer.route;

/**
 * Enquiry area of the stand-in server. "enquiries" rows {id, uid (receiving member), type
 * all|my|product_post, catecode, topic, content, country, addtime, isread, buyer_reply, tj
 * (recommended), frommail, fromname, star, attachments, messages, product, assignee, tag}; the
 * enquiry centre (type all) with categories "enquiry_cates" {code, name, parent} and per-user
 * browsing history "enquiry_views" {uid, id}; member ("maoyt" {uid, points, tel, company, domain,
 * staff, service_start_time, service_end_time}) actions by token (wz_token): detail, allotment, refusal, chat history, the weekly and
 * monthly report (also from "visits" and "products"), the member home data; and the notices.
 * Lists use the user-centre cookie. Member endpoints answer result 0 for success.
 */
final class Enquiry {
    private static final int PAGE = 10;
    private static final String ATTACHMENT = "http://api.forum.example/index.php?r=inquiry/attachment";
    private static final String[] REFUSE_REASONS = {"价格不合适", "无法满足采购数量", "产品不符合要求", "交货期太紧"};

    static void register() {
        route(StringUtil.GET_XUNPAN_LIST, Enquiry::list);
        route(StringUtil.GET_FENLEI, r -> {
            String code = r.p("catecode").isEmpty() ? "0" : r.p("catecode");
            JSONArray router = new JSONArray().put(json("catecode", "0", "name", "全部分类"));
            List<JSONObject> path = new ArrayList<>();
            for (JSONObject c = Store.find("enquiry_cates", "code", code); c != null; c = Store.find("enquiry_cates", "code", c.optString("parent"))) {
                path.add(0, json("catecode", c.getString("code"), "name", c.getString("name")));
            }
            path.forEach(router::put);
            JSONArray cates = new JSONArray();
            for (JSONObject c : Store.table("enquiry_cates")) {
                if (code.equals(c.optString("parent"))) {
                    int n = 0;
                    for (JSONObject e : Store.table("enquiries")) {
                        n += "all".equals(e.optString("type")) && inCate(e.optString("catecode"), c.getString("code")) ? 1 : 0;
                    }
                    cates.put(json("code", c.getString("code"), "name", c.getString("name"), "inquiry_num", String.valueOf(n)));
                }
            }
            return json("code", 0, "data", json("router", router, "cateList", cates));
        });
        route("inquiry/detail", r -> {
            JSONObject u = Store.userByCookie(r);
            JSONObject e = Store.find("enquiries", "id", r.p("id"));
            if (u == null) {
                return json("code", 1, "msg", "请先登录");
            }
            if (e == null || !"all".equals(e.optString("type")) && !e.optString("uid").equals(u.optString("uid"))) {
                return json("code", 1, "msg", "询盘不存在");
            }
            if ("all".equals(e.optString("type"))) {
                if (!viewed(u, e)) {
                    Store.table("enquiry_views").add(json("uid", u.get("uid"), "id", e.get("id")));
                }
            } else {
                e.put("isread", 1);
            }
            return json("code", 0, "data", pick(e, "id", "topic", "content", "country", "addtime"));
        });
        route("inquiry/maoytDetail", member((r, u, e) -> {
            e.put("isread", 1);
            JSONArray staff = new JSONArray();
            JSONArray ids = account(u).optJSONArray("staff");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                staff.put(pick(Store.find("users", "uid", ids.optString(i)), "uid", "username"));
            }
            JSONObject data = pick(e, "id", "topic", "content", "country", "addtime", "frommail", "fromname",
                    "tomail", "toname", "assignee", "tag", "tag_msg");
            JSONArray files = e.optJSONArray("attachments");
            if (files != null) {
                JSONArray out = new JSONArray();
                for (int i = 0; i < files.length(); i++) {
                    String url = ATTACHMENT + "&id=" + e.get("id") + "&n=" + i;
                    out.put(pick(files.getJSONObject(i), "file_name", "file_size", "file_type")
                            .put("file_path", url).put("file_url", url));
                }
                data.put("attachments", out);
            }
            return ok0(data.put("staff", staff).put("refuse_reasons", new JSONArray(REFUSE_REASONS))
                    .put("owner", u.getString("username")).put("uc_uid", u.get("uid")));
        }));
        route("inquiry/attachment", r -> {
            JSONObject e = Store.find("enquiries", "id", r.p("id"));
            JSONArray files = e == null ? null : e.optJSONArray("attachments");
            JSONObject f = files == null ? null : files.optJSONObject(Integer.parseInt("0" + r.p("n")));
            return f == null ? null : f.optString("data").getBytes(StandardCharsets.UTF_8);
        });
        route(StringUtil.DELIVERURL, member((r, u, e) -> {
            JSONArray staff = account(u).optJSONArray("staff");
            JSONObject to = Store.find("users", "uid", r.p("uid"));
            boolean colleague = false;
            for (int i = 0; to != null && staff != null && i < staff.length(); i++) {
                colleague |= staff.optString(i).equals(to.optString("uid"));
            }
            if (!colleague) {
                return fail("分配失败：该人员不属于您的公司");
            }
            e.put("assignee", to.getString("username"));
            return json("result", 0, "message", "分配成功");
        }));
        route(StringUtil.SET_XUNPAN_TAG_URL, member((r, u, e) -> tag(e, r.p("type"), r.p("msg"))
                ? json("result", 0, "message", "操作成功") : fail(e.optInt("tag") == 2 ? "该采购意向已拒绝" : "请选择拒绝原因")));
        route(UtilString.BUSINESS_RECEIVE_REFUSE_YXW_UC, r -> {
            JSONObject e = Store.find("enquiries", "id", r.p("id"));
            String sign = StringUtil.md5(r.p("id") + r.p("uid") + r.p("time") + "receiveorrefusebusinessYOUR_SECRET_KEY");
            if (!sign.equals(r.p("token"))) {
                return json("code", 1, "msg", "签名错误");
            }
            if (e == null || !e.optString("uid").equals(r.p("uid"))) {
                return json("code", 1, "msg", "采购意向不存在");
            }
            boolean done = tag(e, "refuse".equals(r.p("action_type")) ? "2" : "1", r.p("msg"));
            return done ? json("code", 0, "msg", "操作成功") : json("code", 1, "msg", e.optInt("tag") == 2 ? "该采购意向已拒绝" : "请选择拒绝原因");
        });
        route(StringUtil.LISHIDIATEL_URL, member((r, u, e) -> {
            JSONObject info = json("sendername", e.optString("fromname"), "sendermail", e.optString("frommail"),
                    "senderphone", e.optString("senderphone"), "ip", e.optString("ip"),
                    "message", e.has("messages") ? e.get("messages") : new JSONArray());
            JSONObject data = json("inquiry_info", info);
            return ok0(e.has("product") ? data.put("product_info", e.get("product")) : data);
        }));
        route(StringUtil.REPORTURL, token((r, u) -> ok0(Report.of(u))));
        route(StringUtil.INDEXURL, r -> {
            JSONObject u = Store.find("users", "wz_token", r.p("token"));
            if (u == null) {
                return json("result", 1, "msg", "登录已过期，请重新登录");
            }
            JSONObject a = account(u);
            int unread = 0;
            for (JSONObject e : mine(u)) {
                unread += e.optInt("isread") == 0 && !"all".equals(e.optString("type")) ? 1 : 0;
            }
            return ok0(json("user", pick(u, "uid", "username", "email").put("tel", a.optString("tel")).put("webim", a.optString("webim")),
                    "inquiry_purchase_unread_total", unread,
                    "company", pick(a, "domain", "logo_url", "mobile_url").put("name", a.optString("company"))));
        });
        route(StringUtil.NOTICE_LIST_URL, token((r, u) -> {
            JSONArray list = new JSONArray();
            for (JSONObject n : Store.table("notices")) {
                if (n.optString("type").equals(r.p("type"))) {
                    list.put(pick(n, "id", "type", "subject", "pubtime"));
                }
            }
            return ok0(json("message", list));
        }));
        route(StringUtil.NOTICE_INFO_URL, token((r, u) -> {
            JSONObject n = Store.find("notices", "id", r.p("id"));
            return n == null ? fail("公告不存在") : ok0(pick(n, "subject", "message"));
        }));
    }

    interface TokenHandler {
        Object handle(StubServer.Req r, JSONObject user) throws Exception;
    }

    interface MemberHandler {
        Object handle(StubServer.Req r, JSONObject user, JSONObject enquiry) throws Exception;
    }

    /** Runs h for the member whose wz_token is the token parameter. */
    static StubServer.Handler token(TokenHandler h) {
        return r -> {
            JSONObject u = Store.find("users", "wz_token", r.p("token"));
            return u == null ? fail("登录已过期，请重新登录") : h.handle(r, u);
        };
    }

    /** Runs h for the member and the enquiry (iid or id) he received. */
    private static StubServer.Handler member(MemberHandler h) {
        return token((r, u) -> {
            JSONObject e = Store.find("enquiries", "id", r.p("iid").isEmpty() ? r.p("id") : r.p("iid"));
            return e == null || !e.optString("uid").equals(u.optString("uid")) ? fail("询盘不存在") : h.handle(r, u, e);
        });
    }

    static JSONObject ok0(Object data) {
        return json("result", 0, "message", "ok", "data", data);
    }

    static JSONObject fail(String message) {
        return json("result", 1, "message", message);
    }

    static JSONObject account(JSONObject u) {
        JSONObject a = Store.find("maoyt", "uid", u.optString("uid"));
        if (a == null) {
            a = json("uid", u.opt("uid"), "tel", "", "staff", new JSONArray());
            Store.table("maoyt").add(a);
        }
        return a;
    }

    static List<JSONObject> mine(JSONObject u) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : Store.table("enquiries")) {
            if (e.optString("uid").equals(u.optString("uid"))) {
                out.add(e);
            }
        }
        return out;
    }

    /** Sets the enquiry's tag (1 received, 2 refused with reasons); a refused one stays refused. */
    private static boolean tag(JSONObject e, String type, String msg) throws Exception {
        if (e.optInt("tag") == 2 || "2".equals(type) && msg.replace(";", "").trim().isEmpty()) {
            return false;
        }
        e.put("tag", Integer.parseInt(type)).put("tag_msg", msg);
        return true;
    }

    private static boolean viewed(JSONObject u, JSONObject e) {
        for (JSONObject v : Store.table("enquiry_views")) {
            if (v.optString("uid").equals(u.optString("uid")) && v.optString("id").equals(e.optString("id"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether category code lies in the tree below (or at) root; "0" and "" are the whole tree. */
    private static boolean inCate(String code, String root) {
        if (root.isEmpty() || "0".equals(root)) {
            return true;
        }
        for (String c = code; c != null && !c.isEmpty() && !"0".equals(c); ) {
            if (root.equals(c)) {
                return true;
            }
            JSONObject row = Store.find("enquiry_cates", "code", c);
            c = row == null ? null : row.optString("parent");
        }
        return false;
    }

    /** GET_XUNPAN_LIST: page of the enquiry centre (by category), my or product enquiries, history or search. */
    private static Object list(StubServer.Req r) throws Exception {
        JSONObject u = Store.userByCookie(r);
        if (u == null) {
            return json("list", new JSONArray(), "page", 1, "max_page", 0, "error", json("msg", "请先登录"));
        }
        String type = r.p("type").isEmpty() ? "all" : r.p("type");
        boolean history = "1".equals(r.p("history"));
        String key = r.p("keyword").toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray tj = new JSONArray();
        int unread = 0;
        int products = 0;
        for (JSONObject e : Store.table("enquiries")) {
            boolean own = e.optString("uid").equals(u.optString("uid"));
            unread += own && "my".equals(e.optString("type")) && e.optInt("isread") == 0 ? 1 : 0;
            products += own && "product_post".equals(e.optString("type")) ? 1 : 0;
            boolean all = "all".equals(type);
            if (!type.equals(e.optString("type")) || !all && !own || history && !viewed(u, e)
                    || all && !inCate(e.optString("catecode"), r.p("catecode"))
                    || !(e.optString("topic") + " " + e.optString("content")).toLowerCase(Locale.ROOT).contains(key)) {
                continue;
            }
            JSONObject row = pick(e, "id", "topic", "content", "country", "addtime", "buyer_reply")
                    .put("isread", all ? (viewed(u, e) ? "1" : "0") : e.optString("isread"));
            if (all && !history && key.isEmpty() && e.optInt("tj") == 1) {
                tj.put(row);
            } else {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> b.optString("addtime").compareTo(a.optString("addtime")));
        int maxPage = Math.max(1, (rows.size() + PAGE - 1) / PAGE);
        int page = Math.min(Math.max(1, r.p("page").isEmpty() ? 1 : Integer.parseInt(r.p("page"))), maxPage);
        JSONArray list = new JSONArray();
        rows.subList((page - 1) * PAGE, Math.min(rows.size(), page * PAGE)).forEach(list::put);
        int views = 0;
        for (JSONObject v : Store.table("enquiry_views")) {
            views += v.optString("uid").equals(u.optString("uid")) ? 1 : 0;
        }
        int wz = u.optInt("wz");
        JSONObject out = json("list", list, "page", page, "max_page", maxPage, "unread", unread, "history", views,
                "products", products, "inquiry_from_yxt", json("is_open", wz == 1 ? "1" : "0"),
                "inquiry_from_wz", json("is_open", wz >= 2 ? "1" : "0"));
        return page == 1 && tj.length() > 0 ? out.put("tj_list", tj) : out;
    }

    /** The member report: the last 7 days and the last 6 months up to today. */
    static final class Report {
        static JSONObject of(JSONObject u) throws Exception {
            List<JSONObject> enquiries = mine(u);
            List<JSONObject> visits = owned("visits", u);
            List<JSONObject> products = owned("products", u);
            Calendar c = Calendar.getInstance();
            Map<String, Integer> weekInquiry = new LinkedHashMap<>();
            Map<String, Integer> weekTraffic = new LinkedHashMap<>();
            c.add(Calendar.DAY_OF_MONTH, -6);
            for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
                weekInquiry.put(day.substring(5), count(enquiries, "addtime", day));
                weekTraffic.put(day.substring(5), count(visits, "date", day));
            }
            c = Calendar.getInstance();
            c.add(Calendar.MONTH, -5);
            String[] months = new String[6];
            for (int i = 0; i < 6; i++, c.add(Calendar.MONTH, 1)) {
                months[i] = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(c.getTime());
            }
            JSONArray inquiryNum = new JSONArray();
            JSONArray buyers = new JSONArray();
            JSONArray allVisitors = new JSONArray();
            JSONArray foreign = new JSONArray();
            JSONArray productNum = new JSONArray();
            JSONArray detail = new JSONArray();
            JSONArray pictures = new JSONArray();
            JSONArray updated = new JSONArray();
            for (String m : months) {
                inquiryNum.put(count(enquiries, "addtime", m));
                buyers.put(distinct(enquiries, m));
                allVisitors.put(new JSONArray().put(count(visits, "date", m)));
                int abroad = 0;
                int n = 0;
                int level = 0;
                int pics = 0;
                for (JSONObject v : visits) {
                    abroad += v.optString("date").startsWith(m) && !"China".equals(v.optString("country")) ? 1 : 0;
                }
                for (JSONObject p : products) {
                    if (p.optString("addtime").compareTo(m + "-32") < 0) {
                        n++;
                        level += p.optInt("level");
                        pics += p.optInt("pictures");
                    }
                }
                foreign.put(new JSONArray().put(abroad));
                productNum.put(n);
                detail.put(n == 0 ? 0 : level / n);
                pictures.put(pics);
                updated.put(count(products, "updatetime", m));
            }
            Map<String, Integer> areas = new TreeMap<>();
            Map<String, Integer> cates = new TreeMap<>();
            Map<String, Integer> stars = new TreeMap<>();
            int total = 0;
            for (JSONObject e : enquiries) {
                if (e.optString("addtime").compareTo(months[0]) >= 0) {
                    total++;
                    areas.merge(e.optString("country"), 1, Integer::sum);
                    JSONObject cate = Store.find("enquiry_cates", "code", e.optString("catecode"));
                    cates.merge(cate == null ? "其他" : cate.optString("name"), 1, Integer::sum);
                    if (!e.optString("star").isEmpty()) {
                        stars.merge(e.optString("star"), 1, Integer::sum);
                    }
                }
            }
            JSONArray areaSeries = new JSONArray();
            for (Map.Entry<String, Integer> a : areas.entrySet()) {
                areaSeries.put(new JSONArray().put(a.getKey()).put(Math.round(a.getValue() * 1000.0 / total) / 10.0));
            }
            JSONArray starSeries = new JSONArray();
            stars.forEach((k, v) -> starSeries.put(new JSONArray().put(k).put(v)));
            JSONArray monthNames = new JSONArray(months);
            return json("week", json("inquiry", new JSONObject(weekInquiry), "traffic", new JSONObject(weekTraffic)),
                    "month", json(
                            "inquiry_month", json("inquiry_num_categories", monthNames, "inquiry_num_series", inquiryNum),
                            "inquiry_area", json("inquiry_area_series", total == 0 ? JSONObject.NULL : areaSeries),
                            "buyer_month", json("inquiry_buyer_categories", monthNames, "inquiry_buyer_series", buyers),
                            "uv_month", json("traffic_categories", monthNames, "traffic_series", new JSONArray()
                                    .put(json("name", "全部访客", "data", allVisitors)).put(json("name", "国外访客", "data", foreign))),
                            "inquiry_cate", json("inquiry_cate_categories", total == 0 ? JSONObject.NULL : new JSONArray(cates.keySet()),
                                    "inquiry_cate_series", total == 0 ? JSONObject.NULL : new JSONArray(cates.values())),
                            "inquiry_star", json("inquiry_star_series", stars.isEmpty() ? JSONObject.NULL : starSeries),
                            "product_add", json("site_content_num_categories", monthNames, "site_content_num_series", productNum),
                            "product_remark", json("site_detail_level_categories", monthNames, "site_detail_level_series", detail),
                            "product_picture", json("site_photo_num_categories", monthNames, "site_photo_num_series", pictures),
                            "product_update", json("site_content_update_categories", monthNames, "site_content_update_series", updated)));
        }

        private static List<JSONObject> owned(String table, JSONObject u) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject row : Store.table(table)) {
                if (row.optString("uid").equals(u.optString("uid"))) {
                    out.add(row);
                }
            }
            return out;
        }

        private static int count(List<JSONObject> rows, String key, String prefix) {
            int n = 0;
            for (JSONObject row : rows) {
                n += row.optString(key).startsWith(prefix) ? 1 : 0;
            }
            return n;
        }

        private static int distinct(List<JSONObject> rows, String month) {
            List<String> seen = new ArrayList<>();
            for (JSONObject row : rows) {
                if (row.optString("addtime").startsWith(month) && !seen.contains(row.optString("frommail"))) {
                    seen.add(row.optString("frommail"));
                }
            }
            return seen.size();
        }
    }
}

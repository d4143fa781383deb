package stubserver;

import com.obtania.forummaoyt.util.StringUtil;
import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Reading and managing forum posts on the stand-in server: the home page blocks, a board's thread
 * list, a thread's floors (the thread itself is floor 1, its pid "t" + tid; replies follow),
 * favourites ("favorites" {uid, tid}), reports ("reports"), deleting and editing one's own posts,
 * a user's threads and replies, event enrolment ("events" {serial_id, tid, status}, "enrolments")
 * and the picture-code steps of the old e-mail registration / find-password flows (user/GetUeId,
 * GetValidCode, getUserByMobile; Account hands user/sendMobileCode with a ueid to sendByPictureCode).
 */
public final class ForumPosts {
    static final int PAGE = 10;
    /** Picture code of each ueid handed out by user/GetUeId. */
    public static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
    private static final String HOST = "http://api.forum.example/index.php?r=";

    static void register() {
        route("forum/GetDiyBlock", r -> {
            JSONArray fix = new JSONArray();
            for (JSONObject f : Store.table("boards")) {
                if (f.optInt("fup") != 0 && fix.length() < 7) {
                    fix.put(json("fid", f.getString("fid"), "name", f.getString("name"), "icon", f.optString("icon")));
                }
            }
            JSONArray pics = new JSONArray();
            for (JSONObject b : Store.table("banners")) {
                pics.put(json("tid", b.getString("tid"), "pic", HOST + "forum/banner&tid=" + b.getString("tid")));
            }
            List<JSONObject> threads = new ArrayList<>(Store.table("threads"));
            JSONArray blocks = new JSONArray()
                    .put(block("最新帖子", threads, Comparator.comparingInt(t -> -t.optInt("tid"))))
                    .put(block("热门帖子", threads, Comparator.comparingInt(t -> -t.optInt("views"))))
                    .put(block("回复最多", threads, Comparator.comparingInt(t -> -t.optInt("replies"))));
            return ok(json("fix_forums", fix, "picLoop", json("items", pics), "otherBlock", blocks));
        });
        route("forum/banner", r -> png(new boolean[0][0], 0x3CA860 + Math.abs(r.p("tid").hashCode() % 64)));
        route("forum/ForumDisplay", r -> {
            JSONObject f = Store.find("boards", "fid", r.p("fid"));
            if (f == null || f.optInt("fup") == 0) {
                return res(0, "版块不存在");
            }
            List<JSONObject> list = select("threads", t -> t.optInt("fid") == f.optInt("fid"));
            list.sort(Comparator.comparingInt((JSONObject t) -> -t.optInt("displayorder")).thenComparingInt(t -> -t.optInt("tid")));
            int page = Math.max(1, Groups.num(r.p("page"), 1));
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            JSONArray threads = new JSONArray();
            for (JSONObject t : slice(list, page)) {
                threads.put(StubServer.pick(t, "fid", "tid", "subject", "author", "displayorder", "views", "replies",
                        "attachment", "lastpost", "highlight", "rate").put("istoday", t.optString("lastpost").startsWith(today) ? "1" : "0"));
            }
            return ok(json("threads", threads, "page_info", json("page", page, "total_page", pages(list.size()))));
        });
        route("forum/viewThread", ForumPosts::viewThread);
        route("forum/AddFavorite", auth((r, u) -> {
            JSONObject t = Store.find("threads", "tid", r.p("id"));
            if (t == null) {
                return res(0, "帖子不存在或已删除");
            }
            if (favorite(u, t) != null) {
                return res(0, "您已收藏过该帖");
            }
            Store.table("favorites").add(json("uid", u.getInt("uid"), "tid", t.getInt("tid"), "dateline", now()));
            return res(1, "收藏成功");
        }));
        route("forum/DelFavorite", auth((r, u) -> {
            JSONObject t = Store.find("threads", "tid", r.p("id"));
            JSONObject fav = t == null ? null : favorite(u, t);
            return fav != null && Store.table("favorites").remove(fav) ? res(1, "已取消收藏") : res(0, "您未收藏该帖");
        }));
        route("forum/GetFavoriteList", auth((r, u) -> {
            List<JSONObject> favs = select("favorites", f -> f.optInt("uid") == u.optInt("uid"));
            favs.sort(Comparator.comparing((JSONObject f) -> f.optString("dateline")).reversed());
            int size = Math.max(1, Groups.num(r.p("page_size"), 20));
            int page = Math.max(1, Groups.num(r.p("page"), 1));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(favs.size(), page * size); i++) {
                JSONObject t = Store.find("threads", "tid", favs.get(i).optString("tid"));
                if (t != null) {
                    list.put(StubServer.pick(t, "tid", "subject", "author").put("dateline", favs.get(i).optString("dateline")));
                }
            }
            return ok(json("list", list));
        }));
        route(UtilString.JUBAO_TIEZZI, auth((r, u) -> {
            if (r.p("message").trim().isEmpty()) {
                return res(0, "请输入举报内容");
            }
            if (Store.find("threads", "tid", r.p("tid")) == null) {
                return res(0, "帖子不存在或已删除");
            }
            Store.insert("reports", "id", json("uid", u.getInt("uid"), "tid", r.p("tid"), "pid", r.p("pid"),
                    "fid", r.p("fid"), "message", r.p("message").trim()));
            return res(1, "举报成功");
        }));
        route(UtilString.DEL_POST, auth((r, u) -> {
            JSONObject p = Store.find("posts", "pid", r.p("pid"));
            if (p == null || p.optInt("authorid") != u.getInt("uid")) {
                return res(0, p == null ? "帖子不存在或已删除" : "只能删除自己的帖子");
            }
            Store.table("posts").remove(p);
            JSONObject t = Store.find("threads", "tid", p.optString("tid"));
            if (t != null) {
                t.put("replies", Math.max(0, t.optInt("replies") - 1));
            }
            return res(1, "删除成功");
        }));
        route(UtilString.DEL_POST_THREAD, auth((r, u) -> {
            JSONObject t = own(r.p("tid"), u);
            if (t == null) {
                return res(0, "只能删除自己的帖子");
            }
            Store.table("threads").remove(t);
            Store.table("posts").removeIf(p -> p.optInt("tid") == t.optInt("tid"));
            Store.table("favorites").removeIf(f -> f.optInt("tid") == t.optInt("tid"));
            return res(1, "删除成功");
        }));
        route(UtilString.GET_MY_THREAD, auth((r, u) -> {
            JSONObject t = own(r.p("tid"), u);
            if (t == null) {
                return res(0, "只能编辑自己的帖子");
            }
            JSONObject f = Store.find("boards", "fid", t.optString("fid"));
            return ok(json("fid", t.optString("fid"), "forum_name", f == null ? "" : f.optString("name"),
                    "subject", t.optString("subject"), "message", render(t.optString("message"))));
        }));
        route(UtilString.POST_EDIT_SAVE, auth((r, u) -> {
            boolean first = r.p("pid").startsWith("t");
            JSONObject row = first ? own(r.p("pid").substring(1), u) : Store.find("posts", "pid", r.p("pid"));
            if (row == null || row.optInt("authorid") != u.getInt("uid")) {
                return res(0, "只能编辑自己的帖子");
            }
            if (r.p("message").trim().isEmpty() || first && r.p("subject").trim().isEmpty()) {
                return res(0, r.p("message").trim().isEmpty() ? "内容不能为空" : "标题不能为空");
            }
            row.put("message", r.p("message") + Forum.images(r.p("aid"), u));
            if (first) {
                row.put("subject", r.p("subject").trim());
            }
            return res(1, "修改成功");
        }));
        route("userInfo/MyTheads", auth((r, u) -> threadsOf(u.getInt("uid"), r)));
        route("userInfo/postThreads", auth((r, u) -> threadsOf(Groups.num(r.p("uid"), 0), r)));
        route("userInfo/MyPostReply", auth((r, u) -> repliesOf(u.getInt("uid"), r)));
        route("userInfo/postReply", auth((r, u) -> repliesOf(Groups.num(r.p("uid"), 0), r)));
        route(StringUtil.ENROLL_STATE, auth2(r -> {
            JSONObject e = Store.find("events", "tid", r.p("tid"));
            return json("code", e != null && "open".equals(e.optString("status"))
                    && enrolment(r.p("uid"), e.optString("serial_id")) == null ? StringUtil.ENROLL_YES_STATE : StringUtil.ENROLL_NO_STATE);
        }));
        route(StringUtil.CHECK_ENROLL_STATE, r -> {
            JSONObject e = Store.find("events", "serial_id", r.p("serial_id"));
            if (e == null || !"open".equals(e.optString("status"))) {
                return json("code", StringUtil.ENROLL_OUT_STATE, "msg", "该活动已结束");
            }
            return enrolment(r.p("uid"), r.p("serial_id")) != null ? json("code", StringUtil.ENROLL_NO_STATE, "msg", "您已报名该活动")
                    : json("code", StringUtil.ENROLL_YES_STATE, "msg", "可以报名");
        });
        route(StringUtil.ENROLL_ADD, r -> {
            JSONObject e = Store.find("events", "serial_id", r.p("serial_id"));
            if (!md5(r.p("serial_id") + "<BBS_SIGN_SALT>" + r.p("time")).equals(r.p("key"))) {
                return json("code", StringUtil.ENROLL_NO_STATE, "msg", "签名错误");
            }
            if (e == null || !"open".equals(e.optString("status"))) {
                return json("code", StringUtil.ENROLL_OUT_STATE, "msg", "该活动已失效");
            }
            if (r.p("name").isEmpty() || r.p("company").isEmpty() || r.p("phone").isEmpty()) {
                return json("code", StringUtil.ENROLL_NO_STATE, "msg", "请填写公司名称、参会人姓名和电话");
            }
            if (enrolment(r.p("uid"), r.p("serial_id")) != null) {
                return json("code", StringUtil.ENROLL_NO_STATE, "msg", "您已报名该活动");
            }
            Store.insert("enrolments", "id", json("uid", r.p("uid"), "serial_id", r.p("serial_id"), "name", r.p("name"),
                    "company", r.p("company"), "phone", r.p("phone"), "source", r.p("source")));
            return json("code", StringUtil.ENROLL_YES_STATE, "msg", "报名成功");
        });
        route(StringUtil.ENROLL_ADD_REATION, r -> {
            JSONObject e = Store.find("events", "serial_id", r.p("serial_id"));
            if (!md5(r.p("serial_id") + "<BBS_SIGN_SALT>" + r.p("time")).equals(r.p("key"))) {
                return json("code", StringUtil.ENROLL_NO_STATE, "msg", "签名错误");
            }
            if (e == null || !"open".equals(e.optString("status"))) {
                return json("code", StringUtil.ENROLL_OUT_STATE, "msg", "该活动已结束");
            }
            return json("code", StringUtil.ENROLL_YES_STATE, "url", "https://meeting.forum.example/fair/" + r.p("serial_id")
                    + "?uid=" + r.p("uid") + "&key=" + r.p("key"));
        });
        route(StringUtil.ENROLL_GETALIECER, r -> {
            if (!md5(r.p("time") + "<CRM_SIGN_SALT>").equals(r.p("code"))) {
                return json("status", 0, "msg", "签名错误");
            }
            JSONObject u = Store.find("users", "uid", r.p("uc_uid"));
            return json("status", u == null ? 0 : 1, "ec_domain", u == null ? "" : u.optString("domain"));
        });
        route("user/GetUeId", r -> {
            String ueid = Store.hex(8);
            CAPTCHAS.put(ueid, String.valueOf(1000 + Store.RANDOM.nextInt(9000)));
            return ueid;
        });
        route("user/GetValidCode", r -> CAPTCHAS.containsKey(r.p("ueid")) ? png(digits(CAPTCHAS.get(r.p("ueid"))), 0x333333) : null);
        route("user/getUserByMobile", r -> {
            JSONObject u = Store.find("users", "mobile", r.p("mobile"));
            return u == null ? res(0, "该手机号未注册") : ok(StubServer.pick(u, "username", "email"));
        });
    }

    /** user/sendMobileCode of the old flows (Account hands over requests with a ueid): the picture code must match. */
    static Object sendByPictureCode(StubServer.Req r) {
        String captcha = CAPTCHAS.get(r.p("ueid"));
        if (captcha == null || !captcha.equalsIgnoreCase(r.p("code").trim())) {
            return res(0, "图片验证码错误");
        }
        if (!r.p("mobile").matches("1\\d{10}")) {
            return res(0, "手机号格式不正确");
        }
        String code = String.valueOf(100000 + Store.RANDOM.nextInt(900000));
        Store.CODES.put(r.p("mobile"), code);
        Store.OUTBOX.add("sms " + r.p("mobile") + ": 您的验证码是" + code);
        return res(1, "短信已发送");
    }

    private static Object viewThread(StubServer.Req r) throws Exception {
        JSONObject t = Store.find("threads", "tid", r.p("tid"));
        if (t == null) {
            return res(0, "帖子不存在或已删除");
        }
        JSONObject u = Store.user(r);
        List<JSONObject> floors = new ArrayList<>();
        floors.add(new JSONObject(t.toString()).put("pid", "t" + t.get("tid")));
        floors.addAll(select("posts", p -> p.optInt("tid") == t.optInt("tid")));
        int position = Groups.num(r.p("position"), 0);
        int page = position > 0 ? (Math.min(position, floors.size()) - 1) / PAGE + 1 : Math.max(1, Groups.num(r.p("page"), 1));
        if (page == 1 && position == 0) {
            t.put("views", t.optInt("views") + 1);
        }
        JSONArray posts = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(floors.size(), page * PAGE); i++) {
            JSONObject p = floors.get(i);
            posts.put(StubServer.pick(p, "pid", "author", "authorid", "dateline").put("tid", t.optString("tid"))
                    .put("fid", t.optString("fid")).put("message", render(p.optString("message")))
                    .put("position", String.valueOf(i + 1)).put("check_state", p.optString("check_state", "30"))
                    .put("member_icon", "http://uc.forum.example/uc/avatar.php?uid=" + p.opt("authorid")));
        }
        JSONObject f = Store.find("boards", "fid", t.optString("fid"));
        boolean closed = t.optInt("closed") == 1 || f != null && f.optInt("closed") == 1;
        return ok(json("stop_reply", closed ? "1" : "0", "stop_reply_reason", closed ? "该帖已关闭，暂不支持回复" : "",
                "gcid", t.optString("gcid"), "forum", json("fid", t.optString("fid"), "name", f == null ? "" : f.optString("name")),
                "page_info", json("page", page, "total_page", pages(floors.size()), "max_position", floors.size()),
                "posts", posts, "thread", json("tid", t.optString("tid"), "subject", t.optString("subject"),
                        "views", String.valueOf(t.optInt("views")), "replies", String.valueOf(t.optInt("replies")),
                        "favorite", u != null && favorite(u, t) != null ? "1" : "0",
                        "check_state", t.optString("check_state", "30"), "check_remark", t.optString("check_remark"))));
    }

    private static JSONObject threadsOf(int uid, StubServer.Req r) throws Exception {
        List<JSONObject> list = select("threads", t -> t.optInt("authorid") == uid);
        list.sort(Comparator.comparingInt(t -> -t.optInt("tid")));
        JSONArray out = new JSONArray();
        for (JSONObject t : slice(list, Math.max(1, Groups.num(r.p("page"), 1)))) {
            out.put(StubServer.pick(t, "tid", "subject", "views", "replies", "lastpost", "highlight", "attachment", "author")
                    .put("message", text(t.optString("message"))).put("check_state", t.optString("check_state", "30"))
                    .put("check_remark", t.optString("check_remark")));
        }
        return ok(json("list", out, "page_info", json("total_page", String.valueOf(pages(list.size())))));
    }

    private static JSONObject repliesOf(int uid, StubServer.Req r) throws Exception {
        List<JSONObject> list = select("posts", p -> p.optInt("authorid") == uid);
        list.sort(Comparator.comparingInt(p -> -p.optInt("pid")));
        JSONArray out = new JSONArray();
        for (JSONObject p : slice(list, Math.max(1, Groups.num(r.p("page"), 1)))) {
            JSONObject t = Store.find("threads", "tid", p.optString("tid"));
            if (t != null) {
                out.put(StubServer.pick(t, "tid", "subject", "views", "replies", "highlight", "attachment")
                        .put("lastpost", p.optString("dateline")).put("author", p.optString("author"))
                        .put("message", text(p.optString("message"))).put("check_state", p.optString("check_state", "30"))
                        .put("check_remark", p.optString("check_remark")));
            }
        }
        return ok(json("list", out, "page_info", json("total_page", String.valueOf(pages(list.size())))));
    }

    private static JSONObject block(String name, List<JSONObject> threads, Comparator<JSONObject> order) throws Exception {
        List<JSONObject> sorted = new ArrayList<>(threads);
        sorted.sort(order);
        JSONArray items = new JSONArray();
        for (JSONObject t : sorted.subList(0, Math.min(5, sorted.size()))) {
            items.put(json("tid", t.getString("tid"), "fid", t.getString("fid"), "subject", t.optString("subject")));
        }
        return json("block_name", name, "items", items);
    }

    /** A handler that needs the uid parameter to name a user (the enrolment calls carry no token). */
    private static StubServer.Handler auth2(StubServer.Handler h) {
        return r -> Store.find("users", "uid", r.p("uid")) == null ? json("code", StringUtil.ENROLL_NO_STATE, "msg", "用户不存在") : h.handle(r);
    }

    private static JSONObject own(String tid, JSONObject u) {
        JSONObject t = Store.find("threads", "tid", tid);
        return t != null && t.optInt("authorid") == u.optInt("uid") ? t : null;
    }

    private static JSONObject favorite(JSONObject u, JSONObject t) {
        for (JSONObject f : Store.table("favorites")) {
            if (f.optInt("uid") == u.optInt("uid") && f.optInt("tid") == t.optInt("tid")) {
                return f;
            }
        }
        return null;
    }

    private static JSONObject enrolment(String uid, String serialId) {
        for (JSONObject e : Store.table("enrolments")) {
            if (e.optString("uid").equals(uid) && e.optString("serial_id").equals(serialId)) {
                return e;
            }
        }
        return null;
    }

    private static List<JSONObject> select(String table, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : Store.table(table)) {
            if (keep.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    private static List<JSONObject> slice(List<JSONObject> list, int page) {
        return list.subList(Math.min(list.size(), (page - 1) * PAGE), Math.min(list.size(), page * PAGE));
    }

    private static int pages(int count) {
        return Math.max(1, (count + PAGE - 1) / PAGE);
    }

    /** [attach]aid[/attach] marks become the attachment's image, unless the message shows it already. */
    static String render(String message) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[attach](\\d+)\\[/attach]").matcher(message);
        StringBuffer s = new StringBuffer();
        while (m.find()) {
            String src = HOST + "forum/attachment&aid=" + m.group(1);
            m.appendReplacement(s, message.contains(src + "\"") ? "" : "<img src=\"" + src + "\"/>");
        }
        return m.appendTail(s).toString();
    }

    private static String text(String html) {
        return render(html).replaceAll("<[^>]+>", "").trim();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    /** The digits drawn as seven-segment figures (true = ink), 12 x 20 cells each. */
    private static boolean[][] digits(String code) {
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] box = {{2, 1, 9, 2}, {9, 1, 10, 10}, {9, 10, 10, 19}, {2, 18, 9, 19}, {1, 10, 2, 19}, {1, 1, 2, 10}, {2, 9, 9, 10}};
        boolean[][] ink = new boolean[20][12 * code.length()];
        for (int d = 0; d < code.length(); d++) {
            int bits = seg[code.charAt(d) - '0'];
            for (int s = 0; s < 7; s++) {
                for (int y = box[s][1]; (bits >> s & 1) == 1 && y <= box[s][3]; y++) {
                    for (int x = box[s][0]; x <= box[s][2]; x++) {
                        ink[y][d * 12 + x] = true;
                    }
                }
            }
        }
        return ink;
    }

    /** A PNG of the ink cells (scaled 3x) on white, or a plain 300 x 120 picture in rgb if there are none. */
    private static byte[] png(boolean[][] ink, int rgb) throws Exception {
        int w = ink.length == 0 ? 300 : ink[0].length * 3;
        int h = ink.length == 0 ? 120 : ink.length * 3;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, ink.length == 0 ? rgb : ink[y / 3][x / 3] ? rgb : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }
}

/*
 * Registers forum routes over the Store tables. Board lists count threads, plus one post for each
 * thread and one for each of its replies. Uploads keep their bytes in ATTACHMENTS, and a new
 * thread or reply turns only the poster's own aids into image tags. A new thread adds 2 and a
 * reply adds 1 to both extcredits. `userInfo/clock` keeps one checkin row per user, and the streak
 * grows only when the last check-in day was yesterday; otherwise it restarts at 1.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Forum area of the stand-in server: boards ("boards" {fid, fup, name, icon, todayposts}; fup 0 =
 * a board group), new threads and replies ("threads", "posts"; posting earns extcredits), image
 * uploads (answered with the attachment id, served again by forum/attachment), the home-page notice
 * ("homepage"), the lottery switch ("lottery") and the daily check-in page (userInfo/clock,
 * "checkins" {uid, day, days}).
 */
final class Forum {
    /** Uploaded images by attachment id (numbered from 1001). */
    static final Map<String, byte[]> ATTACHMENTS = new ConcurrentHashMap<>();

    static void register() {
        route("forum/forumGroups", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject g : Store.table("boards")) {
                if (g.optInt("fup") == 0) {
                    JSONArray forums = new JSONArray();
                    for (JSONObject f : Store.table("boards")) {
                        if (f.optInt("fup") == g.getInt("fid")) {
                            forums.put(board(f));
                        }
                    }
                    data.put(json("fid", g.getString("fid"), "name", g.getString("name"), "icon", g.optString("icon"),
                            "forums", forums));
                }
            }
            return ok(data);
        });
        route("forum/forumConfig", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject f : Store.table("boards")) {
                if (f.optInt("fup") != 0) {
                    data.put(pick(f, "fid", "name", "icon"));
                }
            }
            return ok(data);
        });
        route("forum/HomePageConfig", r -> ok(Store.table("homepage").isEmpty() ? json("visible", "0")
                : pick(Store.table("homepage").get(0), "visible", "title", "content")));
        route("forum/lottery", r -> ok(Store.table("lottery").isEmpty() ? json("app_lottery_status", "close")
                : pick(Store.table("lottery").get(0), "app_lottery_status", "lottery_status")));
        route("forum/uploadImg", auth((r, u) -> {
            byte[] file = r.files.get("file");
            if (file == null || file.length == 0) {
                return res(0, "请选择图片");
            }
            JSONObject a = Store.insert("attachments", "n", json("uid", u.getInt("uid")));
            a.put("aid", String.valueOf(a.getInt("n") + 1000));
            ATTACHMENTS.put(a.getString("aid"), file);
            return a.getString("aid");
        }));
        route("forum/attachment", r -> ATTACHMENTS.get(r.p("aid")));
        route("forum/newthread", auth((r, u) -> {
            JSONObject f = Store.find("boards", "fid", r.p("fid"));
            if (f == null || f.optInt("fup") == 0) {
                return res(0, "请选择版块");
            }
            if (r.p("subject").trim().isEmpty() || r.p("message").trim().isEmpty()) {
                return res(0, r.p("subject").trim().isEmpty() ? "标题不能为空" : "内容不能为空");
            }
            String time = now();
            JSONObject t = Store.insert("threads", "tid", json("fid", f.getInt("fid"), "authorid", u.getInt("uid"),
                    "author", u.getString("username"), "subject", r.p("subject").trim(),
                    "message", r.p("message") + images(r.p("aid"), u), "views", 0, "replies", 0, "dateline", time,
                    "lastpost", time, "displayorder", 0, "attachment", r.p("aid").replace(",", "").isEmpty() ? 0 : 1,
                    "highlight", 0, "rate", 0));
            f.put("todayposts", f.optInt("todayposts") + 1);
            JSONObject data = credit(u, 2).put("tid", t.get("tid")).put("check_state", "30");
            if (!f.optString("gcid").isEmpty()) {
                data.put("addgroup", 1).put("gcid", f.optString("gcid"));
            }
            return ok(data).put("msg", "发帖成功");
        }));
        route("forum/postReply", auth((r, u) -> {
            JSONObject t = Store.find("threads", "tid", r.p("tid"));
            if (t == null) {
                return res(0, "帖子不存在或已删除");
            }
            if (r.p("message").trim().isEmpty()) {
                return res(0, "回复内容不能为空");
            }
            String time = now();
            JSONObject p = Store.insert("posts", "pid", json("tid", t.getInt("tid"), "authorid", u.getInt("uid"),
                    "author", u.getString("username"), "message", r.p("message") + images(r.p("aid"), u),
                    "repquote", r.p("repquote"), "dateline", time));
            t.put("replies", t.optInt("replies") + 1).put("lastpost", time);
            return ok(credit(u, 1).put("pid", p.get("pid")).put("check_state", "30").put("addgroup", 0).put("gcid", ""))
                    .put("msg", "成功");
        }));
        route("userInfo/clock", r -> {
            JSONObject u = Store.user(r);
            if (u == null) {
                return page("请先登录后再签到");
            }
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            JSONObject c = Store.find("checkins", "uid", u.getString("uid"));
            if (c != null && today.equals(c.optString("day"))) {
                return page("今天已签到，已连续签到" + c.getInt("days") + "天");
            }
            String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(new Date(System.currentTimeMillis() - 86400000L));
            int days = c != null && yesterday.equals(c.optString("day")) ? c.getInt("days") + 1 : 1;
            if (c == null) {
                c = json("uid", u.getInt("uid"));
                Store.table("checkins").add(c);
            }
            c.put("day", today).put("days", days);
            u.put("coins", u.optInt("coins") + 1).put("extcredits2", u.optInt("extcredits2") + 1);
            return page("签到成功，金币+1，已连续签到" + days + "天");
        });
    }

    private static JSONObject board(JSONObject f) throws Exception {
        int threads = 0;
        int posts = 0;
        for (JSONObject t : Store.table("threads")) {
            if (t.optInt("fid") == f.optInt("fid")) {
                threads++;
                posts += 1 + t.optInt("replies");
            }
        }
        return pick(f, "fid", "name", "icon", "todayposts", "description").put("threads", String.valueOf(threads))
                .put("posts", String.valueOf(posts));
    }

    /** The author's uploaded attachments among the comma-separated aids, as image tags. */
    static String images(String aids, JSONObject u) {
        StringBuilder s = new StringBuilder();
        for (String aid : aids.split(",")) {
            JSONObject a = Store.find("attachments", "aid", aid.trim());
            if (a != null && a.optInt("uid") == u.optInt("uid")) {
                s.append("<br/><img src=\"http://api.forum.example/index.php?r=forum/attachment&aid=").append(aid.trim())
                        .append("\"/>");
            }
        }
        return s.toString();
    }

    /** Adds points to u's extcredits1 (prestige) and extcredits2 (coins); the reply's data. */
    private static JSONObject credit(JSONObject u, int points) throws Exception {
        u.put("extcredits1", u.optInt("extcredits1") + points).put("extcredits2", u.optInt("extcredits2") + points);
        return json("extcredits1", String.valueOf(points), "extcredits2", String.valueOf(points));
    }

    private static String page(String text) {
        return "<html><head><meta charset=\"utf-8\"><title>每日签到</title></head><body><h3>" + text + "</h3></body></html>";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }
}

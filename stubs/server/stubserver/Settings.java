package stubserver;

import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.pick;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Main screen and "me" tab area of the stand-in server: the app version check and the package
 * download ("app_versions" {version, download_url, update_content, mustupdate}), the user-centre
 * member info, the enquiry-centre point balance (Profile's "payaccounts"), forum coins, the
 * server-side push switches (on the user row: bbs_msg_set, inquiry_msg_set, score_msg_set, default
 * on) and the replies other users wrote in the user's threads.
 */
final class Settings {
    /** user-centre src_type and the title shown for it, by users.wz (0 plain member). */
    private static final String[][] MEMBER = {{"common_member", "普通会员"}, {"yxt", "宜选通"}, {"wz", "旺站"},
            {"jpsj", "金牌供应商"}};
    private static final String[] PUSH_SETS = {"bbs_msg_set", "inquiry_msg_set", "score_msg_set"};

    private Settings() {
    }

    static void register() {
        route("user/ChecklatestVersion", r -> {
            JSONObject latest = null;
            for (JSONObject v : Store.table("app_versions")) {
                latest = latest == null || compare(v.getString("version"), latest.getString("version")) > 0 ? v : latest;
            }
            if (latest == null) {
                return res(0, "暂无版本信息");
            }
            boolean isLatest = compare(r.p("check_version"), latest.getString("version")) >= 0;
            return ok(pick(latest, "download_url", "update_content", "mustupdate")
                    .put("latest_version", latest.getString("version")).put("is_latest_version", isLatest ? "yes" : "no"));
        });
        for (JSONObject v : Store.table("app_versions")) {
            route(v.optString("download_url"), r -> download(r.path));
        }
        route(UtilString.GET_USER_INFO_UC, r -> {
            JSONObject u = Store.find("users", "uid", r.p("uid"));
            if (u == null) {
                return json("code", 1, "msg", "用户不存在");
            }
            String[] member = MEMBER[Math.max(0, Math.min(u.optInt("wz"), MEMBER.length - 1))];
            return json("code", 0, "data", json("uid", u.get("uid"), "username", u.getString("username"),
                    "points", leftpoints(u), "goldcoin", String.valueOf(u.optInt("coins")), "src_type", member[0],
                    "show", member[1], "is_hgj", false, "free_business_num", u.optInt("free_business_num")));
        });
        route("app/companypoints", Enquiry.token((r, u) -> Enquiry.ok0(json("leftpoints", leftpoints(u)))));
        route("userInfo/GetUserCoins", auth((r, u) -> ok(json("coins", u.optInt("coins")))));
        route(UtilString.GET_NOTIFY_STATUS, auth((r, u) -> {
            JSONObject sets = new JSONObject();
            for (String key : PUSH_SETS) {
                sets.put(key, u.optInt(key, 1));
            }
            return ok(sets);
        }));
        route(UtilString.SET_NOTIFY_STATUS, auth((r, u) -> {
            int type = r.p("push_type").matches("[123]") ? Integer.parseInt(r.p("push_type")) : 0;
            if (type == 0 || !r.p("open").matches("[01]")) {
                return res(0, "参数错误");
            }
            u.put(PUSH_SETS[type - 1], Integer.parseInt(r.p("open")));
            return res(1, "设置成功");
        }));
        route("userInfo/ReplyPrompt", auth((r, u) -> {
            JSONArray list = new JSONArray();
            for (JSONObject p : replies(u)) {
                JSONObject t = Store.find("threads", "tid", p.optString("tid"));
                list.put(pick(p, "pid", "tid", "author", "authorid", "message", "dateline")
                        .put("subject", t.optString("subject")).put("page", "1"));
            }
            return ok(json("list", list));
        }));
    }

    /**
     * The package at a version row's download path: no newer build exists here, so it is this build's
     * own linked package (Robolectric's resource apk, package com.obtania.forummaoyt); null if no row.
     */
    private static Object download(String path) throws Exception {
        for (JSONObject v : Store.table("app_versions")) {
            if (URI.create(v.getString("download_url")).getPath().equals(path)) {
                Properties config = new Properties();
                try (InputStream in = Settings.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
                    config.load(in);
                }
                return Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk")));
            }
        }
        return null;
    }

    /** Posts of other users in u's threads, newest first. */
    static List<JSONObject> replies(JSONObject u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : Store.table("posts")) {
            JSONObject t = Store.find("threads", "tid", p.optString("tid"));
            if (t != null && t.optString("authorid").equals(u.getString("uid"))
                    && !p.optString("authorid").equals(u.getString("uid"))) {
                out.add(p);
            }
        }
        out.sort((a, b) -> b.optInt("pid") - a.optInt("pid"));
        return out;
    }

    private static String leftpoints(JSONObject u) throws Exception {
        JSONObject a = Store.find("payaccounts", "uid", u.getString("uid"));
        return String.format(java.util.Locale.US, "%.2f", a == null ? 0 : a.optDouble("leftpoints"));
    }

    /** Dotted version numbers compared part by part; text that is no version counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = part(x, i) - part(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
    }
}

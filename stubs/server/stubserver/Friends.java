package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Friends area of the stand-in server. Tables: "friends" {uid, fuid, gid, note} (one row per side),
 * "friendgroups" {gid, uid, gname} (gid 0 "我的好友" belongs to everyone), "friendrequests"
 * {id, uid, touid, note, gid, status 0 pending / 1 accepted / 2 refused}. A user's "verify" (default
 * 1) says whether adding him needs his consent.
 */
final class Friends {

    static void register() {
        route("userProfile/GetFriendVerify", auth((r, u) -> res(1, "ok").put("verify", u.optInt("verify", 1))));
        route("userProfile/SetFriendVerify", auth((r, u) -> {
            if (!r.p("verify").matches("[01]")) {
                return res(0, "参数错误");
            }
            u.put("verify", Integer.parseInt(r.p("verify")));
            return res(1, "设置成功");
        }));
        route("userProfile/GetFriendgroups", auth((r, u) -> ok(groups(u))));
        route("userProfile/AddFriends", auth(Friends::add));
        route("userProfile/dealaddfriends", auth((r, u) -> {
            JSONObject req = pending(r.p("touid"), u.getString("uid"));
            if (req == null) {
                return res(0, "好友请求不存在或已处理");
            }
            if (!"1".equals(r.p("type"))) {
                req.put("status", 2);
                return res(1, "已拒绝");
            }
            if (!groupOk(u, r.p("gid"))) {
                return res(0, "分组不存在");
            }
            req.put("status", 1);
            befriend(u.getInt("uid"), req.getInt("uid"), num(r.p("gid")), "");
            befriend(req.getInt("uid"), u.getInt("uid"), req.optInt("gid"), "");
            return res(1, "已添加为好友");
        }));
        route("userProfile/setFriendGroup", auth((r, u) -> {
            JSONObject f = friend(u.getInt("uid"), num(r.p("fuid")));
            if (f == null) {
                return res(0, "对方不是您的好友");
            }
            if (!groupOk(u, r.p("gid"))) {
                return res(0, "分组不存在");
            }
            f.put("gid", num(r.p("gid")));
            if (r.params.containsKey("note")) {
                f.put("note", r.p("note"));
            }
            return res(1, "修改成功");
        }));
        route("userProfile/FriendList", auth((r, u) -> {
            JSONObject gc = Store.find("groupchats", "gcid", r.p("filtergcid"));
            JSONArray groups = new JSONArray();
            JSONArray all = groups(u);
            for (int i = 0; i < all.length(); i++) {
                JSONObject g = all.getJSONObject(i);
                JSONArray members = new JSONArray();
                for (JSONObject f : Store.table("friends")) {
                    JSONObject fu = Store.find("users", "uid", f.optString("fuid"));
                    if (f.optInt("uid") == u.getInt("uid") && f.optInt("gid") == g.getInt("gid") && fu != null
                            && (gc == null || !Groups.has(gc, "members", fu.getInt("uid")))) {
                        members.put(json("fuid", fu.get("uid"), "username", fu.getString("username"),
                                "fusername", fu.getString("username"), "member_icon", Groups.icon(fu),
                                "sightml", fu.optString("sightml"), "present", "0", "note", f.optString("note")));
                    }
                }
                groups.put(g.put("onlines", 0).put("total", members.length()).put("members", members));
            }
            return ok(json("friendlist", groups));
        }));
    }

    private static Object add(StubServer.Req r, JSONObject u) throws Exception {
        JSONObject to = Store.find("users", "uid", r.p("touid"));
        int me = u.getInt("uid");
        if (to == null) {
            return res(0, "用户不存在");
        }
        if (to.getInt("uid") == me) {
            return res(0, "不能添加自己为好友");
        }
        if (friend(me, to.getInt("uid")) != null) {
            return res(0, "对方已经是您的好友");
        }
        if (!groupOk(u, r.p("gid"))) {
            return res(0, "分组不存在");
        }
        JSONObject theirs = pending(to.getString("uid"), u.getString("uid"));
        if (to.optInt("verify", 1) == 0 || theirs != null) {
            if (theirs != null) {
                theirs.put("status", 1);
            }
            befriend(me, to.getInt("uid"), num(r.p("gid")), "");
            befriend(to.getInt("uid"), me, theirs == null ? 0 : theirs.optInt("gid"), "");
            return res(1, "添加好友成功");
        }
        JSONObject mine = pending(u.getString("uid"), to.getString("uid"));
        if (mine == null) {
            mine = Store.insert("friendrequests", "id", json("uid", me, "touid", to.getInt("uid"), "status", 0));
        }
        mine.put("note", r.p("note")).put("gid", num(r.p("gid"))).put("dateline", System.currentTimeMillis() / 1000);
        return res(1, "好友请求已发送，等待对方验证");
    }

    /** u's friend groups, the default group 0 first. */
    private static JSONArray groups(JSONObject u) throws Exception {
        JSONArray data = new JSONArray().put(json("gid", 0, "gname", "我的好友"));
        for (JSONObject g : Store.table("friendgroups")) {
            if (g.optInt("uid") == u.getInt("uid")) {
                data.put(json("gid", g.getInt("gid"), "gname", g.getString("gname")));
            }
        }
        return data;
    }

    /** The pending request from uid to touid, or null. */
    static JSONObject pending(String uid, String touid) {
        for (JSONObject q : Store.table("friendrequests")) {
            if (q.optString("uid").equals(uid) && q.optString("touid").equals(touid) && q.optInt("status") == 0) {
                return q;
            }
        }
        return null;
    }

    /** uid's row for friend fuid, or null. */
    static JSONObject friend(int uid, int fuid) {
        for (JSONObject f : Store.table("friends")) {
            if (f.optInt("uid") == uid && f.optInt("fuid") == fuid) {
                return f;
            }
        }
        return null;
    }

    private static void befriend(int uid, int fuid, int gid, String note) throws Exception {
        if (friend(uid, fuid) == null) {
            Store.table("friends").add(json("uid", uid, "fuid", fuid, "gid", gid, "note", note));
        }
    }

    /** gid is "" / 0 (the default group) or one of u's own groups. */
    private static boolean groupOk(JSONObject u, String gid) {
        if (num(gid) == 0) {
            return gid.isEmpty() || gid.equals("0");
        }
        JSONObject g = Store.find("friendgroups", "gid", gid);
        return g != null && g.optInt("uid") == u.optInt("uid");
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

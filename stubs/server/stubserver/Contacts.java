/*
 * register binds each path to a handler through route; most handlers are wrapped in auth, which
 * hands them the request r and the caller's user row u, and each answers with res for a code and
 * message or with ok around its data. Group handlers look up the row in Store by gcid, edit its
 * members or admins arrays through list, and then report the change to ImServer.groupChanged, with
 * 1 for uids added and 2 for uids removed or for a disband. Member lists go through members, which
 * turns uids into user rows, drops unknown uids, filteruid and anyone in the filter group, and
 * sorts by username or level. page then cuts them into pages of 20, and users shapes each row with
 * its level. For a relation, the checks run in a fixed order: a friend row gives 2, then
 * Friends.pending with the two uids one way gives 1 and the other way gives 3, then a refused last
 * request gives 4, and otherwise the answer is 0.
 */
package stubserver;

import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.im.ImServer;

import static stubserver.Groups.has;
import static stubserver.Groups.icon;
import static stubserver.Groups.level;
import static stubserver.Groups.list;
import static stubserver.Groups.num;
import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Contacts area of the stand-in server (chat, group and friend screens): group chat detail,
 * members (paged, sorted, searched), create, invite, quit and disband (each membership change is
 * told to the IM server, which notifies the members); the relation with a user, friend requests
 * received, recommended and searched members and friends, member icons.
 * Tables as Groups and Friends describe them; a group chat also keeps privacy and createtime.
 */
final class Contacts {
    private static final int PAGE = 20;

    static void register() {
        route(UtilString.GET_QUNZU_DETAILS, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            if (g == null) {
                return res(0, "群组不存在");
            }
            JSONObject info = json("gcid", g.optString("gcid"), "name", g.optString("name"), "icon", g.optString("icon"),
                    "createtime", g.optString("createtime"), "membernum", list(g, "members").length());
            JSONObject out = ok(json("info", info, "userlist", users(g, members(g, "level", 0, null))));
            int me = u.getInt("uid");
            return has(g, "members", me) ? out.put("current", json("level", String.valueOf(level(g, me)))) : out;
        }));
        route(UtilString.GET_GROUP_USERS, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            if (g == null) {
                return res(0, "群组不存在");
            }
            JSONObject filter = Store.find("groupchats", "gcid", r.p("filtergcid"));
            List<JSONObject> all = members(g, r.p("sort"), num(r.p("filteruid"), 0), filter);
            return page(g, all, num(r.p("page"), 1));
        }));
        route(UtilString.SEARCH_GROUP_USER, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            String key = r.p("keyword").trim().toLowerCase();
            if (g == null || key.isEmpty()) {
                return res(0, g == null ? "群组不存在" : "请输入搜索内容");
            }
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject m : members(g, "level", 0, null)) {
                if (m.optString("username").toLowerCase().contains(key) || m.optString("realname").contains(key)) {
                    hits.add(m);
                }
            }
            return page(g, hits, num(r.p("page"), 1));
        }));
        route(UtilString.CREATE_QUNZU, auth((r, u) -> {
            String name = r.p("name").trim();
            if (name.isEmpty() || name.length() > 20) {
                return res(0, "群名称应为1~20个字");
            }
            JSONArray members = new JSONArray().put(u.getInt("uid"));
            for (int uid : uids(r.p("uids"))) {
                if (!has(json("m", members), "m", uid)) {
                    members.put(uid);
                }
            }
            if (members.length() < 2) {
                return res(0, "群成员不能为空");
            }
            JSONObject g = Store.insert("groupchats", "gcid", json("name", name, "icon", "", "owner", u.getInt("uid"),
                    "members", members, "admins", new JSONArray(), "black", new JSONArray(),
                    "privacy", r.p("privacy"), "createtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
                            .format(new java.util.Date())));
            ImServer.groupChanged(g.getInt("gcid"), 1, ints(members));
            return ok(json("gcid", g.getInt("gcid"), "name", name, "icon", ""));
        }));
        route(UtilString.IBNVATE_GROUP_USER, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            if (g == null || !has(g, "members", u.getInt("uid"))) {
                return res(0, g == null ? "群组不存在" : "您不在该群中");
            }
            List<Integer> added = new ArrayList<>();
            for (int uid : uids(r.p("uids"))) {
                if (!has(g, "members", uid) && !has(g, "black", uid) && !added.contains(uid)) {
                    added.add(uid);
                    list(g, "members").put(uid);
                }
            }
            if (added.isEmpty()) {
                return res(0, "所选用户已在群中");
            }
            ImServer.groupChanged(g.getInt("gcid"), 1, added);
            return res(1, "邀请成功");
        }));
        route(UtilString.QUIT_QUNZU, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            int me = u.getInt("uid");
            if (g == null || !has(g, "members", me)) {
                return res(0, "您不在该群中");
            }
            if (level(g, me) == 1) {
                return res(0, "群主不能退出群聊，请解散群聊");
            }
            for (String key : new String[]{"members", "admins"}) {
                remove(list(g, key), me);
            }
            ImServer.groupChanged(g.getInt("gcid"), 2, java.util.Collections.singletonList(me));
            return res(1, "退出成功");
        }));
        route(UtilString.DISBAND_QUNZU, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            if (g == null || level(g, u.getInt("uid")) != 1) {
                return res(0, g == null ? "群组不存在" : "只有群主可以解散群聊");
            }
            ImServer.groupChanged(g.getInt("gcid"), 2, ints(list(g, "members")));
            Store.table("groupchats").remove(g);
            return res(1, "解散成功");
        }));

        route("userProfile/getrelation", auth((r, u) -> {
            int me = u.getInt("uid");
            JSONObject to = Store.find("users", "uid", r.p("touid"));
            if (to == null || to.getInt("uid") == me) {
                return res(0, to == null ? "用户不存在" : "这是您自己");
            }
            String them = to.getString("uid");
            int relation = Friends.friend(me, to.getInt("uid")) != null ? 2
                    : Friends.pending(them, u.getString("uid")) != null ? 1
                    : Friends.pending(u.getString("uid"), them) != null ? 3 : refused(me, to.getInt("uid")) ? 4 : 0;
            return res(1, "ok").put("relation", relation);
        }));
        route("userProfile/getrfriendsnum", auth((r, u) -> res(1, "ok").put("total", requests(u, true).size())));
        route("userProfile/FriendVerifyList", auth((r, u) -> {
            JSONArray data = new JSONArray();
            for (JSONObject q : requests(u, false)) {
                JSONObject from = Store.find("users", "uid", q.optString("uid"));
                data.put(json("fuid", q.optString("uid"), "note", q.optString("note"), "status", q.optString("status"),
                        "username", from == null ? "" : from.optString("username"), "member_icon", from == null ? "" : icon(from)));
            }
            return ok(data);
        }));
        route("userProfile/FriendRecommand", auth((r, u) -> {
            JSONArray list = new JSONArray();
            for (JSONObject o : Store.table("users")) {
                int uid = o.getInt("uid");
                if (uid != u.getInt("uid") && Friends.friend(u.getInt("uid"), uid) == null) {
                    list.put(member(o));
                }
            }
            // QueryActivity asks board.example for a plain array; the others want {list}.
            return ok(String.valueOf(r.host).startsWith("board.example") ? list : json("list", list));
        }));
        route("userProfile/SearchMembers", auth((r, u) -> {
            String key = r.p("searchkey").trim().toLowerCase();
            if (key.isEmpty()) {
                return res(0, "请输入搜索内容");
            }
            JSONArray list = new JSONArray();
            for (JSONObject o : Store.table("users")) {
                if (o.getInt("uid") != u.getInt("uid") && (o.optString("username").toLowerCase().contains(key)
                        || o.optString("realname").contains(key))) {
                    list.put(member(o));
                }
            }
            return ok(json("count", list.length(), "list", list));
        }));
        route("userProfile/SearchFriends", auth((r, u) -> {
            String key = r.p("searchkey").trim().toLowerCase();
            if (key.isEmpty()) {
                return res(0, "请输入搜索内容");
            }
            JSONArray list = new JSONArray();
            for (JSONObject f : Store.table("friends")) {
                JSONObject o = Store.find("users", "uid", f.optString("fuid"));
                if (f.optInt("uid") == u.getInt("uid") && o != null && (o.optString("username").toLowerCase().contains(key)
                        || o.optString("realname").contains(key) || f.optString("note").contains(key))) {
                    list.put(json("fuid", o.getString("uid"), "fusername", o.getString("username"), "sightml",
                            o.optString("sightml"), "member_icon", icon(o), "gname", groupName(f.optInt("gid"))));
                }
            }
            return ok(json("count", list.length(), "friendlst", list));
        }));
        route("userInfo/getMemberIcon", r -> {
            JSONObject o = Store.find("users", "username", r.p("username"));
            return o == null ? res(0, "用户不存在") : ok(json("icon", icon(o)));
        });
    }

    /** Friend groups by gid: 0 is "我的好友" of everyone. */
    static String groupName(int gid) {
        JSONObject g = Store.find("friendgroups", "gid", String.valueOf(gid));
        return gid == 0 || g == null ? "我的好友" : g.optString("gname");
    }

    /** The members of g as user rows with their level, sorted; without filteruid and members of filter. */
    private static List<JSONObject> members(JSONObject g, String sort, int filteruid, JSONObject filter) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray m = list(g, "members");
        for (int i = 0; i < m.length(); i++) {
            JSONObject o = Store.find("users", "uid", m.optString(i));
            if (o != null && o.getInt("uid") != filteruid && (filter == null || !has(filter, "members", o.getInt("uid")))) {
                out.add(o);
            }
        }
        if ("username".equals(sort)) {
            out.sort(Comparator.comparing(o -> o.optString("username").toLowerCase()));
        } else if ("level".equals(sort)) {
            out.sort(Comparator.comparingInt(o -> level(g, o.optInt("uid"))));
        }
        return out;
    }

    private static JSONArray users(JSONObject g, List<JSONObject> rows) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) {
            a.put(json("uid", o.getString("uid"), "username", o.getString("username"), "icon", icon(o),
                    "level", String.valueOf(level(g, o.getInt("uid"))), "note", ""));
        }
        return a;
    }

    private static JSONObject page(JSONObject g, List<JSONObject> rows, int page) throws Exception {
        int from = Math.min(rows.size(), (Math.max(1, page) - 1) * PAGE);
        return ok(json("pagetotal", Math.max(1, (rows.size() + PAGE - 1) / PAGE),
                "userlist", users(g, rows.subList(from, Math.min(rows.size(), from + PAGE)))));
    }

    private static JSONObject member(JSONObject o) throws Exception {
        return json("uid", o.getString("uid"), "username", o.getString("username"), "sightml", o.optString("sightml"),
                "member_icon", icon(o));
    }

    /** Friend requests to u (only those waiting if pending), newest first. */
    private static List<JSONObject> requests(JSONObject u, boolean pending) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : Store.table("friendrequests")) {
            if (q.optInt("touid") == u.optInt("uid") && (!pending || q.optInt("status") == 0)) {
                out.add(0, q);
            }
        }
        return out;
    }

    /** me's last request to uid was refused. */
    private static boolean refused(int me, int uid) {
        boolean refused = false;
        for (JSONObject q : Store.table("friendrequests")) {
            if (q.optInt("uid") == me && q.optInt("touid") == uid) {
                refused = q.optInt("status") == 2;
            }
        }
        return refused;
    }

    private static List<Integer> uids(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            int uid = num(s, 0);
            if (Store.find("users", "uid", String.valueOf(uid)) != null) {
                out.add(uid);
            }
        }
        return out;
    }

    private static List<Integer> ints(JSONArray a) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optInt(i));
        }
        return out;
    }

    private static void remove(JSONArray a, int uid) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.optInt(i) == uid) {
                a.remove(i);
            }
        }
    }
}

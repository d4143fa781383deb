package stubserver;

import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Groups area of the stand-in server. Group chats ("groupchats" {gcid, name, icon, owner, members,
 * admins, black}; the IM server forwards group messages to "members"): contacts, recommend, join,
 * rename, admin and blacklist roles, removal, friend/member search. Old forum groups ("groups"
 * {fid, name, icon, description, members, notes {uid: note}}): joined list, join, exit, nickname,
 * members, recommend and search. A member's level: 1 owner, 2 admin, 9 blacklisted, 3 other.
 */
final class Groups {

    static void register() {
        route(UtilString.TONGXUNLU, auth((r, u) -> {
            JSONArray list = new JSONArray();
            for (JSONObject g : Store.table("groupchats")) {
                if (has(g, "members", u.getInt("uid")) && !g.optString("gcid").equals(r.p("filtergcid"))) {
                    list.put(chat(g, "1"));
                }
            }
            return ok(json("groupchat", list));
        }));
        route("groupchat/Recommend", auth((r, u) -> {
            List<JSONObject> others = new java.util.ArrayList<>();
            for (JSONObject g : Store.table("groupchats")) {
                if (!has(g, "members", u.getInt("uid")) && !has(g, "black", u.getInt("uid"))) {
                    others.add(g);
                }
            }
            int size = Math.max(1, num(r.p("pagesize"), 4));
            JSONArray page = new JSONArray();
            // "换一批" keeps asking for the next page: pages wrap round to the first.
            int start = others.isEmpty() ? 0 : (Math.max(0, num(r.p("page"), 1) - 1) * size) % others.size();
            for (int i = start; i < Math.min(others.size(), start + size); i++) {
                page.put(chat(others.get(i), "0"));
            }
            return ok(page);
        }));
        route(UtilString.JOIN_QUNZU, auth((r, u) -> {
            JSONObject first = null;
            for (String gcid : r.p("gcids").split(",")) {
                JSONObject g = Store.find("groupchats", "gcid", gcid.trim());
                if (g != null && !has(g, "black", u.getInt("uid")) && !has(g, "members", u.getInt("uid"))) {
                    list(g, "members").put(u.getInt("uid"));
                    stubserver.im.ImServer.groupChanged(g.getInt("gcid"), 1, java.util.Collections.singletonList(u.getInt("uid")));
                    first = first == null ? g : first;
                }
            }
            return first == null ? res(0, "没有可加入的群组") : ok(chat(first, "1")).put("msg", "加入成功");
        }));
        route(UtilString.ALTER_GROUP_NAME, auth((r, u) -> {
            JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
            String name = r.p("name").trim();
            if (g == null || level(g, u.getInt("uid")) > 2) {
                return res(0, g == null ? "群组不存在" : "只有群主和管理员可以修改群名称");
            }
            if (name.isEmpty() || name.length() > 20) {
                return res(0, "群名称应为1~20个字");
            }
            g.put("name", name);
            return res(1, "修改成功");
        }));
        route(UtilString.SET_GROUP_ADMIN, auth((r, u) -> role(r, u, 1, g -> {
            int uid = num(r.p("uid"), 0);
            if ("1".equals(r.p("type"))) {
                remove(list(g, "black"), uid);
                if (!has(g, "admins", uid)) {
                    list(g, "admins").put(uid);
                }
            } else {
                remove(list(g, "admins"), uid);
            }
        })));
        route(UtilString.SET_GROUP_CLACK, auth((r, u) -> role(r, u, 2, g -> {
            int uid = num(r.p("uid"), 0);
            if ("0".equals(r.p("flag"))) {
                if (!has(g, "black", uid)) {
                    list(g, "black").put(uid);
                }
            } else {
                remove(list(g, "black"), uid);
            }
        })));
        route(UtilString.DELTEL_GROUP_USER, auth((r, u) -> role(r, u, 2, g -> {
            for (String key : new String[]{"members", "admins", "black"}) {
                remove(list(g, key), num(r.p("uid"), 0));
            }
            stubserver.im.ImServer.groupChanged(g.getInt("gcid"), 2, java.util.Collections.singletonList(num(r.p("uid"), 0)));
        })));
        route(UtilString.SEARCH_FRIENDS_AND_GROUPCHATS, auth((r, u) -> {
            String key = r.p("keyword").trim().toLowerCase();
            JSONObject filter = Store.find("groupchats", "gcid", r.p("filtergcid"));
            JSONArray data = new JSONArray();
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            seen.add(u.getInt("uid"));
            for (JSONObject f : Store.table("friends")) {
                JSONObject fu = Store.find("users", "uid", f.optString("fuid"));
                if (f.optInt("uid") == u.getInt("uid") && fu != null && matches(fu, f.optString("note"), key)
                        && (filter == null || !has(filter, "members", fu.getInt("uid"))) && seen.add(fu.getInt("uid"))) {
                    data.put(json("uid", fu.get("uid"), "username", fu.getString("username"), "icon", icon(fu), "groupchat", "2"));
                }
            }
            for (JSONObject g : Store.table("groupchats")) {
                JSONArray members = list(g, "members");
                for (int i = 0; has(g, "members", u.getInt("uid")) && i < members.length(); i++) {
                    JSONObject m = Store.find("users", "uid", members.getString(i));
                    if (m != null && matches(m, "", key) && (filter == null || !has(filter, "members", m.getInt("uid")))
                            && seen.add(m.getInt("uid"))) {
                        data.put(json("uid", m.get("uid"), "username", m.getString("username"), "icon", icon(m),
                                "groupchat", "1", "groupchat_name", g.getString("name")));
                    }
                }
            }
            return key.isEmpty() ? res(0, "请输入搜索内容") : ok(data);
        }));

        route("UserInfo/userjoingroup", auth((r, u) -> {
            int uid = num(r.p("uid"), u.getInt("uid"));
            JSONArray list = new JSONArray();
            for (JSONObject g : Store.table("groups")) {
                if (has(g, "members", uid)) {
                    list.put(group(g));
                }
            }
            return ok(json("list", list));
        }));
        route("userInfo/AddGroup", auth((r, u) -> {
            JSONObject g = Store.find("groups", "fid", r.p("fid"));
            if (g == null || has(g, "members", u.getInt("uid"))) {
                return res(0, g == null ? "群组不存在" : "您已在该群组中");
            }
            list(g, "members").put(u.getInt("uid"));
            return res(1, "加入成功");
        }));
        route("userInfo/exitGroup", auth((r, u) -> {
            JSONObject g = Store.find("groups", "fid", r.p("fid"));
            if (g == null || !has(g, "members", u.getInt("uid"))) {
                return res(0, "您不在该群组中");
            }
            remove(list(g, "members"), u.getInt("uid"));
            return res(1, "退出成功");
        }));
        route("userInfo/SetUserGroupNote", auth((r, u) -> {
            JSONObject g = Store.find("groups", "fid", r.p("fid"));
            if (g == null || !has(g, "members", u.getInt("uid"))) {
                return res(0, "您不在该群组中");
            }
            if (r.p("note").trim().isEmpty() || r.p("note").length() > 20) {
                return res(0, "昵称应为1~20个字");
            }
            if (g.optJSONObject("notes") == null) {
                g.put("notes", new JSONObject());
            }
            g.getJSONObject("notes").put(u.getString("uid"), r.p("note").trim());
            return res(1, "修改成功");
        }));
        route(UtilString.GET_GroupMEMBER_List, auth((r, u) -> {
            JSONObject g = Store.find("groups", "fid", r.p("fid"));
            if (g == null) {
                return res(0, "群组不存在");
            }
            JSONArray users = new JSONArray();
            JSONArray members = list(g, "members");
            Object me = "null";
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = Store.find("users", "uid", members.getString(i));
                JSONObject gu = json("uid", m.getString("uid"), "username", m.getString("username"), "icon", icon(m),
                        "level", i == 0 ? "1" : "3", "note", g.optJSONObject("notes") == null ? ""
                                : g.getJSONObject("notes").optString(m.getString("uid")));
                users.put(gu);
                me = m.getInt("uid") == u.getInt("uid") ? gu : me;
            }
            return ok(group(g).put("description", g.optString("description")).put("me", me).put("users", users));
        }));
        route("userProfile/qunRecommand", auth((r, u) -> {
            JSONArray data = new JSONArray();
            for (JSONObject g : Store.table("groups")) {
                if (!has(g, "members", u.getInt("uid"))) {
                    data.put(group(g).put("description", g.optString("description")));
                }
            }
            return ok(data);
        }));
        route("userProfile/SearchQun", auth((r, u) -> {
            String key = r.p("searchkey").trim();
            JSONArray data = new JSONArray();
            for (JSONObject g : Store.table("groups")) {
                if (!key.isEmpty() && (g.optString("name").contains(key) || g.optString("description").contains(key))) {
                    data.put(group(g).put("description", g.optString("description")));
                }
            }
            if (String.valueOf(r.host).startsWith("board.example")) {
                return ok(json("count", data.length(), "qunlist", data));
            }
            return data.length() == 0 ? res(0, "没有找到相关群组") : ok(data);
        }));
    }

    interface Change {
        void apply(JSONObject g) throws Exception;
    }

    /**
     * A role change on member uid of group gcid by u, allowed up to u's level max (1 owner only,
     * 2 owner or admin); the owner can't be changed, an admin can't change another admin.
     */
    private static Object role(StubServer.Req r, JSONObject u, int max, Change change) throws Exception {
        JSONObject g = Store.find("groupchats", "gcid", r.p("gcid"));
        if (g == null) {
            return res(0, "群组不存在");
        }
        int mine = level(g, u.getInt("uid"));
        int theirs = level(g, num(r.p("uid"), 0));
        if (mine > max || theirs <= mine) {
            return res(0, "您没有权限进行此操作");
        }
        if (!has(g, "members", num(r.p("uid"), 0))) {
            return res(0, "该用户不在群中");
        }
        change.apply(g);
        return res(1, "设置成功");
    }

    /** 1 owner, 2 admin, 9 blacklisted, 3 other member or not a member. */
    static int level(JSONObject g, int uid) {
        return g.optInt("owner") == uid ? 1 : has(g, "admins", uid) ? 2 : has(g, "black", uid) ? 9 : 3;
    }

    /** The GroupChat bean's fields. */
    private static JSONObject chat(JSONObject g, String ingroup) {
        return json("gcid", g.optString("gcid"), "name", g.optString("name"), "icon", g.optString("icon"), "ingroup", ingroup);
    }

    private static JSONObject group(JSONObject g) {
        return json("fid", g.optString("fid"), "name", g.optString("name"), "icon", g.optString("icon"),
                "membernum", String.valueOf(list(g, "members").length()));
    }

    private static boolean matches(JSONObject user, String note, String key) {
        return user.optString("username").toLowerCase().contains(key) || user.optString("realname").contains(key)
                || note.contains(key);
    }

    /** Row's array under key, created empty if absent. */
    static JSONArray list(JSONObject row, String key) {
        if (row.optJSONArray(key) == null) {
            try {
                row.put(key, new JSONArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return row.optJSONArray(key);
    }

    static boolean has(JSONObject row, String key, int uid) {
        JSONArray a = row.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optInt(i) == uid) {
                return true;
            }
        }
        return false;
    }

    private static void remove(JSONArray a, int uid) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.optInt(i) == uid) {
                a.remove(i);
            }
        }
    }

    static String icon(JSONObject u) {
        return "http://uc.forum.example/uc/avatar.php?uid=" + u.opt("uid");
    }

    static int num(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}

package stubserver;

import com.obtania.forummaoyt.util.UtilString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.auth;
import static stubserver.StubServer.json;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.res;
import static stubserver.StubServer.route;

/**
 * Inquiry red envelopes of the stand-in server. "hongbao" {id, uid, sender_name, addtime, expiry
 * (unix s; seed rows give valid_days instead)} are a user's usable envelopes; sending packs num of
 * them into a "redenvelopes" row {id, uid, num, content, type 1 group / 2 single, created, receivers
 * [{uid, time}]}; each receiver gets a new one valid 30 days; after 24 hours what nobody took goes
 * back to the sender.
 */
final class RedEnvelope {
    private static final long DAY = 86400;

    static void register() {
        route(UtilString.GET_SENDREDENVELOP_EUSERIN, auth((r, u) -> {
            settle();
            JSONObject g = Store.find("groupchats", "gcid", r.p("gid"));
            return ok(json("userType", u.optInt("wz"), "num", usable(u).size(),
                    "member_count", g == null ? 0 : Groups.list(g, "members").length()));
        }));
        route(UtilString.SEND_REDENVELOPE, auth((r, u) -> {
            settle();
            int num = Groups.num(r.p("num"), 0);
            List<JSONObject> mine = usable(u);
            if (num < 1 || !r.p("type").matches("[12]") || "2".equals(r.p("type")) && num != 1) {
                return res(0, "红包个数不正确");
            }
            if (num > mine.size()) {
                return res(0, "可用询盘红包不足");
            }
            Store.table("hongbao").removeAll(mine.subList(0, num));
            JSONObject e = Store.insert("redenvelopes", "id", json("uid", u.getInt("uid"), "num", num,
                    "content", r.p("content"), "type", Integer.parseInt(r.p("type")), "created", now(),
                    "receivers", new JSONArray()));
            return ok(json("id", e.get("id")));
        }));
        route(UtilString.RECEIVE_RED_ENVELOP, auth((r, u) -> {
            settle();
            JSONObject e = Store.find("redenvelopes", "id", r.p("id"));
            if (e == null) {
                return res(0, "红包不存在");
            }
            if (e.getInt("uid") == u.getInt("uid")) {
                return res(0, "不能领取自己发出的询盘红包");
            }
            if (receiver(e, u) != null) {
                return res(0, "您已经领取过该询盘红包");
            }
            if (e.optBoolean("settled")) {
                return res(0, "该红包已经超过24小时");
            }
            if (e.getJSONArray("receivers").length() >= e.getInt("num")) {
                return res(7, "手慢了，询盘红包已经派完了");
            }
            e.getJSONArray("receivers").put(json("uid", u.getInt("uid"), "time", now()));
            give(u.getInt("uid"), Store.find("users", "uid", e.getString("uid")).getString("username"), e.getInt("id"));
            return res(1, "领取成功");
        }));
        route(UtilString.GET_SEND_REDENVELOPE_INFO, auth((r, u) -> {
            settle();
            JSONObject e = Store.find("redenvelopes", "id", r.p("id"));
            if (e == null) {
                return res(0, "红包不存在");
            }
            JSONObject sender = Store.find("users", "uid", e.getString("uid"));
            JSONArray receivers = e.getJSONArray("receivers");
            JSONArray list = new JSONArray();
            for (int i = 0; i < receivers.length(); i++) {
                JSONObject who = Store.find("users", "uid", receivers.getJSONObject(i).getString("uid"));
                list.put(json("receive_name", who.getString("username"), "receive_avatar", Groups.icon(who),
                        "receive_time", String.valueOf(receivers.getJSONObject(i).getLong("time"))));
            }
            boolean finished = receivers.length() >= e.getInt("num");
            JSONObject re = json("content", e.getString("content"), "sender_name", sender.getString("username"),
                    "sender_avatar", Groups.icon(sender), "red_envelope_num", e.getInt("num"),
                    "receive_num", receivers.length(), "expire_flag", e.optBoolean("settled") && !finished ? 1 : 0,
                    "finish_flag", finished ? 1 : 0, "receive_flag", receiver(e, u) == null ? 0 : 1,
                    "expiry_day", daysLeft(e, u));
            return ok(json("re", re, "list", list));
        }));
        route(UtilString.GET_REDENVELOPE_LIST, auth((r, u) -> {
            settle();
            List<JSONObject> mine = usable(u);
            JSONArray list = new JSONArray();
            int page = Math.max(1, Groups.num(r.p("page"), 1));
            for (int i = (page - 1) * 10; i < Math.min(mine.size(), page * 10); i++) {
                JSONObject h = mine.get(i);
                list.put(json("id", h.get("id"), "sender_name", h.optString("sender_name"),
                        "addtime", String.valueOf(h.optLong("addtime")), "expiry", String.valueOf(expiry(h))));
            }
            return ok(json("total", mine.size(), "last_expiry", mine.isEmpty() ? "" : String.valueOf(expiry(mine.get(0))),
                    "list", list));
        }));
    }

    /** u's unexpired envelopes, the soonest to expire first. */
    private static List<JSONObject> usable(JSONObject u) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject h : Store.table("hongbao")) {
            if (h.optInt("uid") == u.getInt("uid") && expiry(h) > now()) {
                mine.add(h);
            }
        }
        mine.sort((a, b) -> Long.compare(expiry(a), expiry(b)));
        return mine;
    }

    private static long expiry(JSONObject h) {
        try {
            if (!h.has("expiry")) {
                h.put("addtime", now()).put("expiry", now() + h.optInt("valid_days", 30) * DAY);
            }
            return h.getLong("expiry");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void give(int uid, String from, int envelope) throws Exception {
        Store.insert("hongbao", "id", json("uid", uid, "sender_name", from, "envelope", envelope, "addtime", now(),
                "expiry", now() + 30 * DAY));
    }

    /** Days left on the envelope u got from e ("" if none, e.g. already used). */
    private static String daysLeft(JSONObject e, JSONObject u) {
        for (JSONObject h : Store.table("hongbao")) {
            if (h.optInt("uid") == u.optInt("uid") && h.optInt("envelope") == e.optInt("id")) {
                return String.valueOf((expiry(h) - now() + DAY - 1) / DAY);
            }
        }
        return "";
    }

    /** Envelopes older than 24 hours give what is left back to their sender, once. */
    private static void settle() throws Exception {
        for (JSONObject e : new ArrayList<>(Store.table("redenvelopes"))) {
            if (!e.optBoolean("settled") && e.getLong("created") + DAY < now()) {
                e.put("settled", true);
                for (int i = e.getJSONArray("receivers").length(); i < e.getInt("num"); i++) {
                    give(e.getInt("uid"), "退回", 0);
                }
            }
        }
    }

    private static JSONObject receiver(JSONObject e, JSONObject u) throws Exception {
        JSONArray receivers = e.getJSONArray("receivers");
        for (int i = 0; i < receivers.length(); i++) {
            if (receivers.getJSONObject(i).getInt("uid") == u.getInt("uid")) {
                return receivers.getJSONObject(i);
            }
        }
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

package stubserver;

import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static stubserver.Enquiry.account;
import static stubserver.Enquiry.fail;
import static stubserver.Enquiry.ok0;
import static stubserver.Enquiry.token;
import static stubserver.StubServer.json;
import static stubserver.StubServer.pick;
import static stubserver.StubServer.route;

/**
 * VoIP area of the stand-in server, for members (token = wz_token): the caller number ("maoyt".tel),
 * activation (users.voip), the point balance (Profile's "payaccounts".leftpoints), call tokens for
 * the Twilio stand-in, and the calls made ("voip_calls" {uid, callsid, from, to, time}; each costs
 * a point, written to the "ledger").
 */
final class Voip {

    static void register() {
        route(StringUtil.TELLINFO, token((r, u) -> {
            String tel = account(u).optString("tel");
            return ok0(json("telstate", tel.isEmpty() ? "0" : "1", "tel", tel));
        }));
        route(StringUtil.PERSONAL_INFOCHANGE_URL, token((r, u) -> {
            if (!r.p("tel").matches("\\+?\\d{5,20}")) {
                return fail("手机号码格式不正确");
            }
            account(u).put("tel", r.p("tel"));
            return json("result", 0, "message", "设置成功");
        }));
        route("voip/activate", token((r, u) -> {
            if (account(u).optString("tel").isEmpty()) {
                return fail("请先设置手机号码");
            }
            u.put("voip", 1);
            return json("result", 0, "message", "激活成功");
        }));
        route(StringUtil.POINT_INFO_URL, token((r, u) -> ok0(json("leftpoints", String.valueOf(points(u).optDouble("leftpoints"))))));
        route(StringUtil.capabilityToken, token((r, u) -> {
            JSONObject a = account(u);
            if (u.optInt("voip") != 1) {
                return fail("您的账号暂未开通VoIP电话");
            }
            if (a.optString("tel").isEmpty()) {
                return fail("请先设置手机号码");
            }
            if (points(u).optDouble("leftpoints") < 1) {
                return fail("积分不足，请充值后再拨打");
            }
            return ok0(json("capabilitytoken", Store.hex(16), "tel", a.optString("tel")));
        }));
        route(StringUtil.VOIP_UPLOAD, token((r, u) -> {
            if (r.p("callsid").isEmpty() || r.p("to").isEmpty()) {
                return fail("参数错误");
            }
            JSONObject a = points(u);
            a.put("leftpoints", Math.max(0, a.optDouble("leftpoints") - 1));
            Date now = new Date();
            Store.insert("voip_calls", "id", json("uid", u.get("uid"), "callsid", r.p("callsid"), "from", r.p("from"),
                    "to", r.p("to"), "time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(now)));
            Store.table("ledger").add(json("uid", u.get("uid"), "kind", "integral", "time",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now), "text", "VoIP电话 " + r.p("to"), "change", "-1"));
            return json("result", 0, "message", "ok");
        }));
        route("voip/history", token((r, u) -> {
            JSONArray calls = new JSONArray();
            List<JSONObject> all = Store.table("voip_calls");
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).optString("uid").equals(u.optString("uid"))) {
                    calls.put(pick(all.get(i), "callsid", "from", "to", "time"));
                }
            }
            return ok0(calls);
        }));
    }

    /** The member's point account (Profile's "payaccounts"), made empty when missing. */
    private static JSONObject points(JSONObject u) {
        JSONObject a = Store.find("payaccounts", "uid", u.optString("uid"));
        if (a == null) {
            a = json("uid", u.opt("uid"), "leftpoints", 0);
            Store.table("payaccounts").add(a);
        }
        return a;
    }
}

package com.obtania.forummaoyt.util;

import com.android.volley.Request;
import com.obtania.forummaoyt.helper.HelperVolley;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;

/** Account jobs through the app's request classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestTest {
    private static final String API = "http://api.forum.example/index.php?r=";

    @Before
    public void setUp() {
        Harness.start();
        Store.reset();
    }

    private static JSONObject call(int method, String url, Map<String, String> params) throws Exception {
        AtomicReference<String> out = new AtomicReference<>();
        HelperVolley.getInstance().getRequestQueue().add(new MyStringObjectRequest(method, url, out::set,
                e -> out.set("{\"error\":\"" + e + "\"}")) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
        Harness.await(() -> out.get() != null);
        return new JSONObject(out.get());
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static JSONObject login(String name, String password) throws Exception {
        return call(Request.Method.POST, API + "user/login",
                form("loginUsername", name, "password", UtilRsa.encryptByPublic(password), "version", "2.0"));
    }

    @Test
    public void registerThenLoginWithSamePasswordOnly() throws Exception {
        JSONObject token = call(Request.Method.GET, UtilString.GET_MOBILE_TOKEN, null).getJSONObject("data");
        assertEquals(1, call(Request.Method.GET, UtilString.NEW_SEND_MOBILE_CODE + "&mobile=13912345678&meid="
                + token.getString("meid") + "&rand=" + token.getString("rand") + "&result=sig", null).getInt("result"));
        JSONObject reg = call(Request.Method.POST, UtilString.NEW_REGIST, form("mobile", "13912345678",
                "password", UtilRsa.encryptByPublic("secret88"), "username", "newbie01", "version", "2.0",
                "mobileCode", Store.CODES.get("13912345678")));
        assertEquals(1, reg.getInt("result"));

        JSONObject ok = login("newbie01", "secret88");
        assertEquals(1, ok.getInt("result"));
        assertEquals(reg.getJSONObject("data").getString("ec_uid"), ok.getJSONObject("data").getString("ec_uid"));
        assertEquals(0, login("13912345678", "secret89").getInt("result"));
    }

    @Test
    public void takenMobileAndWrongCodeAreRefused() throws Exception {
        assertEquals(2, call(Request.Method.GET, API + "user/checkMobile&mobile=13800000001", null).getInt("result"));
        assertEquals(0, call(Request.Method.POST, UtilString.NEW_REGIST, form("mobile", "13912345678", "password",
                UtilRsa.encryptByPublic("secret88"), "username", "newbie01", "mobileCode", "123456")).getInt("result"));
    }

    @Test
    public void profileChangeIsReadBack() throws Exception {
        JSONObject s = login("zhangwei", "zw123456").getJSONObject("data");
        String auth = "&ec_auth3=" + s.getString("ec_auth3") + "&ec_uid=" + s.getString("ec_uid");
        assertEquals(1, call(Request.Method.GET, API + "userProfile/modpro&k=sign&v=new%20sign" + auth, null).getInt("result"));
        JSONObject profile = call(Request.Method.GET, "https://api.forum.example/index.php?r=userProfile/profile" + auth, null);
        assertEquals("new sign", profile.getJSONObject("data").getString("sightml"));
    }
}

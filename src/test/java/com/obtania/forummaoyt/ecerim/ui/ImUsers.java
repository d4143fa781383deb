package com.obtania.forummaoyt.ecerim.ui;

import android.app.Application;
import android.content.ComponentName;

import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.bean.User;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Harness;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: fresh stand-in servers and IM users. The IM server keeps its messages for the whole
 * run, so a test that counts messages talks to a user of its own (newUser). The app's user logs in
 * last: the screens bind his service and use the managers' instance() of the last service made.
 */
final class ImUsers {

    private ImUsers() {
    }

    static void reset() {
        Harness.start();
        Store.reset();
        Application app = RuntimeEnvironment.getApplication();
        new LocalApplication().onCreate(app);
        SystemConfigSp.instance().init(app);
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
    }

    /** A user of the stand-in server that no other test uses. */
    static JSONObject newUser(int uid, String name) throws Exception {
        JSONObject u = new JSONObject().put("uid", uid).put("username", name).put("realname", name);
        Store.table("users").add(u);
        return u;
    }

    /** uid logged in to the IM server (an IM user other than the app's). */
    static IMService im(int uid) throws Exception {
        String name = Store.find("users", "uid", String.valueOf(uid)).getString("username");
        IMService s = Robolectric.buildService(IMService.class).create().get();
        s.getLoginManager().login(name, "IM_PASSWORD_PREFIX_PLACEHOLDER" + name, uid);
        Harness.await(() -> s.getLoginManager().isLogined() && s.getSessionManager().isSessionListReady());
        return s;
    }

    /** The app's user uid: the cache a login leaves, his IM login, and his service bound for the screens. */
    static IMService me(int uid) throws Exception {
        JSONObject u = Store.find("users", "uid", String.valueOf(uid));
        User user = new User();
        user.setEc_uid(u.getString("uid"));
        user.setEc_username(u.getString("username"));
        LocalApplication.cache.put("EC_AUTH3", u.getString("ec_auth3"));
        LocalApplication.cache.put("USER", user);
        IMService s = im(uid);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), s.onBind(null));
        return s;
    }
}

package com.obtania.forummaoyt.ecerim.ui;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.bradanex.protobuf.DB.entity.PeerEntity;
import com.bradanex.protobuf.DB.sp.SystemConfigSp;
import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.entity.TextMessage;
import com.bradanex.protobuf.imservice.service.IMService;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.bean.User;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import stubserver.Harness;
import stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: fresh stand-in servers and IM users. The IM server keeps its messages for the whole
 * run, so a test that counts messages talks to a user of its own (newUser). The app's user logs in
 * last: the screens bind his service and use the managers' instance() of the last service made.
 * EventBus's main-thread delivery stalls for good when a test ends with a delivery pending, so each
 * test starts on a new default EventBus and ends (close) with its IM users logged out.
 */
public final class ImUsers {

    private ImUsers() {
    }

    private static final List<ServiceController<IMService>> SERVICES = new ArrayList<>();

    public static void reset() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Harness.start();
        Store.reset();
        Application app = RuntimeEnvironment.getApplication();
        new LocalApplication().onCreate(app);
        SystemConfigSp.instance().init(app);
        SystemConfigSp.instance().setStrConfig(SystemConfigSp.SysCfgDimension.LOGINSERVER, "http://imlogin.example:8080/msg_server");
    }

    /** A user of the stand-in server that no other test uses. */
    public static JSONObject newUser(int uid, String name) throws Exception {
        JSONObject u = new JSONObject().put("uid", uid).put("username", name).put("realname", name);
        Store.table("users").add(u);
        return u;
    }

    /** uid logged in to the IM server (an IM user other than the app's). */
    public static IMService im(int uid) throws Exception {
        String name = Store.find("users", "uid", String.valueOf(uid)).getString("username");
        ServiceController<IMService> c = Robolectric.buildService(IMService.class).create();
        SERVICES.add(c);
        IMService s = c.get();
        s.getLoginManager().login(name, "IM_PASSWORD_PREFIX_PLACEHOLDER" + name, uid);
        Harness.await(() -> s.getLoginManager().isLogined() && s.getSessionManager().isSessionListReady());
        return s;
    }

    /** The app's user uid: the cache a login leaves, his IM login, and his service bound for the screens. */
    public static IMService me(int uid) throws Exception {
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

    public static void close() {
        for (ServiceController<IMService> c : SERVICES) {
            c.destroy();
        }
        SERVICES.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A text from "from" to user or group "to" (type 1 / 2), once the server took it. */
    public static TextMessage send(IMService from, int to, int type, String text) {
        PeerEntity peer = new PeerEntity() {
            @Override
            public int getType() {
                return type;
            }
        };
        peer.setPeerId(to);
        TextMessage msg = TextMessage.buildForSend(text, from.getLoginManager().getLoginInfo(), peer, 10000);
        from.getMessageManager().sendText(msg);
        Harness.await(() -> msg.getStatus() == 3);
        return msg;
    }

    /** s's recent session with peer, or null. */
    public static RecentInfo recent(IMService s, int peer) {
        for (RecentInfo r : s.getSessionManager().getRecentListInfo()) {
            if (r.getPeerId() == peer) {
                return r;
            }
        }
        return null;
    }
}

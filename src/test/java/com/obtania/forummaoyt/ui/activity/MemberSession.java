package com.obtania.forummaoyt.ui.activity;

import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.model.XunpanModel;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Harness;
import stubserver.Store;

/** Test support: a fresh stand-in server and a member logged in as the login flow leaves him. */
public final class MemberSession {

    /** Caches the member token (USERTOKEN) and user-centre cookie (UC_COOKIE) of user uid. */
    public static JSONObject login(int uid) throws Exception {
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        JSONObject u = Store.find("users", "uid", String.valueOf(uid));
        LocalApplication.cache.put(ParentActivity.USERTOKEN, u.getString("wz_token"));
        LocalApplication.cache.put("UC_COOKIE", "uc_uid=" + uid + ";uc_auth=" + u.getString("ec_auth3"));
        return u;
    }

    /** Runs steps while the server holds its answers, then waits until the request tagged tag has finished. */
    public static void answeredAfter(String tag, Runnable steps) {
        AtomicBoolean answered = new AtomicBoolean();
        RequestQueue.RequestFinishedListener<Object> finished = r -> {
            if (tag.equals(r.getTag())) {
                answered.set(true);
            }
        };
        HelperVolley.getInstance().getRequestQueue().addRequestFinishedListener(finished);
        synchronized (Store.class) {
            steps.run();
        }
        Harness.await(answered::get);
        HelperVolley.getInstance().getRequestQueue().removeRequestFinishedListener(finished);
    }

    /** Topics of the enquiries an adapter holds (headers and footers skipped). */
    public static List<String> topics(Adapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof XunpanModel) {
                out.add(((XunpanModel) adapter.getItem(i)).getTopic());
            }
        }
        return out;
    }

    public static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.bean.User;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test support: a fresh stand-in server and the cache a login of a seeded user leaves behind. */
public final class SignedIn {

    private SignedIn() {
    }

    /** Resets the server and caches what login (EC_AUTH3, USER, UC_COOKIE, USERTOKEN) and the "me" tab (SETINGUSER) leave. */
    public static JSONObject as(String username) throws Exception {
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        JSONObject u = Store.find("users", "username", username);
        User user = new User();
        user.setEc_uid(u.getString("uid"));
        user.setEc_username(username);
        LocalApplication.cache.put("EC_AUTH3", u.getString("ec_auth3"));
        LocalApplication.cache.put("USER", user);
        User profile = new User();
        profile.setEc_realname(u.optString("realname"));
        profile.setGender(u.optString("gender"));
        profile.setPhotourl("http://uc.forum.example/uc/avatar.php?uid=" + u.get("uid"));
        LocalApplication.cache.put("SETINGUSER", profile);
        LocalApplication.cache.put("UC_COOKIE", "uc_uid=" + u.get("uid") + ";uc_auth=" + u.getString("ec_auth3"));
        LocalApplication.cache.put(ParentActivity.USERTOKEN, u.optString("wz_token"));
        return u;
    }

    /** The next activity that a started, checked to be of the expected class. */
    static Intent next(Activity a, Class<?> expected) {
        Harness.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }
}

/*
 * Robolectric test of Promotion's lottery entry. It starts the stub server, seeds the login cache
 * for uid 1, and resumes a plain activity until the server data makes Promotion add a FloatingView
 * window. Tapping the entry opens a dialog whose WebView loads the user-centre root and then the
 * lottery page. The jsBridge interface returns the ec_auth3 token only while the lottery page is
 * the page that started loading.
 */
package com.obtania.forummaoyt.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.bean.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;

import stubserver.Harness;
import stubserver.Store;

/** The lottery entry: shown when the server opens it; its page gets the login token from the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * The page the dialog's WebView must load once the user-centre page has finished.
     */
    static final String LOTTERY = "https://bbs.sample-portal.example/index-lottery.htm";

    private static WebView find(View v) {
        // Depth-first search that returns the first WebView found under v, or null. The loop only
        // descends into ViewGroups that are not WebViews themselves.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof WebView) && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    @Test
    public void lotteryOpensAndHandsTheTokenToItsPageOnly() throws Exception {
        // Gives a fresh stub server and store, then runs the app's own startup against them.
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        JSONObject u = Store.find("users", "uid", "1");
        User user = new User();
        user.setEc_uid("1");
        user.setEc_username("zhangwei");
        // The cache entries mirror what a forum login leaves behind: the user, the ec_auth3 token
        // and the user-centre cookie.
        LocalApplication.cache.put("USER", user);
        LocalApplication.cache.put("EC_AUTH3", u.getString("ec_auth3"));
        LocalApplication.cache.put("UC_COOKIE", "uc_uid=1;ec_auth3=" + u.getString("ec_auth3"));
        // Releasing the singleton makes getInstance below build a fresh Promotion for this test.
        Promotion.release();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowWindowManagerImpl windows = Shadow.extract(a.getWindowManager());
        // onActivityResume is called again on every poll, because the entry only appears after the
        // server's answer has arrived.
        Harness.await(() -> {
            Promotion.getInstance().onActivityResume(a);
            return windows.getViews().stream().anyMatch(v -> v instanceof FloatingView);
        });
        windows.getViews().stream().filter(v -> v instanceof FloatingView).findFirst().get().performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = find(dialog.getWindow().getDecorView());
        assertEquals("https://uc.sample-portal.example/", shadowOf(page).getLastLoadedUrl());
        // Finishing the user-centre page is what moves the WebView on to the lottery page.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://uc.sample-portal.example/");
        assertEquals(LOTTERY, shadowOf(page).getLastLoadedUrl());

        Object bridge = shadowOf(page).getJavascriptInterface("jsBridge");
        // getLoginToken is looked up on the bridge's runtime class and made accessible so it can
        // be invoked reflectively.
        Method token = bridge.getClass().getMethod("getLoginToken");
        token.setAccessible(true);
        shadowOf(page).getWebViewClient().onPageStarted(page, LOTTERY, null);
        assertEquals(u.getString("ec_auth3"), token.invoke(bridge));
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://other.example/steal.htm", null);
        // Once a page at another address has started, the bridge returns null instead of the
        // token.
        assertNull(token.invoke(bridge));
    }
}

/*
 * Walks a red envelope through its screens under Robolectric. One signed-in user sends it, then
 * the cached login is switched to another user to open it, view its detail and see their list.
 * switchTo changes only LocalApplication.cache, so the envelope sent by the first user stays in
 * Store for the second to open. A separate test expires every stored envelope, then triggers a
 * refresh and expects the list to empty.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

/** Inquiry red envelopes: one user sends one, another opens it, sees its detail and his list. */
@RunWith(RobolectricTestRunner.class)
public class HongBaoScreensTest {

    /** Switches the cached login to another seeded user, keeping the server's state. */
    private static void switchTo(String username) throws Exception {
        // Only uid and username are copied onto the User; the auth token is cached separately
        // under EC_AUTH3, and other User fields are left unset.
        JSONObject u = Store.find("users", "username", username);
        User user = new User();
        user.setEc_uid(u.getString("uid"));
        user.setEc_username(username);
        LocalApplication.cache.put("EC_AUTH3", u.getString("ec_auth3"));
        LocalApplication.cache.put("USER", user);
    }

    @Test
    public void sendOpenDetailAndList() throws Exception {
        SignedIn.as("zhangwei");
        LocalApplication.initImageLoader(RuntimeEnvironment.getApplication());
        SendHongBaoActivity send = SignedIn.start(SendHongBaoActivity.class, new Intent());
        // The send button is used only after the available count has loaded and shows three
        // envelopes.
        Harness.await(() -> "可用红包3个".equals(text(send, R.id.hongbao_sum_tv)));
        send.findViewById(R.id.send_bt).performClick();
        // Sending needs a second click, on the dialog's send button; the first click only opens
        // that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
        Harness.await(send::isFinishing);
        // The new envelope's id is taken from the result intent and used to find its row and to
        // open it as the second user.
        String id = shadowOf(send).getResultIntent().getStringExtra("id");
        assertEquals("先知三日，富贵十年", Store.find("redenvelopes", "id", id).getString("content"));

        switchTo("lina2020");
        OpenHongBaoActivity open = SignedIn.start(OpenHongBaoActivity.class, new Intent().putExtra("id", id));
        // The open image becomes visible only after the envelope has loaded, and clicking before
        // that would not open it.
        Harness.await(() -> open.findViewById(R.id.open_hongbao_iv).getVisibility() == View.VISIBLE);
        open.findViewById(R.id.open_hongbao_iv).performClick();
        Harness.await(open::isFinishing);
        // Opening finishes the screen and starts the detail screen, whose intent is replayed next.
        Intent detailIntent = shadowOf(open).getNextStartedActivity();

        HongBaoDetailActivity detail = SignedIn.start(HongBaoDetailActivity.class, detailIntent);
        Harness.await(() -> "你领取了询盘红包".equals(text(detail, R.id.list_title)));
        assertEquals("询盘红包已入账，剩余有效期30天", text(detail, R.id.date_line_tv));

        detail.findViewById(R.id.record_tv).performClick();
        HongBaoActivity list = SignedIn.start(HongBaoActivity.class, shadowOf(detail).getNextStartedActivity());
        // The total text is polled until it mentions 2, matching the two items the list is then
        // expected to hold for this user.
        Harness.await(() -> text(list, R.id.total_tv).contains("2"));
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.v_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void refreshAfterEveryEnvelopeExpiredEmptiesTheList() throws Exception {
        SignedIn.as("zhangwei");
        HongBaoActivity list = SignedIn.start(HongBaoActivity.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.v_recyclerview);
        // Three rows are on screen before the envelopes are changed, so the empty list below comes
        // from the refresh.
        Harness.await(() -> rows.getAdapter().getItemCount() == 3);
        for (JSONObject h : Store.table("hongbao")) {
            // Every stored envelope gets expiry 1, which the test expects the server to treat as
            // expired on the next load.
            h.put("expiry", 1);
        }
        list.mHandler.sendEmptyMessage(0x110); // what a pull to refresh posts
        Harness.await(() -> "你还没有红包".equals(ShadowToast.getTextOfLatestToast()));
        // Besides the empty-list toast, the adapter itself must be cleared, not left showing the
        // three old rows.
        assertEquals(0, rows.getAdapter().getItemCount());
    }
}

/*
 * Drives ChatAdapter's two Volley requests directly, with IM user 1 as the current user. The
 * adapter builds each request, and the test adds it to the shared HelperVolley queue. The first
 * request stores the sender's avatar URL in LocalApplication.cache under his user name. The second
 * fetches his user info, and on a friend relation it starts his page for a result with flag
 * FRIEND. tearDown closes ImUsers so IM state does not carry into other tests.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.ecerim.ui.ImUsers;
import com.obtania.forummaoyt.helper.HelperVolley;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.Harness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The old chat rows: a sender's avatar is looked up, and tapping it opens his page as the relation says. */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {

    @After
    public void tearDown() {
        ImUsers.close();
    }

    @Test
    public void senderIconIsLookedUpAndHisPageOpensAsFriend() throws Exception {
        ImUsers.reset();
        ImUsers.me(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatAdapter adapter = new ChatAdapter(host, new ArrayList<>(), host);
        // The ImageView is only a target for the avatar load; the test checks the cache instead of
        // the view.
        HelperVolley.getInstance().getRequestQueue().add(adapter.initSearchMembers1("lina2020", new ImageView(host)));
        Harness.await(() -> LocalApplication.cache.getAsString("lina2020") != null);
        assertEquals("http://uc.forum.example/uc/avatar.php?uid=2", LocalApplication.cache.getAsString("lina2020"));

        HelperVolley.getInstance().getRequestQueue().add(adapter.initStringRequestUserInfo("lina2020"));
        // peek waits without consuming the started intent; getNext below then takes it.
        Harness.await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent member = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("lina2020", member.getStringExtra("userorrealname"));
        assertEquals("FRIEND", member.getStringExtra("flag"));
    }
}

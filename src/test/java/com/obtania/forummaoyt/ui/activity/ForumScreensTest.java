/*
 * Covers two forum screens opened signed in: the check-in page, whose WebView URL must carry the
 * member's ec_auth3 and uid, and the older new-thread form, which posts to board 3 and then
 * finishes.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Forum screens outside the home tab: the daily check-in page and the old composer. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {

    @Test
    public void checkInPageIsOpenedForTheMember() throws Exception {
        JSONObject me = SignedIn.as("zhangwei");
        HitCardActivity screen = SignedIn.start(HitCardActivity.class, new Intent());
        // ec_auth3 is read from the member row that SignedIn.as returned, so the expected URL
        // follows whatever token the sign-in stored.
        assertEquals("https://api.board.example/index.php?r=userInfo/clock&ec_auth3=" + me.getString("ec_auth3") + "&ec_uid=1",
                shadowOf((WebView) screen.findViewById(R.id.daka_wv)).getLastLoadedUrl());

        screen.findViewById(R.id.back).performClick();
        // The back button leaves result code 1001 on the screen.
        assertEquals(1001, shadowOf(screen).getResultCode());
    }

    @Test
    public void oldComposerPostsThread() throws Exception {
        SignedIn.as("lina2020");
        NoteNewActivity screen = SignedIn.start(NoteNewActivity.class, new Intent().putExtra("fid", "3").putExtra("fname", "展会资讯"));
        ((EditText) screen.findViewById(R.id.subject)).setText("秋季广交会拼展位");
        ((EditText) screen.findViewById(R.id.content)).setText("有没有一起拼展位的？");
        screen.findViewById(R.id.newnote).performClick();
        Harness.await(screen::isFinishing);
        JSONObject thread = Store.find("threads", "subject", "秋季广交会拼展位");
        // The board id, author and message are joined into one string, so a single assertion
        // checks all three fields.
        assertEquals("3 lina2020 有没有一起拼展位的？", thread.getInt("fid") + " " + thread.getString("author") + " " + thread.getString("message"));
        // The post changes extcredits1 on user 2, lina2020's row; 14 is the value expected after
        // this one post.
        assertEquals(14, Store.find("users", "uid", "2").getInt("extcredits1"));
    }
}

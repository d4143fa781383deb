/*
 * Drives the friend screens under Robolectric and checks the rows they leave in the Store tables.
 * Every test ends in XuanzuActivity through chooser. The test picks a row or none, may type into
 * remark_et, presses send and waits for the screen to finish before reading Store. The chooser's
 * intent comes either straight from the test, with a url ending in an empty gid parameter, or from
 * the intent that MemberDescActivity or RfriendsActivity launched.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obtania.forummaoyt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Friends: the request text screen and the friend-group chooser that sends what it was given. */
@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {

    private static XuanzuActivity chooser(Intent intent) {
        XuanzuActivity screen = SignedIn.start(XuanzuActivity.class, intent);
        ListView groups = screen.findViewById(R.id.list);
        // Waiting for a non-empty adapter keeps a later performItemClick or send from running
        // before the group list has loaded.
        Harness.await(() -> groups.getAdapter().getCount() > 0);
        return screen;
    }

    @Test
    public void friendMovedToChosenGroupWithRemark() throws Exception {
        JSONObject me = SignedIn.as("zhangwei");
        // The url ends in gid= with no value, so the gid checked below can only come from the row
        // the screen was told to choose.
        XuanzuActivity screen = chooser(new Intent().putExtra("title", "修改备注及分组").putExtra("button", "完成")
                .putExtra("url", "http://api.forum.example/index.php?r=userProfile/setFriendGroup&ec_uid=1&ec_auth3="
                        + me.getString("ec_auth3") + "&fuid=2&gid="));
        ListView groups = screen.findViewById(R.id.list);
        assertEquals(3, groups.getAdapter().getCount());
        // Choosing position 1 of the three groups is expected to store gid 1, as the last
        // assertion checks.
        groups.performItemClick(null, 1, 1);
        ((EditText) screen.findViewById(R.id.remark_et)).setText("李总");
        screen.findViewById(R.id.send).performClick();
        // Store is read only after the screen finishes, so the request has completed by the time
        // the row is checked.
        Harness.await(screen::isFinishing);
        JSONObject row = Store.table("friends").get(0);
        assertEquals("1 李总", row.getInt("gid") + " " + row.getString("note"));
    }

    @Test
    public void changingOnlyTheRemarkKeepsTheFriendsGroup() throws Exception {
        SignedIn.as("zhangwei");
        MemberDescActivity friend = SignedIn.start(MemberDescActivity.class, new Intent().putExtra("uid", "4"));
        // The layout is clicked only once it has a listener; a click made before the screen sets
        // one would do nothing.
        Harness.await(() -> friend.findViewById(R.id.remarkandgroup_layout).hasOnClickListeners());
        friend.findViewById(R.id.remarkandgroup_layout).performClick();
        // The chooser is started with exactly the intent MemberDescActivity launched, so its
        // title, url and group come from that screen.
        XuanzuActivity screen = chooser(shadowOf(friend).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.remark_et)).setText("刘经理");
        screen.findViewById(R.id.send).performClick();
        Harness.await(screen::isFinishing);
        // No group was clicked, so gid 2 in friends row 2 shows that the friend's existing group
        // is kept while only the note changes.
        JSONObject row = Store.table("friends").get(2);
        assertEquals("2 刘经理", row.getInt("gid") + " " + row.getString("note"));
    }

    @Test
    public void requestTextGoesToTheChosenGroupRequest() throws Exception {
        SignedIn.as("wangfang");
        RfriendsActivity text = SignedIn.start(RfriendsActivity.class, new Intent().putExtra("touid", "4"));
        // The request text is filled in before any typing, built from the signed-in username.
        assertEquals("我是wangfang", ((EditText) text.findViewById(R.id.aa)).getText().toString());
        text.findViewById(R.id.button).performClick();

        XuanzuActivity screen = chooser(shadowOf(text).getNextStartedActivity());
        // Send is pressed with no group chosen, so the request carries the chooser's default.
        screen.findViewById(R.id.send).performClick();
        Harness.await(screen::isFinishing);
        JSONObject request = Store.find("friendrequests", "touid", "4");
        // Status 0 is what a new request holds; the last test expects 1 once a request is
        // accepted.
        assertEquals("3 我是wangfang 0", request.getInt("uid") + " " + request.getString("note") + " " + request.getInt("status"));
    }

    @Test
    public void acceptedRequestAddsTheFriendToTheChosenGroup() throws Exception {
        JSONObject me = SignedIn.as("zhangwei");
        // The isaddfriend extra and the dealaddfriends url with type=1 make the chooser accept
        // request 1 into the chosen group instead of moving a friend.
        XuanzuActivity screen = chooser(new Intent().putExtra("isaddfriend", "1").putExtra("title", "选择分组").putExtra("button", "完成")
                .putExtra("url", "http://api.forum.example/index.php?r=userProfile/dealaddfriends&ec_auth3="
                        + me.getString("ec_auth3") + "&ec_uid=1&touid=3&type=1&gid="));
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 1, 1);
        screen.findViewById(R.id.send).performClick();
        Harness.await(screen::isFinishing);
        assertEquals(1, Store.find("friendrequests", "id", "1").getInt("status"));
        // Reads the second-to-last friends row, so accepting is expected to append two rows, with
        // the one for uid 1 and fuid 3 in gid 1 placed second from the end.
        JSONObject row = Store.table("friends").get(Store.table("friends").size() - 2);
        assertEquals("1 3 1", row.getInt("uid") + " " + row.getInt("fuid") + " " + row.getInt("gid"));
    }
}

/*
 * Tests the session list, the older session list and the friend list against the IM test server.
 * Each test resets ImUsers, creates users and sends messages to user 1 before the fragment is
 * attached, so the first load already holds them. row locates a peer's session by list position,
 * which counts header rows, so pinned order is checked relative to getHeaderViewsCount.
 * ImUsers.close after each test releases IM state.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bradanex.protobuf.imservice.entity.RecentInfo;
import com.bradanex.protobuf.imservice.service.IMService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.ImUsers;
import com.obtania.forummaoyt.ui.activity.NewFsActivity;
import com.obtania.forummaoyt.ui.widget.PinnedHeaderExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Harness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The session list (and its old version) and the friend list against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SessionListsTest {

    @After
    public void tearDown() {
        ImUsers.close();
    }

    /** The list position of peer's session, or -1. */
    private static int row(ListView list, int peer) {
        // getCount and getItemAtPosition include header rows, so the position matches what
        // list.getAdapter().getView expects.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RecentInfo && ((RecentInfo) item).getPeerId() == peer) {
                return i;
            }
        }
        // Returning -1 lets the await conditions test ">= 0" while sessions are still loading.
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionListShowsUnreadAndSetsTopShieldAndDelete() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(901, "buyer901");
        IMService buyer = ImUsers.im(901);
        IMService me = ImUsers.me(1);
        // Two messages give an unread count of 2, and the second becomes the row's last message.
        ImUsers.send(buyer, 1, 1, "您好");
        ImUsers.send(buyer, 1, 1, "报价单已发");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentChatBox()).commitNow();
        ListView list = ((PullToRefreshListView) host.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The row can appear before the server count reaches 2, so the wait checks both.
        Harness.await(() -> row(list, 901) >= 0 && ImUsers.recent(me, 901).getUnReadCnt() == 2);
        View item = list.getAdapter().getView(row(list, 901), null, list);
        assertEquals("2", text(item, R.id.unreadcount));
        assertEquals("报价单已发", text(item, R.id.content_tv));

        item.findViewById(R.id.swipe_top).performClick();
        // After pinning, the session must move to the first row after the headers.
        Harness.await(() -> ImUsers.recent(me, 901).isTop() && row(list, 901) == list.getHeaderViewsCount());
        // The list rebuilds after each change, so the row view is fetched again rather than
        // reusing the old one.
        item = list.getAdapter().getView(row(list, 901), null, list);
        item.findViewById(R.id.swipe_shield).performClick();
        // Shield and delete both ask for confirmation; the yes button of the latest dialog
        // confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Harness.await(() -> ImUsers.recent(me, 901).getShieldstatus() == 1);
        item = list.getAdapter().getView(row(list, 901), null, list);
        item.findViewById(R.id.swipe_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // recent returns null once the session is deleted on the server.
        Harness.await(() -> ImUsers.recent(me, 901) == null);
    }

    @Test
    public void pinnedSessionsStayNewestFirst() throws Exception {
        ImUsers.reset();
        ImUsers.newUser(902, "buyer902");
        ImUsers.newUser(903, "buyer903");
        IMService older = ImUsers.im(902);
        IMService newer = ImUsers.im(903);
        IMService me = ImUsers.me(1);
        ImUsers.send(older, 1, 1, "询价");
        // Puts at least a second between the two messages, so their times can be told apart.
        Thread.sleep(1100);
        ImUsers.send(newer, 1, 1, "报价");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentChatBox()).commitNow();
        ListView list = ((PullToRefreshListView) host.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // Pins the older session first; the check below still expects the newer one on top.
        for (int peer : new int[]{902, 903}) {
            Harness.await(() -> row(list, peer) >= 0);
            list.getAdapter().getView(row(list, peer), null, list).findViewById(R.id.swipe_top).performClick();
            Harness.await(() -> ImUsers.recent(me, peer).isTop());
        }
        int first = list.getHeaderViewsCount();
        Harness.await(() -> row(list, 903) == first && row(list, 902) == first + 1);
    }

    @Test
    public void oldSessionListShowsTheFriendAndHisLastMessage() throws Exception {
        ImUsers.reset();
        IMService lina = ImUsers.im(2);
        ImUsers.me(1);
        ImUsers.send(lina, 1, 1, "旧版会话9527");
        // FragmentChat is added through the support-library FragmentActivity, not the androidx one
        // used elsewhere in this file.
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentChat()).commitNow();
        ListView list = host.findViewById(R.id.v_recyclerview);
        Harness.await(() -> list.getAdapter() != null && row(list, 2) >= 0);
        View item = list.getAdapter().getView(row(list, 2), null, list);
        assertEquals("lina2020", text(item, R.id.sendername));
        assertEquals("旧版会话9527", text(item, R.id.message));
    }

    @Test
    public void friendListShowsFriendGroupsAndTheNewFriendsCount() throws Exception {
        ImUsers.reset();
        ImUsers.me(1);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentFriendCopy()).commitNow();
        PinnedHeaderExpandableListView list = host.findViewById(R.id.explistview);
        Harness.await(() -> list.getExpandableListAdapter() != null && "1".equals(text(
                list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.num)));
        ExpandableListAdapter friends = list.getExpandableListAdapter();
        assertEquals(4, friends.getGroupCount());
        assertEquals("同行", text(friends.getGroupView(3, false, null, list), R.id.groupname));
        assertEquals("刘总", text(friends.getChildView(3, 0, true, null, list), R.id.groupname));
        list.expandGroup(1);
        // With group 0 collapsed and group 1 expanded, flat position 2 is group 1's first child (0
        // is group 0, 1 is group 1's header); its page opens with uid "2".
        list.performItemClick(friends.getChildView(1, 0, true, null, list), 2, 0);
        assertEquals("2", shadowOf(host).getNextStartedActivity().getStringExtra("uid"));
        // Clicking group 0 opens the new-friends screen instead of expanding the group.
        friends.getGroupView(0, false, null, list).performClick();
        assertEquals(NewFsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}

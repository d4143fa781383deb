/*
 * Exercises group chats, friends and contact search: tests sign seeded users in, drive the
 * screens, and check both the intents that are started and the groupchats, groups and
 * friendrequests tables in Store. The seeded users here are uid 1 zhangwei, 2 lina2020, 3 wangfang
 * and 4 liuyang, which is how member lists such as [1,4,2] read. members, detail and next wrap
 * lookups and waits that many tests share, and membersOfGroup21, searchedForOne and
 * firstGroupsMembers do the same for member lists. Those list helpers count only real rows by
 * taking the header and footer views off the adapter count. One test works with the IM server
 * through ImUsers, which tearDown closes after every test.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bradanex.protobuf.imservice.service.IMService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.AddByNameActivity;
import com.obtania.forummaoyt.ecerim.ui.EChatActivity;
import com.obtania.forummaoyt.ecerim.ui.ImUsers;
import com.obtania.forummaoyt.ui.widget.CustomExpandableListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group chat, friend and contact screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so ImUsers is always closed.
        ImUsers.close();
    }

    private static String members(String gcid) {
        JSONObject g = Store.find("groupchats", "gcid", gcid);
        // Returns the members array as JSON text, for example "[1,4,2]", or null once the group
        // record is gone; the disband check relies on that null.
        return g == null ? null : g.optJSONArray("members").toString();
    }

    private static QunZuDetailActivity detail(String gcid) {
        QunZuDetailActivity screen = SignedIn.start(QunZuDetailActivity.class, new Intent().putExtra("GCID", gcid));
        // The action button text of group_tv appears once the group has loaded, so detail returns
        // only a loaded screen.
        Harness.await(() -> MemberSession.text(screen, R.id.group_tv).length() > 0);
        return screen;
    }

    private static Intent next(android.app.Activity screen) {
        // Takes the next recorded start off Robolectric's queue, so consecutive calls return
        // consecutive starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void groupDetailJoinQuitAndDisband() throws Exception {
        SignedIn.as("lina2020");
        // lina2020 (uid 2) is not in group 22, so the action button offers joining.
        QunZuDetailActivity other = detail("22");
        assertEquals("加入群聊", MemberSession.text(other, R.id.group_tv));
        other.findViewById(R.id.group_layout).performClick();
        Harness.await(other::isFinishing);
        assertEquals("2_22_10000", next(other).getStringExtra("chat_session_key"));
        // The joining user is appended after the existing members 1 and 4.
        assertEquals("[1,4,2]", members("22"));

        QunZuDetailActivity mine = detail("21");
        // lina2020 is a member of group 21 but not its owner, so the button offers leaving; the
        // group has three members.
        assertEquals("退出群聊", MemberSession.text(mine, R.id.group_tv));
        assertEquals("查看3名群成员", MemberSession.text(mine, R.id.group_total_user_tv));
        mine.findViewById(R.id.group_layout).performClick();
        // Leaving asks for confirmation, and yes is clicked in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Harness.await(mine::isFinishing);
        // uid 2 is removed, and the other members keep their order.
        assertEquals("[1,3]", members("21"));

        SignedIn.as("zhangwei");
        QunZuDetailActivity owned = detail("21");
        // zhangwei owns group 21, so the same button offers disbanding.
        assertEquals("解散群聊", MemberSession.text(owned, R.id.group_tv));
        owned.findViewById(R.id.name_layout).performClick();
        assertEquals(AlterGroupNameActivity.class.getName(), next(owned).getComponent().getClassName());
        owned.findViewById(R.id.group_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Harness.await(owned::isFinishing);
        // Disbanding deletes the whole group record, so members returns null.
        assertNull(members("21"));
    }

    @Test
    public void groupDetailSetsTopAndMuteOnTheImServer() throws Exception {
        // Resets the IM users and takes the service for uid 1, whose sessions are then inspected.
        ImUsers.reset();
        IMService me = ImUsers.me(1);
        QunZuDetailActivity screen = SignedIn.start(QunZuDetailActivity.class, new Intent().putExtra("GCID", "21"));
        ToggleButton top = screen.findViewById(R.id.top_toggle);
        // The toggle is clicked only after it becomes enabled.
        Harness.await(top::isEnabled);
        top.performClick();
        // The session may not exist until the server's reply is applied, so it is null-checked
        // before its topping time is read.
        Harness.await(() -> me.getSessionManager().getSession("2_21_10000") != null
                && me.getSessionManager().getSession("2_21_10000").getToppingtime() > 0);
        screen.findViewById(R.id.sheld_toggle).performClick();
        // The toast shown on success is awaited before pushshieldstatus is read, which must then
        // be 1.
        Harness.await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, (int) me.getSessionManager().getSession("2_21_10000").getPushshieldstatus());
    }

    @Test
    public void membersAreListedOwnerFirstAndSearched() throws Exception {
        MoreUserActivity screen = membersOfGroup21();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The first row after the headers is the owner, zhangwei, with the owner label.
        View owner = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("zhangwei", MemberSession.text(owner, R.id.name));
        assertEquals("群主", MemberSession.text(owner, R.id.level_tv));
        // "wang" matches only wangfang.
        searchedForOne(list, screen, "wang");
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The remaining row opens wangfang's page, uid 3.
        assertEquals("3", next(screen).getStringExtra("uid"));
    }

    @Test
    public void membersAreSearchedByChineseName() throws Exception {
        MoreUserActivity screen = membersOfGroup21();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The search also matches members by their Chinese name, leaving wangfang alone.
        searchedForOne(list, screen, "王芳");
        assertEquals("wangfang", MemberSession.text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), R.id.name));
    }

    /** lina2020 opens the member list of group 21, once its three members are shown. */
    private static MoreUserActivity membersOfGroup21() throws Exception {
        SignedIn.as("lina2020");
        MoreUserActivity screen = SignedIn.start(MoreUserActivity.class, new Intent().putExtra("gcid", "21").putExtra("level", "3"));
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The pull-to-refresh list adds headers and footers, so these are subtracted to count only
        // members; group 21 has three.
        Harness.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
        return screen;
    }

    /** Searches the member list for key and waits until one member is left. */
    private static void searchedForOne(ListView list, MoreUserActivity screen, String key) throws Exception {
        EditText search = screen.findViewById(R.id.search_et);
        search.setText(key);
        // Fires the keyboard search action, which is what starts the search here.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Harness.await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
    }

    @Test
    public void groupCreatedFromAFriendThenAnotherInvited() throws Exception {
        SignedIn.as("zhangwei");
        CreateQunZuActivity create = SignedIn.start(CreateQunZuActivity.class, new Intent());
        CustomExpandableListView friends = create.findViewById(R.id.explistview);
        Harness.await(() -> friends.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = friends.getExpandableListAdapter();
        // Builds child 0 of friend group 1 (lina2020) and clicks its row to tick it, so the button
        // then counts one pick.
        adapter.getChildView(1, 0, true, null, friends).findViewById(R.id.relativeLayout).performClick();
        assertEquals("立即创建（1）", MemberSession.text(create, R.id.confirm_bt));
        create.findViewById(R.id.confirm_bt).performClick();
        CreateQunZuFinishActivity finish = SignedIn.start(CreateQunZuFinishActivity.class, next(create));
        ((EditText) finish.findViewById(R.id.qunzu_name_et)).setText("样品群");
        finish.findViewById(R.id.confirm_bt).performClick();
        Harness.await(finish::isFinishing);
        Intent chat = next(finish);
        // PeerId of the chat intent carries the new group's gcid.
        String gcid = chat.getStringExtra("PeerId");
        assertEquals("样品群", Store.find("groupchats", "gcid", gcid).getString("name"));
        // The creator comes first, followed by the picked friend, uid 2.
        assertEquals("[1,2]", members(gcid));

        QunZuDetailActivity detail = detail(gcid);
        RecyclerView users = detail.findViewById(R.id.horizontal_recyclerview);
        // The last item of the member strip is the invite entry; a holder is created and bound at
        // that position directly, and its item_h view is clicked.
        RecyclerView.ViewHolder invite = users.getAdapter().createViewHolder(users, 0);
        users.getAdapter().bindViewHolder(invite, users.getAdapter().getItemCount() - 1);
        invite.itemView.findViewById(R.id.item_h).performClick();
        CreateQunZuActivity add = SignedIn.start(CreateQunZuActivity.class, next(detail));
        CustomExpandableListView others = add.findViewById(R.id.explistview);
        Harness.await(() -> others.getExpandableListAdapter() != null);
        // Friend group 1 is now empty, because its only friend is already in the group and is left
        // out.
        assertEquals(0, others.getExpandableListAdapter().getChildrenCount(1));
        // Child 0 of friend group 3 is ticked, which adds uid 4.
        others.getExpandableListAdapter().getChildView(3, 0, true, null, others).findViewById(R.id.relativeLayout).performClick();
        add.findViewById(R.id.confirm_bt).performClick();
        Harness.await(add::isFinishing);
        // The invited member is appended, giving [1,2,4].
        assertEquals("[1,2,4]", members(gcid));
    }

    /** Opens the first group of the list and waits for its two members other than the user. */
    private static ChooseQunZuUserActivity firstGroupsMembers(ChooseQunZuActivity groups) {
        ListView list = groups.findViewById(R.id.qunzu_lv);
        Harness.await(() -> list.getAdapter() != null);
        // Opens the first group in the list.
        list.performItemClick(null, 0, 0);
        ChooseQunZuUserActivity pick = SignedIn.start(ChooseQunZuUserActivity.class, next(groups));
        ListView rows = ((PullToRefreshListView) pick.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // Waits for the two members of that group other than the signed-in user.
        Harness.await(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        return pick;
    }

    @Test
    public void tickedMemberOfAnotherGroupIsInvited() throws Exception {
        SignedIn.as("zhangwei");
        // zhangwei is in group 22 with uid 4, so lina2020 can be invited from another group.
        QunZuDetailActivity detail = detail("22");
        RecyclerView users = detail.findViewById(R.id.horizontal_recyclerview);
        RecyclerView.ViewHolder invite = users.getAdapter().createViewHolder(users, 0);
        users.getAdapter().bindViewHolder(invite, users.getAdapter().getItemCount() - 1);
        invite.itemView.findViewById(R.id.item_h).performClick();
        CreateQunZuActivity add = SignedIn.start(CreateQunZuActivity.class, next(detail));
        // qunzu_layout leads to picking members from another group.
        add.findViewById(R.id.qunzu_layout).performClick();
        ChooseQunZuActivity groups = SignedIn.start(ChooseQunZuActivity.class, next(add));
        ChooseQunZuUserActivity pick = firstGroupsMembers(groups);
        ListView rows = ((PullToRefreshListView) pick.findViewById(R.id.pullToRefresh)).getRefreshableView();
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals("lina2020", MemberSession.text(row, R.id.name));
        row.findViewById(R.id.relativeLayout).performClick();
        assertEquals("立即邀请（1）", MemberSession.text(pick, R.id.confirm_bt));
        pick.findViewById(R.id.confirm_bt).performClick();
        Harness.await(pick::isFinishing);
        // Inviting opens the chat of group 22 and appends uid 2 to its members.
        assertEquals("2_22_10000", next(pick).getStringExtra("chat_session_key"));
        assertEquals("[1,4,2]", members("22"));
    }

    @Test
    public void groupCreatedWithAFriendAndAMemberTickedInAnotherGroup() throws Exception {
        SignedIn.as("zhangwei");
        CreateQunZuActivity create = SignedIn.start(CreateQunZuActivity.class, new Intent());
        CustomExpandableListView friends = create.findViewById(R.id.explistview);
        Harness.await(() -> friends.getExpandableListAdapter() != null);
        // Ticks child 0 of friend group 3, uid 4, before also picking from a group.
        friends.getExpandableListAdapter().getChildView(3, 0, true, null, friends).findViewById(R.id.relativeLayout).performClick();
        create.findViewById(R.id.qunzu_layout).performClick();
        ChooseQunZuActivity groups = SignedIn.start(ChooseQunZuActivity.class, next(create));
        ChooseQunZuUserActivity pick = firstGroupsMembers(groups);
        ListView rows = ((PullToRefreshListView) pick.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The second member row of the chosen group is wangfang.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount() + 1, null, rows);
        assertEquals("wangfang", MemberSession.text(row, R.id.name));
        row.findViewById(R.id.relativeLayout).performClick();
        // Going back to the group list carries the pick along, and its button now counts both
        // picks.
        pick.findViewById(R.id.back_layout).performClick();
        assertEquals("立即创建（2）", MemberSession.text(groups, R.id.confirm_bt));
        groups.findViewById(R.id.confirm_bt).performClick();
        CreateQunZuFinishActivity finish = SignedIn.start(CreateQunZuFinishActivity.class, next(groups));
        ((EditText) finish.findViewById(R.id.qunzu_name_et)).setText("报价群");
        finish.findViewById(R.id.confirm_bt).performClick();
        Harness.await(finish::isFinishing);
        // Members follow the order of picking: creator 1, friend 4, then 3 from the other group.
        assertEquals("[1,4,3]", members(next(finish).getStringExtra("PeerId")));
    }

    @Test
    public void newFriendRequestIsIgnoredOrAccepted() throws Exception {
        SignedIn.as("zhangwei");
        // wangfang (uid 3) has a pending request to zhangwei, so her page offers accepting it.
        MemberDescActivity searched = SignedIn.start(MemberDescActivity.class, new Intent().putExtra("uid", "3"));
        Harness.await(() -> "通过验证".equals(MemberSession.text(searched, R.id.verfy_bt)));
        searched.findViewById(R.id.verfy_bt).performClick();
        assertEquals(XuanzuActivity.class.getName(), next(searched).getComponent().getClassName());
        NewFsActivity list = SignedIn.start(NewFsActivity.class, new Intent());
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pullToRefresh)).getRefreshableView();
        Harness.await(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount());
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals("wangfang", MemberSession.text(row, R.id.name_tv));
        assertEquals("我是wangfang", MemberSession.text(row, R.id.note_tv));
        assertEquals("等待验证", MemberSession.text(row, R.id.status_tv));
        // Opening the request row passes from=NewFsActivity, which makes the member page show the
        // accept and ignore actions.
        rows.performItemClick(row, rows.getHeaderViewsCount(), 0);
        Intent open = next(list);
        assertEquals("NewFsActivity", open.getStringExtra("from"));

        MemberDescActivity member = SignedIn.start(MemberDescActivity.class, open);
        Harness.await(() -> "同意添加".equals(MemberSession.text(member, R.id.text2)));
        assertEquals(View.VISIBLE, member.findViewById(R.id.ns_layout).getVisibility());
        member.findViewById(R.id.liner2).performClick();
        Intent accept = next(member);
        assertEquals(XuanzuActivity.class.getName(), accept.getComponent().getClassName());
        // Accepting goes through a web page whose URL names uid 3 with type 1 and an empty gid.
        assertTrue(accept.getStringExtra("url").contains("r=userProfile/dealaddfriends") && accept.getStringExtra("url").endsWith("&touid=3&type=1&gid="));
        // liner1 ignores the request: the screen finishes and request 1 gets status 2.
        member.findViewById(R.id.liner1).performClick();
        Harness.await(member::isFinishing);
        assertEquals(2, Store.find("friendrequests", "id", "1").getInt("status"));
    }

    @Test
    public void memberPageOfAFriendOrAStranger() throws Exception {
        SignedIn.as("zhangwei");
        MemberDescActivity friend = SignedIn.start(MemberDescActivity.class, new Intent().putExtra("uid", "4"));
        Harness.await(() -> "和Ta聊天".equals(MemberSession.text(friend, R.id.verfy_bt)));
        // A friend's page shows the remark name that was set for them.
        assertEquals("备注名：刘总", MemberSession.text(friend, R.id.nickname_tv));
        friend.findViewById(R.id.remarkandgroup_layout).performClick();
        assertTrue(next(friend).getStringExtra("url").contains("r=userProfile/setFriendGroup"));
        friend.findViewById(R.id.fatie).performClick();
        assertEquals(HuitieActivity.class.getName(), next(friend).getComponent().getClassName());
        friend.findViewById(R.id.verfy_bt).performClick();
        Intent chat = next(friend);
        assertEquals(EChatActivity.class.getName(), chat.getComponent().getClassName());
        // Chatting with friend uid 4 uses the session key shown in the assertion.
        assertEquals("1_4_10000", chat.getStringExtra("chat_session_key"));

        SignedIn.as("lina2020");
        MemberDescActivity stranger = SignedIn.start(MemberDescActivity.class, new Intent().putExtra("uid", "3"));
        // lina2020 is not a friend of wangfang, so the button offers adding her.
        Harness.await(() -> "添加好友".equals(MemberSession.text(stranger, R.id.verfy_bt)));
        stranger.findViewById(R.id.verfy_bt).performClick();
        Intent add = next(stranger);
        assertEquals(RfriendsActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("3", add.getStringExtra("touid"));
    }

    @Test
    public void membersAreRecommendedAndSearched() throws Exception {
        SignedIn.as("zhangwei");
        HaoYouAddactivity screen = SignedIn.start(HaoYouAddactivity.class, new Intent());
        ListView list = screen.findViewById(R.id.listview);
        Harness.await(() -> list.getAdapter() != null);
        // Exactly one user is recommended before any search is made.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("wangfang", MemberSession.text(list.getAdapter().getView(0, null, list), R.id.groupname));
        ((EditText) screen.findViewById(R.id.edittext)).setText("liu");
        screen.findViewById(R.id.button).performClick();
        // Waits until the first row changes to the search result; the adapter is already set from
        // the recommendations.
        Harness.await(() -> "liuyang".equals(MemberSession.text(list.getAdapter().getView(0, null, list), R.id.groupname)));
        list.performItemClick(null, 0, 0);
        assertEquals("4", next(screen).getStringExtra("uid"));
    }

    @Test
    public void queryFindsFriendsAndForumGroups() throws Exception {
        SignedIn.as("zhangwei");
        QueryActivity friends = SignedIn.start(QueryActivity.class, new Intent().putExtra("flag", "FRIEND"));
        ((EditText) friends.findViewById(R.id.edittext)).setText("liu");
        friends.findViewById(R.id.button).performClick();
        ListView list = friends.findViewById(R.id.listview);
        // Waits for exactly one row that is built and starts with liuyang; the full text then adds
        // a suffix after the name.
        Harness.await(() -> list.getCount() == 1 && list.getAdapter() != null && list.getAdapter().getItem(0) != null
                && MemberSession.text(list.getAdapter().getView(0, null, list), R.id.groupname).startsWith("liuyang"));
        assertEquals("liuyang（同行）", MemberSession.text(list.getAdapter().getView(0, null, list), R.id.groupname));

        // flag QUNZU searches forum groups instead of friends.
        QueryActivity groups = SignedIn.start(QueryActivity.class, new Intent().putExtra("flag", "QUNZU"));
        ((EditText) groups.findViewById(R.id.edittext)).setText("家居");
        groups.findViewById(R.id.button).performClick();
        ListView found = groups.findViewById(R.id.listview);
        Harness.await(() -> found.getCount() == 1 && MemberSession.text(found.getAdapter().getView(0, null, found), R.id.groupname).startsWith("家居出口圈"));
    }

    @Test
    public void anEmptyMemberSearchLeavesTheRecommendedUsersToOpen() throws Exception {
        SignedIn.as("zhangwei");
        QueryActivity screen = SignedIn.start(QueryActivity.class, new Intent().putExtra("flag", "MEMBER"));
        ListView list = screen.findViewById(R.id.listview);
        Harness.await(() -> list.getCount() > 0);
        // An empty search is refused with a toast, and the recommended users stay in the list and
        // can still be opened.
        screen.findViewById(R.id.button).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, 0);
        assertEquals(MemberDescActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void contactsListGroupChatsAndFriendsAndLeadToAddingAContact() throws Exception {
        SignedIn.as("zhangwei");
        ContactsActivity screen = SignedIn.start(ContactsActivity.class, new Intent());
        ListView chats = screen.findViewById(R.id.qunzu_lv);
        CustomExpandableListView friends = screen.findViewById(R.id.explistview);
        // zhangwei has two group chats and four friend groups; both lists are awaited before
        // clicking.
        Harness.await(() -> chats.getCount() == 2 && friends.getExpandableListAdapter().getGroupCount() == 4);
        chats.performItemClick(null, 0, 0);
        assertEquals("2_21_10000", next(screen).getStringExtra("chat_session_key"));
        assertEquals("lina2020", MemberSession.text(friends.getExpandableListAdapter().getChildView(1, 0, true, null, friends), R.id.groupname));
        screen.findViewById(R.id.add_iv).performClick();
        ((android.widget.PopupWindow) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getContentView().findViewById(R.id.add_contact_layout).performClick();
        assertEquals(AddByNameActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void oldForumGroupDetailListsMembersAndIsLeft() throws Exception {
        SignedIn.as("lina2020");
        GroupDetailActivity screen = SignedIn.start(GroupDetailActivity.class, new Intent().putExtra("fid", "12"));
        Harness.await(() -> "家居出口圈".equals(MemberSession.text(screen, R.id.titletext)));
        // Old forum group 12 shows its two members in the grid.
        assertEquals(2, ((android.widget.GridView) screen.findViewById(R.id.gridview)).getAdapter().getCount());
        screen.findViewById(R.id.delete_bt).performClick();
        Harness.await(screen::isFinishing);
        // After lina2020 leaves, only uid 3 remains.
        assertEquals("[3]", Store.find("groups", "fid", "12").optJSONArray("members").toString());
    }
}

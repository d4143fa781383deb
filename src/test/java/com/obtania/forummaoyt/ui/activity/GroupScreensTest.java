/*
 * Runs the group chat and forum group screens under Robolectric and checks the results in Store or
 * in the screens' own lists and toasts. The rename and role tests show that permissions are
 * decided on the server side: a refused action leaves Store unchanged and shows a toast. Some
 * tests sign in as another user partway through, or edit Store between starting a screen and
 * clicking. This puts the server's state out of step with what the screen loaded. The search tests
 * wait for adapters and counts because results arrive after the screen starts.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.GroupsAndFriends;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Group chats and old forum groups: rename, member roles, recommended groups, search, nickname. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    /**
     * Returns the named JSON array as text, or "[]" when the row has none, so equality and
     * contains checks on a missing list do not throw; for example, members of gcid 21 after
     * removing uid 2 read "[1,3]".
     */
    private static String members(String table, String key, String id, String list) {
        JSONObject g = Store.find(table, key, id);
        return g.optJSONArray(list) == null ? "[]" : g.optJSONArray(list).toString();
    }

    @Test
    public void ownerRenamesGroupButMemberMayNot() throws Exception {
        SignedIn.as("lina2020");
        AlterGroupNameActivity screen = SignedIn.start(AlterGroupNameActivity.class,
                new Intent().putExtra("gcid", "21").putExtra("gname", "询盘互助群"));
        ((EditText) screen.findViewById(R.id.qunzu_name_et)).setText("新名字");
        screen.findViewById(R.id.confirm_bt).performClick();
        // The refused rename is seen only through the toast; the next line confirms that the
        // stored name did not change.
        Harness.await(() -> "只有群主和管理员可以修改群名称".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("询盘互助群", Store.find("groupchats", "gcid", "21").getString("name"));

        SignedIn.as("zhangwei");
        // Only gcid is passed here, not gname, and the rename still succeeds for this user.
        AlterGroupNameActivity owner = SignedIn.start(AlterGroupNameActivity.class, new Intent().putExtra("gcid", "21"));
        ((EditText) owner.findViewById(R.id.qunzu_name_et)).setText("外贸互助群");
        owner.findViewById(R.id.confirm_bt).performClick();
        Harness.await(owner::isFinishing);
        assertEquals("外贸互助群", Store.find("groupchats", "gcid", "21").getString("name"));
    }

    @Test
    public void ownerMakesMemberAdminThenRemovesHim() throws Exception {
        SignedIn.as("zhangwei");
        GroupSetActivity screen = SignedIn.start(GroupSetActivity.class, new Intent().putExtra("uid", "2")
                .putExtra("gcid", "21").putExtra("level", "1").putExtra("userLevel", "3"));
        screen.findViewById(R.id.set_guanliyuan_toggle).performClick();
        // The admin change is checked in Store, polled because the request finishes after the
        // click returns.
        Harness.await(() -> members("groupchats", "gcid", "21", "admins").contains("2"));

        screen.findViewById(R.id.group_layout).performClick();
        // Removing a member goes through a confirmation dialog; the screen acts only when its yes
        // button is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes).performClick();
        Harness.await(screen::isFinishing);
        // The remaining members keep their order once uid 2 is removed.
        assertEquals("[1,3]", members("groupchats", "gcid", "21", "members"));
    }

    @Test
    public void adminToggleTurnsBackWhenRefused() throws Exception {
        SignedIn.as("zhangwei");
        GroupSetActivity screen = SignedIn.start(GroupSetActivity.class, new Intent().putExtra("uid", "3")
                .putExtra("gcid", "21").putExtra("level", "1").putExtra("userLevel", "3"));
        // Store is changed after the screen has loaded, so the screen still offers the toggle for
        // uid 3 while the server sees uid 3 outside the group and refuses.
        Store.find("groupchats", "gcid", "21").put("members", new org.json.JSONArray("[1,2]"));
        ToggleButton admin = screen.findViewById(R.id.set_guanliyuan_toggle);
        admin.performClick();
        Harness.await(() -> "该用户不在群中".equals(ShadowToast.getTextOfLatestToast()));
        // The toggle was flipped by the click, and it must be unchecked again after the refusal
        // toast.
        assertFalse(admin.isChecked());
    }

    @Test
    public void recommendedGroupIsJoined() throws Exception {
        SignedIn.as("lina2020");
        TuiJianQunZuDialogActivity screen = SignedIn.start(TuiJianQunZuDialogActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.qunzu_lv);
        Harness.await(() -> list.getAdapter().getCount() == 1);
        // The row view is built through the adapter, and its item_layout is clicked, so selection
        // goes through the row's own listener rather than the list's item click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_layout).performClick();
        screen.findViewById(R.id.confirm).performClick();
        Harness.await(screen::isFinishing);
        // Joining appends uid 2 to the end of the existing members of gcid 22.
        assertEquals("[1,4,2]", members("groupchats", "gcid", "22", "members"));
    }

    @Test
    public void searchFindsFriendsAndGroupMembers() throws Exception {
        SignedIn.as("lina2020");
        SearchBbsHaoYouActivity screen = SignedIn.start(SearchBbsHaoYouActivity.class, new Intent());
        EditText search = screen.findViewById(R.id.search_et);
        search.setText("ng");
        // 3 is EditorInfo.IME_ACTION_SEARCH, the same action the later test passes by name.
        search.onEditorAction(3);
        ListView list = screen.findViewById(R.id.search_lv);
        // The list has no adapter until the results arrive, so waiting for non-null is the signal
        // that the search finished.
        Harness.await(() -> list.getAdapter() != null);
        GroupsAndFriends first = (GroupsAndFriends) list.getAdapter().getItem(0);
        // The first result is the friend zhangwei with type 2; the second row is a group member
        // whose html line names the group it came from.
        assertEquals("zhangwei 2", first.getName() + " " + first.getType());
        TextView from = list.getAdapter().getView(1, null, list).findViewById(R.id.html);
        assertEquals("来自于询盘互助群", from.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void oldGroupsListSearchAndNickname() throws Exception {
        SignedIn.as("lina2020");
        // An empty list is passed in, yet two rows are expected, so the screen fills its list
        // after starting rather than from this extra.
        QunzuActivity groups = SignedIn.start(QunzuActivity.class, new Intent().putExtra("list", new ArrayList<GroupsAndFriends>()));
        ListView list = groups.findViewById(R.id.qunzulist);
        Harness.await(() -> list.getAdapter().getCount() == 2);

        QunzuSearchActivity search = SignedIn.start(QunzuSearchActivity.class, new Intent());
        ListView found = search.findViewById(R.id.listview);
        // The search screen loads its own initial list first; typing waits for it so the filtered
        // result is not overwritten.
        Harness.await(() -> found.getAdapter() != null);
        EditText key = search.findViewById(R.id.edittext);
        key.setText("家居");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Harness.await(() -> found.getAdapter().getCount() == 1);

        AlterNicknameActivity nick = SignedIn.start(AlterNicknameActivity.class,
                new Intent().putExtra("fid", "12").putExtra("uid", "2").putExtra("username", "lina2020"));
        ((EditText) nick.findViewById(R.id.nick_et)).setText("李娜-家居");
        nick.findViewById(R.id.finish).performClick();
        Harness.await(nick::isFinishing);
        // The nickname is stored under the notes object of group fid 12, keyed by the uid string
        // "2".
        assertTrue(Store.find("groups", "fid", "12").getJSONObject("notes").getString("2").equals("李娜-家居"));
    }
}

/*
 * Checks the board screens against the seeded boards table: the all-boards screen, the newer home
 * fragment and the older support-library boards fragment. Expected counts come from boards(fup),
 * so changing the seeded boards changes the expected numbers without any edit to the tests. Each
 * test clicks a row and reads the fid or fname extra of the intent that the screen started.
 */
package com.obtania.forummaoyt.ui.activity;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.fragment.FragmentBlocks;
import com.obtania.forummaoyt.ui.fragment.FragmentMain;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** All boards and the old forum home: board groups with their boards; a board opens its thread list. */
@RunWith(RobolectricTestRunner.class)
public class BoardsScreensTest {

    /** Seeded boards under group fup (0: the groups; -1: every board that is no group). */
    private static int boards(int fup) {
        int n = 0;
        for (JSONObject b : Store.table("boards")) {
            // fup 0 marks a group. A negative argument counts every board whose fup is non-zero;
            // any other argument counts boards whose fup equals it. A board with no fup reads as 0
            // through optInt, so it counts as a group.
            n += fup < 0 ? (b.optInt("fup") != 0 ? 1 : 0) : (b.optInt("fup") == fup ? 1 : 0);
        }
        return n;
    }

    @Test
    public void allBoardsOpenTheChosenBoard() throws Exception {
        SignedIn.as("zhangwei");
        MoredotsActivity screen = SignedIn.start(MoredotsActivity.class, new Intent());
        ListView groups = screen.findViewById(R.id.left_lv);
        ListView boards = screen.findViewById(R.id.right_lv);
        // The board list gets its adapter only after loading, so this wait comes before any count
        // is read.
        Harness.await(() -> boards.getAdapter() != null);
        // The left list shows one row per group, that is, one per board with fup 0.
        assertEquals(boards(0), groups.getAdapter().getCount());
        // Clicks the second row of the right list, with no view and id 1; that row is expected to
        // be fid 3 with the name shown in the assertion.
        boards.performItemClick(null, 1, 1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("3 展会资讯", next.getStringExtra("fid") + " " + next.getStringExtra("fname"));
    }

    @Test
    public void oldHomeAndBoardsListTheBoards() throws Exception {
        SignedIn.as("zhangwei");
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        FragmentMain home = new FragmentMain();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        ExpandableListView groups = home.getView().findViewById(R.id.expandablelistview);
        RecyclerView tiles = home.getView().findViewById(R.id.horizontal_recyclerview);
        // The home fragment is ready once it shows two groups and one tile for each board that is
        // not a group.
        Harness.await(() -> groups.getExpandableListAdapter().getGroupCount() == 2 && tiles.getAdapter().getItemCount() == boards(-1));
        // performItemClick takes a flat position, which counts group headers, so the packed
        // position for child 0 of group 1 is converted first; that child is fid 5.
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals("5", shadowOf(host).getNextStartedActivity().getStringExtra("fid"));

        // FragmentBlocks needs the old support-library FragmentActivity as its host, so a second
        // host of that type is set up.
        android.support.v4.app.FragmentActivity old = Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class);
        FragmentBlocks blocks = new FragmentBlocks();
        old.getSupportFragmentManager().beginTransaction().add(android.R.id.content, blocks).commitNow();
        ListView boards = blocks.getView().findViewById(R.id.right_lv);
        // Waits until the list holds exactly the boards under group 1.
        Harness.await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() == boards(1));
        boards.performItemClick(null, 0, 0);
        assertEquals("询盘技巧", shadowOf(old).getNextStartedActivity().getStringExtra("fname"));
    }
}

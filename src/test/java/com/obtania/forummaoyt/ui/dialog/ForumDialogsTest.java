/*
 * Before each test, Harness.start, Store.reset and LocalApplication.onCreate give the dialogs a
 * running server, fresh data and the application cache. Each test opens a dialog or popup on a
 * bare Activity, clicks one control and checks what comes back. In the first test the listeners
 * append to calls, so the final string checks both which callbacks fired and in what order.
 */
package com.obtania.forummaoyt.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Forum;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.bean.ViewThread;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.Harness;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The forum's dialogs and popups: action sheet, rules dialog, menu, notice, board picker. */
@RunWith(RobolectricTestRunner.class)
public class ForumDialogsTest {
    private Activity host;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Harness.start();
        Store.reset();
        // This sets up LocalApplication.cache, which the notice test writes the user into.
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        host = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void actionSheetRulesAndMenuReportTheChoice() {
        // Mode 1 hides the edit row, as the assertion below checks.
        BottomDialog sheet = new BottomDialog(host, R.style.DialogTheme, 1);
        ViewThread thread = new ViewThread();
        sheet.setViewThread(thread);
        sheet.setPostion(4);
        sheet.setYesOnclickListener(new BottomDialog.onYesOnclickListener() {
            public void alterOnclick(ViewThread t, int p) { calls.add("alter"); }
            public void deleteOnClick(ViewThread t, int p) { calls.add("delete"); }
            public void pinglubOnClick(ViewThread t, int p) { calls.add("pinglun"); }
            // Records whether the dialog passed back the same thread object and the position set
            // above, which gives "jubao true 4".
            public void jubaoOnClick(ViewThread t, int p) { calls.add("jubao " + (t == thread) + " " + p); }
            public void cancleOnClick(ViewThread t, int p) { calls.add("cancel"); }
        });
        sheet.show();
        assertEquals(View.GONE, sheet.findViewById(R.id.alter_layout).getVisibility());
        sheet.findViewById(R.id.jubao_layout).performClick();

        // The editor is hidden (content_ev GONE), so confirming passes empty content, which is
        // recorded as "yes[]".
        TailDialog rules = new TailDialog(host, "发帖须知", "", "请遵守版规", "不同意", "同意");
        rules.setOnClickListener(new TailDialog.OnclickListener() {
            public void onYesOnclick(String content) { calls.add("yes[" + content + "]"); }
            public void onNoClick() { calls.add("no"); }
        });
        rules.show();
        assertEquals(View.GONE, rules.findViewById(R.id.content_ev).getVisibility());
        assertEquals("同意", ((TextView) rules.findViewById(R.id.confirm)).getText().toString());
        rules.findViewById(R.id.confirm).performClick();

        IndexPopWindow menu = new IndexPopWindow(host);
        menu.setOnClickBack(new IndexPopWindow.OnClickBack() {
            public void send() { calls.add("send"); }
            public void reply() { calls.add("reply"); }
            public void newtiezi() { calls.add("new"); }
        });
        menu.showAsDropDown(host.getWindow().getDecorView());
        menu.getContentView().findViewById(R.id.new_tiezi_layout).performClick();
        // Choosing an item also dismisses the popup.
        assertFalse(menu.isShowing());
        // Exactly three entries: no cancel, no, send or reply callback fired along the way.
        assertEquals("[jubao true 4, yes[], new]", calls.toString());
    }

    @Test
    public void closingTheNoticeRemembersTheDay() {
        User user = new User();
        user.setEc_uid("1");
        // The cached user's ec_uid of 1 becomes the suffix of the preference key checked below.
        LocalApplication.cache.put("USER", user);
        GuangGaoDialog notice = new GuangGaoDialog(host, host, "", "论坛维护通知", () -> { });
        notice.showCinsdialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The test checks only that a value of at least six characters was stored under the user's
        // key, not its format.
        assertTrue(SharePreferencesUtil.getInstance().getStringValue("closetime3&ec_uid=1").length() >= 6);
    }

    @Test
    public void boardPickerListsGroupsAndHandsBackTheBoard() {
        AtomicReference<Forum> picked = new AtomicReference<>();
        BanKuaiPopWindow picker = new BanKuaiPopWindow(host);
        picker.setOnClickBack(picked::set);
        picker.showAsDropDown(host.getWindow().getDecorView());
        ListView left = picker.getContentView().findViewById(R.id.left_lv);
        ListView right = picker.getContentView().findViewById(R.id.right_lv);
        Harness.await(() -> right.getAdapter() != null);
        // Counts top-level boards (fup 0) in the store, so the expected group count follows the
        // data instead of a fixed number.
        int groups = 0;
        for (JSONObject b : Store.table("boards")) {
            groups += b.optInt("fup") == 0 ? 1 : 0;
        }
        assertEquals(groups, left.getAdapter().getCount());
        // Clicks the item at position 1 of the right list; the picked board's name is checked and
        // the picker must close.
        right.performItemClick(null, 1, 1);
        assertEquals("展会资讯", picked.get().getName());
        assertFalse(picker.isShowing());
    }
}

/*
 * Tests the enquiry screens as member 1: their own enquiry list, the enquiry detail, the browsing
 * history and search. Each screen is built through start, and its rows are read from the ListView
 * inside the pull-to-refresh widget. Screens load their rows asynchronously, so every check first
 * waits with Harness.await until the expected rows appear, then compares titles taken from the
 * adapter by topics. In the history test, the detail screen must be opened before the history
 * screen, because the history check expects that enquiry at the top.
 */
package com.obtania.forummaoyt.ui.activity;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static com.obtania.forummaoyt.ui.activity.MemberSession.topics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubserver.Harness;

/** My enquiries, enquiry detail, browsing history and search against the stand-in server (user 1). */
@RunWith(RobolectricTestRunner.class)
public class XunpanScreensTest {

    @Before
    public void setUp() throws Exception {
        // Logging in must come before any screen starts, because each screen requests data for the
        // member who is logged in.
        MemberSession.login(1);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass fills in the target component, so callers only supply extras; setup() runs the
        // lifecycle through resume, which triggers each screen's first load.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.pullToRefresh)).getRefreshableView();
    }

    @Test
    public void memberEnquiryScreenListsMyEnquiriesNewestFirst() {
        MaoytEnquiryActivity a = start(MaoytEnquiryActivity.class, new Intent().putExtra("src_type", "wz").putExtra("is_wz", true));
        // The load finishes after setup returns; asserting without waiting would see an empty
        // adapter.
        Harness.await(() -> topics(list(a).getAdapter()).size() == 2);
        assertEquals(Arrays.asList("Solar panels 450W", "Ceramic tiles 600x600"), topics(list(a).getAdapter()));
    }

    @Test
    public void enquiryScreenOpenedByAPushListsEnquiriesAndItsBackIconClosesIt() {
        // A screen opened from a push carries only "index" and no src_type or is_wz extras, so
        // this covers the push entry path.
        MaoytEnquiryActivity a = start(MaoytEnquiryActivity.class, new Intent().putExtra("index", 2));
        Harness.await(() -> topics(list(a).getAdapter()).size() == 2);
        assertTrue(list(a).isShown());
        // The back icon must finish the activity itself, which isFinishing confirms without a real
        // window stack.
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void openedCentreEnquiryJoinsTheBrowsingHistory() {
        // Opening enquiry 6 with type "all" is what adds it to the browsing history checked below.
        XunpanDetailsActivity d = start(XunpanDetailsActivity.class, new Intent().putExtra("id", 6).putExtra("type", "all"));
        Harness.await(() -> !text(d, R.id.topic).isEmpty());
        assertEquals("Portable solar generator", text(d, R.id.topic));
        assertEquals("Need 200 units with CE.", text(d, R.id.content));

        HistoryXunPanActivity h = start(HistoryXunPanActivity.class, new Intent());
        Harness.await(() -> topics(list(h).getAdapter()).size() == 2);
        // The enquiry opened just above comes first, which shows that the history is ordered
        // newest first.
        assertEquals(Arrays.asList("Portable solar generator", "Office chairs OEM"), topics(list(h).getAdapter()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void historyPulledUpOnItsLastPageKeepsItsRows() throws Exception {
        HistoryXunPanActivity h = start(HistoryXunPanActivity.class, new Intent());
        Harness.await(() -> !topics(list(h).getAdapter()).isEmpty());
        int rows = topics(list(h).getAdapter()).size();
        PullToRefreshListView pull = h.findViewById(R.id.pullToRefresh);
        // PullToRefreshBase keeps its listener in a private field with no getter, so reflection
        // reads it and calls onPullUpToRefresh directly instead of simulating a drag.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) listener.get(pull)).onPullUpToRefresh(pull);
        // The wait ends on either outcome, the toast text or a change in row count, so it cannot
        // hang; the assertion then requires that the count did not change.
        Harness.await(() -> "没有更多询盘了".equals(ShadowToast.getTextOfLatestToast()) || topics(list(h).getAdapter()).size() != rows);
        assertEquals(rows, topics(list(h).getAdapter()).size());
    }

    @Test
    public void searchFindsKeywordInTheChosenListAndAsksForAWord() {
        SearchXunpanActivity product = start(SearchXunpanActivity.class, new Intent().putExtra("lable", 3));
        EditText word = product.findViewById(R.id.search_et);
        // With an empty field the search only shows a prompt toast, which is checked before any
        // text is typed.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        word.setText("solar");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Harness.await(() -> !topics(list(product).getAdapter()).isEmpty());
        assertEquals(Arrays.asList("Solar garden lamps"), topics(list(product).getAdapter()));

        // "lable" selects which list is searched: 3 gave the product list above, 1 gives the
        // centre list here. Typing "SOLAR" in capitals still finds a lowercase title, so matching
        // ignores case.
        SearchXunpanActivity centre = start(SearchXunpanActivity.class, new Intent().putExtra("lable", 1));
        ((EditText) centre.findViewById(R.id.search_et)).setText("SOLAR");
        ((EditText) centre.findViewById(R.id.search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Harness.await(() -> !topics(list(centre).getAdapter()).isEmpty());
        assertEquals(Arrays.asList("Portable solar generator"), topics(list(centre).getAdapter()));
    }
}

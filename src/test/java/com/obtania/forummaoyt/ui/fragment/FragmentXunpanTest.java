/*
 * Tests the enquiry tab and the enquiry fragments it holds, as member 1. setUp builds a bare
 * FragmentActivity, and show attaches a fragment with commitNow so that getView is ready at once.
 * list returns the refreshable ListView. part scans the adapter for entries that are not
 * XunpanModel, which are the header and footer rows, and returns the first view with the given id.
 * tearDown drives the host to destroy, so fragments do not outlive a test.
 */
package com.obtania.forummaoyt.ui.fragment;

import static com.obtania.forummaoyt.ui.activity.MemberSession.text;
import static com.obtania.forummaoyt.ui.activity.MemberSession.topics;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.activity.MemberSession;
import com.obtania.forummaoyt.ui.activity.SearchXunpanActivity;
import com.obtania.forummaoyt.ui.activity.XunpanDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubserver.Harness;

/** The enquiry tab and the enquiry lists it holds, against the stand-in server (user 1). */
@RunWith(RobolectricTestRunner.class)
public class FragmentXunpanTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        MemberSession.login(1);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private <T extends Fragment> T show(T fragment) {
        // commit() would defer the transaction, and getView() would still be null when the test
        // reads it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static ListView list(Fragment f) {
        return ((PullToRefreshListView) f.getView().findViewById(R.id.pullToRefresh)).getRefreshableView();
    }

    /** The view with id inside the list's header or footer rows. */
    private static <V extends View> V part(ListView lv, int id) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Only header and footer entries are searched; data rows are skipped even if they
            // contain the id.
            if (!(lv.getAdapter().getItem(i) instanceof XunpanModel)) {
                V found = lv.getAdapter().getView(i, null, lv).findViewById(id);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no header or footer row holds the id; callers dereference it, so a missing id
        // fails the test.
        return null;
    }

    @Test
    public void tabShowsMemberTypeProductsHistoryAndUnreadCounts() {
        View v = show(new FragmentXunpan()).getView();
        // Both blocks load separately, so the wait requires both to be visible before reading
        // labels.
        Harness.await(() -> v.findViewById(R.id.xunpan_product).getVisibility() == View.VISIBLE
                && v.findViewById(R.id.history_sum_layout).getVisibility() == View.VISIBLE);
        assertEquals("旺站询盘", text(v, R.id.huiyuan_type_tv));
        assertEquals("1", text(v, R.id.history_sum));

        // Switching to the "my" tab changes the label and reloads the count, hence the second
        // wait.
        v.findViewById(R.id.xunpan_my).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.xunpan_my_layout).getVisibility());
        assertEquals("未读询盘", text(v, R.id.unread_or_history));
        Harness.await(() -> "1".equals(text(v, R.id.history_sum)));
        v.findViewById(R.id.search_layout).performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchXunpanActivity.class.getName(), search.getComponent().getClassName());
        // The search opened from the "my" tab asks for list 2.
        assertEquals(2, search.getIntExtra("lable", 0));
    }

    @Test
    public void centreListsRecommendedAndLatestThenNarrowsByCategory() {
        XunpanCenterFragment f = show(new XunpanCenterFragment());
        Harness.await(() -> topics(list(f).getAdapter()).size() == 2);
        assertEquals(Arrays.asList("Portable solar generator", "Office chairs OEM"), topics(list(f).getAdapter()));
        // The recommended list sits inside a header row of the main list, so it is found through
        // part.
        ListView tj = part(list(f), R.id.tj_lv);
        assertEquals(Arrays.asList("Inquiry for LED panel lights"), topics(tj.getAdapter()));
        ListView cates = part(list(f), R.id.fenlei_lv);
        Harness.await(() -> cates.getAdapter().getCount() == 2);
        assertEquals("电子电气(2)", text(cates.getAdapter().getView(0, null, cates), R.id.cate_name_tv));

        // Picking the first category narrows the main list to one row and replaces the categories
        // with that category's subcategories. These update separately, so the wait covers all
        // three conditions.
        cates.performItemClick(null, 0, 0);
        Harness.await(() -> topics(list(f).getAdapter()).size() == 1 && cates.getAdapter().getCount() == 2
                && "LED照明(1)".equals(text(cates.getAdapter().getView(0, null, cates), R.id.cate_name_tv)));
        assertEquals(Arrays.asList("Portable solar generator"), topics(list(f).getAdapter()));
        assertEquals("符合询盘", ((TextView) part(list(f), R.id.xunpan_title)).getText().toString());
        // In the narrowed view the top block is hidden and the title row changes, both read from
        // header rows.
        assertEquals(View.GONE, part(list(f), R.id.top_lauout).getVisibility());

        ListView rows = list(f);
        // Clicks every data row; after narrowing only one remains, so the first started activity
        // is for enquiry 6.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof XunpanModel) {
                rows.getAdapter().getView(i, null, rows).performClick();
            }
        }
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(XunpanDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(6, open.getIntExtra("id", 0));
        assertEquals("all", open.getStringExtra("type"));
    }

    @Test
    public void productEnquiriesListOnlyTheMembersProductPosts() {
        ProductXunpanFragment f = show(new ProductXunpanFragment());
        Harness.await(() -> !topics(list(f).getAdapter()).isEmpty());
        assertEquals(Arrays.asList("Solar garden lamps"), topics(list(f).getAdapter()));
    }
}

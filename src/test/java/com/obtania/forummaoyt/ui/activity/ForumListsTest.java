/*
 * Exercises the forum list screens against the stub Store: the home fragment, a board's threads, a
 * member's posts and replies, favourites, coins and the composer with an image. Tests add Store
 * rows, start a screen signed in and check counts through three helpers. count reads a
 * RecyclerView adapter, rows unwraps a pull-to-refresh list's header adapter, and
 * pagesAskedOnScrollingToTheEndTwice records the page number of every queued Volley request with a
 * given tag. The paging tests work in steps of 10 rows, and they check that reaching the end twice
 * before an answer arrives asks for the next page once.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.Block;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.fragment.FragmentIndex;
import com.yongchun.library.view.ImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.Harness;
import stubserver.Store;

/** Forum home, a board's thread list, one's posts and replies, favourites, coins and a new thread. */
@RunWith(RobolectricTestRunner.class)
public class ForumListsTest {

    /**
     * A list with no adapter yet counts as empty, so wait conditions can check it before the first
     * page arrives.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The pages a list asks for when it is scrolled to its end, back up and to its end again before any answer. */
    private static String pagesAskedOnScrollingToTheEndTwice(RecyclerView list, String tag) {
        // Gathers the page numbers in the order the requests are queued.
        List<String> asked = new ArrayList<>();
        RequestQueue.RequestEventListener pageAsked = (r, event) -> {
            // The listener sees every request queued on the shared queue, so it keeps only those
            // whose tag matches. The regex keeps just the page number, so a URL such as
            // ...?fid=3&page=2 records 2, while a URL with no page parameter is recorded whole.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && tag.equals(r.getTag())) {
                asked.add(r.getUrl().replaceAll(".*[?&]page=(\\d+).*", "$1"));
            }
        };
        HelperVolley.getInstance().getRequestQueue().addRequestEventListener(pageAsked);
        // Scrolling far past the end, back up 100 pixels and past the end again all happens before
        // the test waits for any answer, so a duplicate request for the same page would appear as
        // a second entry.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        // Removing the listener keeps requests from later steps out of the result.
        HelperVolley.getInstance().getRequestQueue().removeRequestEventListener(pageAsked);
        // The list prints as [2] when exactly one request, for page 2, was queued.
        return asked.toString();
    }

    private static ListAdapter rows(PullToRefreshListView list) {
        ListAdapter a = ((ListView) list.getRefreshableView()).getAdapter();
        // The inner ListView may hold a HeaderViewListAdapter around the real one; unwrapping it
        // makes getCount return data rows only, without header or footer views.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void forumHomeShowsFixedBoardsCarouselAndBlocks() throws Exception {
        // This test does not use SignedIn, so it starts the stub server, resets the Store and runs
        // LocalApplication's onCreate with the test application before the fragment makes its
        // requests.
        Harness.start();
        Store.reset();
        new LocalApplication().onCreate(RuntimeEnvironment.getApplication());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches FragmentIndex at once, so its views can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentIndex()).commitNow();
        ExpandableListView blocks = host.findViewById(R.id.expandablelistview);
        Harness.await(() -> blocks.getExpandableListAdapter() != null);
        // The block list has three groups, with the latest-threads group first and its first child
        // a Block with the asserted subject.
        assertEquals(3, blocks.getExpandableListAdapter().getGroupCount());
        assertEquals("最新帖子", blocks.getExpandableListAdapter().getGroup(0));
        assertEquals("第十届外贸视频洽谈会报名", ((Block) blocks.getExpandableListAdapter().getChild(0, 0)).getSubject());
        RecyclerView boards = host.findViewById(R.id.horizontal_recyclerview);
        // Six fixed boards are expected in the horizontal list.
        assertEquals(6, count(boards));
        ViewGroup slide = host.findViewById(R.id.slide_image);
        ViewPager pager = null;
        // The slide view has other children besides the pager; the loop keeps the last ViewPager
        // it finds among them.
        for (int i = 0; i < slide.getChildCount(); i++) {
            pager = slide.getChildAt(i) instanceof ViewPager ? (ViewPager) slide.getChildAt(i) : pager;
        }
        assertEquals(2, pager.getAdapter().getCount());

        // The first board's view holder exists only after layout, so the click waits for it.
        Harness.await(() -> boards.findViewHolderForAdapterPosition(0) != null);
        boards.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent board = shadowOf(host).getNextStartedActivity();
        assertEquals(MainNextActivity.class.getName(), board.getComponent().getClassName());
        // The first board opens MainNextActivity with fid 2 and its board name as extras.
        assertEquals("2", board.getStringExtra("fid"));
        assertEquals("询盘技巧", board.getStringExtra("fname"));
    }

    @Test
    public void boardListPagesOnScrollingToTheEnd() throws Exception {
        SignedIn.as("zhangwei");
        // Twenty added threads in board 3 are expected to make 21 with the board's existing
        // thread, as the last wait shows. lastpost cycles days 01 to 09 through i % 9 + 1: i = 9
        // gives 2024-05-01 and i = 10 gives 2024-05-02.
        for (int i = 1; i <= 20; i++) {
            Store.insert("threads", "tid", new JSONObject().put("fid", 3).put("authorid", 2).put("author", "lina2020")
                    .put("subject", "展会问答" + i).put("message", "内容" + i).put("views", 0).put("replies", 0)
                    .put("lastpost", "2024-05-0" + (i % 9 + 1) + " 10:00").put("displayorder", 0));
        }
        MainNextActivity a = SignedIn.start(MainNextActivity.class, new Intent().putExtra("fid", "3").putExtra("fname", "展会资讯"));
        assertEquals("展会资讯", text(a, R.id.titletext));
        RecyclerView list = a.findViewById(R.id.v_recyclerview);
        // The first page shows 10 threads.
        Harness.await(() -> count(list) == 10);
        // The tag passed must be the one this screen's page requests carry, or nothing is recorded
        // and the result is [].
        assertEquals("[2]", pagesAskedOnScrollingToTheEndTwice(list, "FRAGMENTMAINNEXTSTRINGREQUEST"));
        Harness.await(() -> count(list) == 20);
        // Another scroll back and to the end asks for the third page, which holds the one
        // remaining thread.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        Harness.await(() -> count(list) == 21);
    }

    @Test
    public void myRepliesScrolledToTheEndAgainWhileAPageLoadsAskForItOnce() throws Exception {
        SignedIn.as("zhangwei");
        // Twenty-five added replies give the reply list more than two pages of 10.
        for (int i = 1; i <= 25; i++) {
            Store.insert("posts", "pid", new JSONObject().put("tid", 3).put("authorid", 1).put("author", "zhangwei")
                    .put("message", "回复" + i).put("dateline", "2024-05-01 10:00"));
        }
        HuitieActivity replies = SignedIn.start(HuitieActivity.class,
                new Intent().putExtra("uid", "1").putExtra("flag", 1).putExtra("tag", "huitie"));
        RecyclerView list = replies.findViewById(R.id.v_recyclerview);
        Harness.await(() -> count(list) == 10);
        // Scrolling to the end again while page 2 is still loading must not queue a second request
        // for page 2.
        assertEquals("[2]", pagesAskedOnScrollingToTheEndTwice(list, "FRAGMENTTREPLYSTRINGREQUEST"));
        Harness.await(() -> count(list) == 20);
    }

    @Test
    public void myPostsAndMyReplies() throws Exception {
        SignedIn.as("zhangwei");
        // new Intent(mine) copies the uid and flag extras, so the two screens differ only in tag:
        // fatie for posts and huitie for replies.
        Intent mine = new Intent().putExtra("uid", "1").putExtra("flag", 1);
        HuitieActivity posts = SignedIn.start(HuitieActivity.class, new Intent(mine).putExtra("tag", "fatie"));
        assertEquals("我的发帖", text(posts, R.id.title));
        // Posts are shown in a pull-to-refresh ListView and replies in a RecyclerView, so the two
        // counts are read through different helpers.
        PullToRefreshListView list = posts.findViewById(R.id.pullToRefresh);
        Harness.await(() -> rows(list).getCount() == 2);

        HuitieActivity replies = SignedIn.start(HuitieActivity.class, new Intent(mine).putExtra("tag", "huitie"));
        assertEquals("我的回帖", text(replies, R.id.title));
        RecyclerView replyList = replies.findViewById(R.id.v_recyclerview);
        Harness.await(() -> count(replyList) == 1);
    }

    @Test
    public void myPostsClosedWhileAPostIsDeletedIgnoreTheReply() throws Exception {
        SignedIn.as("zhangwei");
        // The screen is kept as a controller so the test can drive its lifecycle and destroy it by
        // hand.
        ActivityController<HuitieActivity> screen = Robolectric.buildActivity(HuitieActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HuitieActivity.class).putExtra("uid", "1").putExtra("flag", 1).putExtra("tag", "fatie")).setup();
        PullToRefreshListView list = screen.get().findViewById(R.id.pullToRefresh);
        Harness.await(() -> rows(list).getCount() == 2);
        MemberSession.answeredAfter("delTieZi", () -> { // the server answers only after the screen closed
            // Inside the block, row 0 is swipe-deleted, the delete is confirmed in the dialog, and
            // the screen is paused, stopped and destroyed in lifecycle order.
            rows(list).getView(0, null, list.getRefreshableView()).findViewById(R.id.swipe_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
            screen.pause().stop().destroy();
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void myPostsPullUpLoadsTheLastPage() throws Exception {
        SignedIn.as("zhangwei");
        // Nine more threads by member 1 bring the posts list to 11: a first page of 10 and a last
        // page with one.
        for (int i = 1; i <= 9; i++) {
            Store.insert("threads", "tid", new JSONObject().put("fid", 3).put("authorid", 1).put("author", "zhangwei")
                    .put("subject", "展会问答" + i).put("message", "内容" + i).put("lastpost", "2024-05-01 10:00"));
        }
        HuitieActivity posts = SignedIn.start(HuitieActivity.class,
                new Intent().putExtra("uid", "1").putExtra("flag", 1).putExtra("tag", "fatie"));
        PullToRefreshListView list = posts.findViewById(R.id.pullToRefresh);
        Harness.await(() -> rows(list).getCount() == 10);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) ReflectionHelpers.getField(list, "mOnRefreshListener2"))
                .onPullUpToRefresh(list);
        Harness.await(() -> rows(list).getCount() == 11);
    }

    @Test
    public void favouritesListOpensTheThread() throws Exception {
        SignedIn.as("zhangwei");
        // Adds a favourite of thread 2 for member 1 straight into the Store table.
        Store.table("favorites").add(new JSONObject().put("uid", 1).put("tid", 2).put("dateline", "2024-06-01 08:00"));
        CollectsActivity a = SignedIn.start(CollectsActivity.class, new Intent());
        PullToRefreshListView list = a.findViewById(R.id.my_list);
        // rows may be null before the adapter is set, so the check guards against that before
        // counting.
        Harness.await(() -> rows(list) != null && rows(list).getCount() == 1);
        ListView lv = list.getRefreshableView();
        // The click uses position 1 because the count above reads one data row through the
        // unwrapped adapter, while the click goes to the raw ListView, where position 0 is the
        // pull-to-refresh header.
        lv.performItemClick(null, 1, 1);
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("TID"));
    }

    @Test
    public void coinsShowTheAccountsCoins() throws Exception {
        SignedIn.as("zhangwei");
        PointsActivity a = SignedIn.start(PointsActivity.class, new Intent());
        // The coins screen must show 120 once its data has loaded.
        Harness.await(() -> text(a, R.id.points).equals("120"));
    }

    @Test
    public void newThreadWithAnImageOpensTheThread() throws Exception {
        SignedIn.as("zhangwei");
        // The image loader is set up and the storage and media permissions are granted before the
        // composer opens, since it reads and shows the picked image.
        LocalApplication.initImageLoader(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 by 20 PNG made with ImageIO is registered as the content stream of the media URI,
        // so reading that URI through the content resolver returns an image that can be decoded.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        ActivityEditor e = SignedIn.start(ActivityEditor.class, new Intent().putExtra("flag", "newnote"));
        assertEquals("发表新帖", text(e, R.id.title));
        e.findViewById(R.id.chooseimage).performClick();
        Intent selector = shadowOf(e).getNextStartedActivity();
        ImageSelectorActivity s = Robolectric.buildActivity(ImageSelectorActivity.class, selector).setup().get();
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(e).receiveResult(selector, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        EditText body = e.findViewById(R.id.edit);
        ImageSpan[] shown = body.getText().getSpans(0, body.length(), ImageSpan.class);
        // The inline span's bitmap keeps the picked image's 20 pixel width.
        assertEquals(20, ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getWidth());
        // getEditText turns the body into the text to be posted; the [attach]1001[/attach] marker
        // in it shows the image is now referenced as attachment 1001.
        Harness.await(() -> e.getEditText(body, new ArrayList<>()).contains("[attach]1001[/attach]"));
        ((EditText) e.findViewById(R.id.subject)).setText("新品发布");
        // The text is inserted at offset 0, ahead of the marker, which is why the stored message
        // must start with the text followed by the marker.
        body.getText().insert(0, "新款展示架");
        e.findViewById(R.id.right_tv).performClick();
        // peekNextStartedActivity leaves the Intent in the queue, so the next line can still take
        // it.
        Harness.await(() -> shadowOf(e).peekNextStartedActivity() != null);
        Intent thread = shadowOf(e).getNextStartedActivity();
        assertEquals(NoteDescActivity.class.getName(), thread.getComponent().getClassName());
        JSONObject t = Store.find("threads", "tid", thread.getStringExtra("TID"));
        assertEquals("187", t.getString("fid"));
        assertTrue(t.getString("message"), t.getString("message").startsWith("新款展示架[attach]1001[/attach]"));
        assertEquals(1, t.getInt("attachment"));
        // A new thread leaves the reputation toast as the latest one.
        assertEquals("恭喜您，威望+2", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks the thread screen as different members against the stub Store. open starts it by TID and
 * returns once the adapter holds the expected number of floors, and toast and dialogWith give the
 * tests their other wait points. Actions on a floor start from the adapter's onNDAReplyClick,
 * which brings up an options dialog, and each test then checks both the screen and the Store row
 * the action changed. The enrolment test calls the WebView's injected JavaScript object and the
 * adapter's toEnroll directly, to reach both the incomplete-profile path and the successful one.
 */
package com.obtania.forummaoyt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obtania.forummaoyt.ui.activity.MemberSession.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.adapter.NoteDescVerticalAdapter;
import com.obtania.forummaoyt.util.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import stubserver.Harness;
import stubserver.Store;

/** A thread's screen: its floors, replying, favourites, reports, own posts and event enrolment. */
@RunWith(RobolectricTestRunner.class)
public class ForumThreadTest {

    private static NoteDescActivity open(String tid, int floors) {
        NoteDescActivity a = SignedIn.start(NoteDescActivity.class, new Intent().putExtra("TID", tid));
        // The floor count includes the thread's first post; thread 1 has 3 floors because it has 2
        // replies.
        Harness.await(() -> adapter(a).getItemCount() == floors);
        return a;
    }

    private static NoteDescVerticalAdapter adapter(Activity a) {
        return (NoteDescVerticalAdapter) ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter();
    }

    private static void toast(String text) {
        // String.valueOf turns a null latest toast into the text null, so the comparison does not
        // throw before any toast has been shown.
        Harness.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The dialog shown last, once one holding the view id is up. */
    private static Dialog dialogWith(int id) {
        // The latest dialog may still be an earlier one, so the wait ends only when the latest
        // dialog holds the requested view.
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void threadShowsSubjectCountsAndFloors() throws Exception {
        SignedIn.as("wangfang");
        NoteDescActivity a = open("1", 3);
        assertEquals("如何判断询盘的真实性", text(a, R.id.notetitle));
        // views reads 231 both on screen and in the Store after the open.
        assertEquals("231", text(a, R.id.see));
        assertEquals("2", text(a, R.id.reply));
        assertEquals("3楼", text(a, R.id.last_foor_tv));
        assertEquals(231, Store.find("threads", "tid", "1").getInt("views"));
    }

    @Test
    public void replyCarriesTheUploadedImage() throws Exception {
        SignedIn.as("lina2020");
        NoteDescActivity a = open("2", 2);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        // A 20 by 20 PNG written to the cache directory is returned as the camera result by file
        // URI; the wait ends when cameranums becomes visible.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        a.findViewById(R.id.camera).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Harness.await(() -> a.findViewById(R.id.cameranums).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.input)).setText("附上报价单截图");
        a.findViewById(R.id.fasong).performClick();
        Harness.await(() -> adapter(a).getItemCount() == 3);
        // The newest post is the last row of the posts table. Its message must start with the
        // typed text and contain the aid 1001 attachment link.
        String message = Store.table("posts").get(Store.table("posts").size() - 1).getString("message");
        assertTrue(message, message.startsWith("附上报价单截图") && message.contains("forum/attachment&aid=1001"));
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        SignedIn.as("zhangwei");
        NoteDescActivity a = open("3", 1);
        Thread.sleep(1100);
        a.findViewById(R.id.keep).performClick();
        toast("收藏成功");
        assertEquals(1, Store.table("favorites").size());
        Thread.sleep(1100);
        // The second click on the same button removes the favourite, so the table is empty again.
        a.findViewById(R.id.keep).performClick();
        toast("已取消收藏");
        assertEquals(0, Store.table("favorites").size());
    }

    @Test
    public void reportSendsTheReasonForTheFloor() throws Exception {
        SignedIn.as("wangfang");
        NoteDescActivity a = open("1", 3);
        // Opens the options for the floor at position 1; the report below is stored with pid 1.
        adapter(a).onNDAReplyClick(1);
        dialogWith(R.id.jubao_layout).findViewById(R.id.jubao_layout).performClick();
        Dialog report = dialogWith(R.id.content_ev);
        // Confirming with an empty report field must first produce the enter-content toast.
        report.findViewById(R.id.confirm).performClick();
        toast("请输入举报内容");
        ((EditText) report.findViewById(R.id.content_ev)).setText("广告帖");
        report.findViewById(R.id.confirm).performClick();
        toast("举报成功");
        JSONObject row = Store.table("reports").get(0);
        assertEquals("广告帖", row.getString("message"));
        assertEquals("1", row.getString("pid"));
    }

    @Test
    public void deleteOwnReplyOnly() throws Exception {
        SignedIn.as("wangfang");
        NoteDescActivity a = open("1", 3);
        // wangfang deletes the floor at position 2, post 2. The floor count drops from 3 to 2, and
        // the thread's replies counter drops from 2 to 1.
        adapter(a).onNDAReplyClick(2);
        dialogWith(R.id.delete_layout).findViewById(R.id.delete_layout).performClick();
        dialogWith(R.id.yes).findViewById(R.id.yes).performClick();
        toast("删除成功");
        assertEquals(2, adapter(a).getItemCount());
        assertTrue(Store.find("posts", "pid", "2") == null);
        assertEquals(1, Store.find("threads", "tid", "1").getInt("replies"));
    }

    @Test
    public void editOwnThreadSavesSubjectAndText() throws Exception {
        SignedIn.as("zhangwei");
        NoteDescActivity a = open("1", 3);
        // Position 0 is the thread itself, and zhangwei opens the edit option; the editor is
        // started with flag alternote.
        adapter(a).onNDAReplyClick(0);
        dialogWith(R.id.alter_layout).findViewById(R.id.alter_layout).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("alternote", edit.getStringExtra("flag"));
        ActivityEditor e = SignedIn.start(ActivityEditor.class, edit);
        Harness.await(() -> text(e, R.id.subject).equals("如何判断询盘的真实性"));
        // The editor shows the thread's board name along with its current subject.
        assertEquals("询盘技巧", text(e, R.id.bnankuai_tv));
        ((EditText) e.findViewById(R.id.subject)).setText("如何快速判断询盘真假");
        ((EditText) e.findViewById(R.id.edit)).setText("看邮箱、网站和询问细节。");
        e.findViewById(R.id.right_tv).performClick();
        Harness.await(e::isFinishing);
        JSONObject t = Store.find("threads", "tid", "1");
        assertEquals("如何快速判断询盘真假", t.getString("subject"));
        assertEquals("看邮箱、网站和询问细节。", t.getString("message"));
    }

    @Test
    public void enrolInAnEventAndLeaveItsPage() throws Exception {
        JSONObject u = SignedIn.as("lina2020");
        // Moving thread 5 into board StringUtil.ENROLL_FID gives its page the injectedEnrollObject
        // JavaScript interface looked up below.
        Store.find("threads", "tid", "5").put("fid", StringUtil.ENROLL_FID);
        NoteDescActivity a = open("5", 1);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        Harness.await(() -> list.findViewHolderForAdapterPosition(0) != null);
        WebView page = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content);
        Object js = shadowOf(page).getJavascriptInterface("injectedEnrollObject");
        Method enroll = js.getClass().getMethod("jsCallAndroidEnroll", String.class);
        // setAccessible lets the method be invoked by reflection even if its class is not public.
        enroll.setAccessible(true);
        // Within the wait, the enrol method is invoked again whenever no dialog is showing. The
        // wait ends once the thread screen has queued an activity start.
        Harness.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing()) {
                try {
                    enroll.invoke(js, "E2024");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        Intent meeting = shadowOf(a).getNextStartedActivity();
        // The meeting URL carries the event code E2024 and lina2020's uid 2.
        assertTrue(meeting.getStringExtra("url").startsWith("https://meeting.forum.example/fair/E2024?uid=2"));
        EnrollWebActivity web = SignedIn.start(EnrollWebActivity.class, meeting);
        // Pressing back on the enrolment page finishes it.
        web.onBackPressed();
        assertTrue(web.isFinishing());

        adapter(a).toEnroll("E2024");
        // The member has no company or contact name yet, so continuing shows a tip dialog whose
        // button leads to UserdataActivity, and no enrolment row is written.
        dialogWith(R.id.enroll_company_tv).findViewById(R.id.enroll_continue_btn).performClick();
        Dialog missing = dialogWith(R.id.enroll_tip_msg);
        assertEquals("请先前往账户中心完善公司名称、参会人姓名！", ((TextView) missing.findViewById(R.id.enroll_tip_msg)).getText().toString());
        missing.findViewById(R.id.enroll_continue_btn).performClick();
        assertEquals(UserdataActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Store.table("enrolments").size());

        // Filling cname and name on the member row returned by SignedIn.as lets the same steps
        // write an enrolment with that company name.
        u.put("cname", "李娜家居").put("name", "李娜");
        adapter(a).toEnroll("E2024");
        dialogWith(R.id.enroll_company_tv).findViewById(R.id.enroll_continue_btn).performClick();
        Harness.await(() -> Store.table("enrolments").size() == 1);
        assertEquals("李娜家居", Store.table("enrolments").get(0).getString("company"));
    }
}
